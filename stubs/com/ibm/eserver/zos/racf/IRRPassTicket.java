// Stand-in for RACF's PassTicket generator, which comes with the Java of z/OS and asks RACF.
// Not shipped in the jar. The applids that may have tickets are the comma-separated list in the
// system property racf.ptktdata; any other applid is refused as not authorized.
package com.ibm.eserver.zos.racf;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class IRRPassTicket {

    private static final String ticketCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final long tenMinutes = 10 * 60 * 1000L;

    public String generate(String userid, String applid) throws IRRPassTicketGenerationException {
        if (userid == null || userid.isEmpty() || applid == null || applid.isEmpty()) {
            throw new IRRPassTicketGenerationException(8, 8, 8);
        }
        String[] allowed = System.getProperty("racf.ptktdata", "").split(",");
        if (!Arrays.asList(allowed).contains(applid)) {
            throw new IRRPassTicketGenerationException(8, 8, 16);
        }
        // Real RACF builds the ticket from a secret key in the application's profile; this stub
        // hashes only user ID, applid and the ten-minute period.
        long period = System.currentTimeMillis() / tenMinutes;
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256")
                    .digest((userid + " " + applid + " " + period).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder ticket = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            ticket.append(ticketCharacters.charAt((digest[i] & 0xff) % ticketCharacters.length()));
        }
        return ticket.toString();
    }
}
