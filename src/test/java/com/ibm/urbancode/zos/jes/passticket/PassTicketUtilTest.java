/*
 * Checks PassTicketUtil.generatePassTicket against the RACF classes on the test classpath, where
 * the racf.ptktdata property lists the allowed applids. A listed applid yields an eight-character
 * ticket of upper-case letters and digits. A refusal is written to standard error and then
 * rethrown, and the tests capture that output to tell the causes apart.
 */
package com.ibm.urbancode.zos.jes.passticket;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.ibm.eserver.zos.racf.IRRPassTicketGenerationException;

/**
 * Runs PassTicketUtil against the RACF stand-in of stubs/, which allows the applids in racf.ptktdata.
 */
public class PassTicketUtilTest {

    private static String stderrOfRefusal(String userid, String applid) throws Exception {
        // Only CICSAPP is allowed here, so TSO is refused for lack of authorization.
        System.setProperty("racf.ptktdata", "CICSAPP");
        PrintStream original = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true));
        try {
            // Passes null as the third argument, where the success case passes a library path.
            PassTicketUtil.generatePassTicket(userid, applid, null);
            fail("expected IRRPassTicketGenerationException");
        } catch (IRRPassTicketGenerationException expected) {
            // rethrown after logging
        } finally {
            System.setErr(original);
        }
        return buffer.toString();
    }

    @Test
    public void generatesATicketForAListedApplid() throws Exception {
        System.setProperty("racf.ptktdata", "TSO,CICSAPP");
        assertTrue(PassTicketUtil.generatePassTicket("ibmuser", "CICSAPP", "/usr/lib").matches("[A-Z0-9]{8}"));
    }

    @Test
    public void refusalsAreLoggedAndRethrown() throws Exception {
        String unlisted = stderrOfRefusal("ibmuser", "TSO");
        // The message shows the userid in upper case although it was given in lower case.
        assertTrue(unlisted.contains("Failed to generate passticket for user(IBMUSER) applid(TSO)"));
        assertTrue(unlisted.contains("Not authorized to use passticket."));

        // An empty userid fails for a different reason: the message points to the return and
        // reason codes rather than to authorization.
        String empty = stderrOfRefusal("", "CICSAPP");
        assertTrue(empty.contains("'Return and reason codes' section"));
        assertTrue(!empty.contains("Not authorized"));
    }
}
