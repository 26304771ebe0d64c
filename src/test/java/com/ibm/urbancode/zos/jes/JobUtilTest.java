/*
 * Runs JobUtil from start to finish against a JesMonitorStub server started once for the class on
 * a free port. A temporary folder holds a JCL member the stub can submit by data set name. Each
 * test builds its own JobUtil, submits small jobs and disconnects at the end. The refused-logon
 * case shows that logging on happens in the first call that talks to the monitor. Standard output
 * is captured to check what JobUtil prints for logs and JCL errors.
 */
package com.ibm.urbancode.zos.jes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jesstub.JesMonitorStub;

/**
 * Runs JobUtil against the JES job monitor stand-in of stubs/.
 */
public class JobUtilTest {

    /**
     * A job whose only step runs IEFBR14, used wherever a job must end cleanly.
     */
    private static final String BR14 = "//BR14JOB JOB (ACCT)\n//STEP1 EXEC PGM=IEFBR14\n";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static ServerSocket server;

    @BeforeClass
    public static void startMonitor() throws Exception {
        // The member is stored as USER.JCL/BR14 in the stub's folder, and the first test reaches
        // it as USER.JCL(BR14).
        File member = new File(tmp.getRoot(), "USER.JCL/BR14");
        member.getParentFile().mkdirs();
        Files.write(member.toPath(), BR14.getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, and jobUtil reads it back through getLocalPort.
        server = JesMonitorStub.start(0, tmp.getRoot(), "IBMUSER", "SECRET");
    }

    @AfterClass
    public static void stopMonitor() throws Exception {
        server.close();
    }

    private static JobUtil jobUtil() {
        return new JobUtil("localhost", String.valueOf(server.getLocalPort()), "IBMUSER", "SECRET");
    }

    /**
     * The IDCAMS step sets its maximum condition code to maxcc, so idcams(4) ends with return code
     * 4.
     */
    private static String idcams(int maxcc) {
        return "//IDCJOB JOB (ACCT)\n//STEP1 EXEC PGM=IEFBR14\n//STEP2 EXEC PGM=IDCAMS\n//SYSIN DD *\n  SET MAXCC=" + maxcc + "\n/*\n";
    }

    /**
     * Restores System.out in finally, so output goes back to normal even when an assertion inside
     * the call fails.
     */
    private static String stdout(Callable<?> call) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            call.call();
        } finally {
            System.setOut(original);
        }
        return buffer.toString();
    }

    @Test
    public void submitsFromTheOneInputThatIsSet() throws Exception {
        JobUtil jobs = jobUtil();
        // Each setter chooses the input that the next submitJob uses. Every id has the form JOB
        // plus five digits.
        jobs.setMvsFilename("USER.JCL(BR14)");
        assertTrue(jobs.submitJob().matches("JOB\\d{5}"));

        File uss = tmp.newFile("br14.jcl");
        Files.write(uss.toPath(), BR14.getBytes("UTF-8"));
        jobs.setUssFilename(uss.getPath());
        assertTrue(jobs.submitJob().matches("JOB\\d{5}"));

        jobs.setJclString(BR14);
        String jobid = jobs.submitJob();
        assertTrue(jobs.waitForJob(jobid));
        assertEquals("BR14JOB", jobs.getJob(jobid, false).getJobName());
        // The password must not appear in toString.
        assertFalse(jobs.toString().contains("SECRET"));

        jobs.setUssFilename(new File(tmp.getRoot(), "missing.jcl").getPath());
        try {
            jobs.submitJob();
            fail("expected JMException for a missing USS file");
        } catch (JMException expected) {
            assertTrue(expected.getMessage().startsWith("JCL file not found."));
        }
        // Setting the string to null leaves no input at all, so the earlier USS file setting was
        // cleared by the setter that followed it.
        jobs.setJclString(null);
        try {
            jobs.submitJob();
            fail("expected JMException with no input");
        } catch (JMException expected) {
            assertTrue(expected.getMessage().startsWith("JCL input not found."));
        }
        jobs.disconnect();
    }

    @Test
    public void waitForJobJudgesTheReturnCode() throws Exception {
        JobUtil jobs = jobUtil();
        jobs.setJclString(idcams(4));
        assertTrue(jobs.waitForJob(jobs.submitJob()));
        // Return code 4 is within the default limit.
        assertEquals(4, jobs.getReturnCode());

        jobs.setJclString("//ABENDJOB JOB (ACCT)\n//STEP1 EXEC PGM=MYPROG\n//STEP2 EXEC PGM=IEFBR14\n");
        // MYPROG is not a program, so the job abends and the wait returns false.
        assertFalse(jobs.waitForJob(jobs.submitJob()));

        jobs.setJclString(idcams(8));
        String over = jobs.submitJob();
        // The default limit accepts 4 but not 8.
        assertFalse(jobs.waitForJob(over));
        assertEquals(8, jobs.getReturnCode());

        jobs.setMaxReturnCode(-1);
        // With -1, a second wait on the same finished job with return code 8 passes.
        assertTrue(jobs.waitForJob(over));

        jobs.setJclString(BR14);
        jobs.setTimeout(1);
        // A timeout too short for the job makes waitForJob return false rather than throw.
        assertFalse(jobs.waitForJob(jobs.submitJob()));
        jobs.disconnect();
    }

    @Test
    public void jclErrorPrintsEverySpoolDataSet() throws Exception {
        final JobUtil jobs = jobUtil();
        jobs.setShowOutput("JESJCL");
        jobs.setJclString("//BADJOB JOB (ACCT)\n//STEP1 EXEC PROC=NOTAPGM\n");
        final String bad = jobs.submitJob();
        // isJclError prints the job's spool text, including the JESJCL listing with numbered
        // statements, and returns true.
        String out = stdout(() -> { assertTrue(jobs.isJclError(bad)); return null; });
        assertTrue(out.contains("JCL Error."));
        assertTrue(out.contains("ENDED - JCL ERROR"));
        assertTrue(out.contains("   2 //STEP1 EXEC PROC=NOTAPGM"));
        assertTrue(out.contains("JCL ERROR: statement 2"));
        assertFalse(jobs.waitForJob(bad));

        jobs.setJclString(BR14);
        final String good = jobs.submitJob();
        assertTrue(jobs.waitForJob(good));
        assertFalse(jobs.isJclError(good));
        jobs.disconnect();
    }

    @Test
    public void printLogShowsTheListedDdNamesOrAll() throws Exception {
        final JobUtil jobs = jobUtil();
        jobs.setJclString(idcams(0));
        final String jobid = jobs.submitJob();
        assertTrue(jobs.waitForJob(jobid));

        // Names are matched after trimming and ignoring case, so " jesysmsg " selects JESYSMSG and
        // nothing else.
        jobs.setShowOutput(" jesysmsg ");
        String out = stdout(() -> { jobs.printLog(jobid); return null; });
        assertTrue(out.contains("DD=JESYSMSG"));
        assertTrue(out.contains("STEP2 PGM=IDCAMS RC=0000"));
        assertFalse(out.contains("DD=JESJCL"));

        // With all in the list, every spool data set is printed.
        jobs.setShowOutput("JESJCL,all");
        out = stdout(() -> { jobs.printLog(jobid); return null; });
        assertTrue(out.contains("DD=JESMSGLG"));
        assertTrue(out.contains("IDCJOB ENDED - RC=0000"));
        assertTrue(out.contains("DD=JESJCL"));
        assertTrue(out.contains("DD=JESYSMSG"));

        jobs.setJclString(BR14);
        assertTrue(jobs.waitForJob(jobs.submitJob()));
        // After another job has run, printLog still prints the earlier job, because it looks the
        // job up by its id.
        out = stdout(() -> { jobs.printLog(jobid); return null; });
        assertTrue(out.contains("IDCJOB ENDED - RC=0000"));
        jobs.disconnect();
    }

    @Test
    public void refusedLogonAndUnknownJobThrow() throws Exception {
        JobUtil wrong = new JobUtil("localhost", String.valueOf(server.getLocalPort()), "IBMUSER", "WRONG");
        wrong.setJclString(BR14);
        try {
            wrong.submitJob();
            fail("expected SystemMessageException");
        } catch (SystemMessageException expected) {
            assertEquals("LOGON refused", expected.getMessage());
        }
        JobUtil jobs = jobUtil();
        try {
            // An unknown job throws JMException here, although getStatus itself returns null.
            jobs.getJob("JOB99999", false);
            fail("expected JMException");
        } catch (JMException expected) {
            assertEquals("Failed to get status for job JOB99999", expected.getMessage());
        }
        jobs.disconnect();
    }
}
