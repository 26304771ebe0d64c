/*
 * Holds the status of one job, parsed from the monitor's reply to STATUS. setStatus walks the
 * KEY=value lines and fills the matching fields, and getJobCompleted tells a running job from a
 * finished one. A field stays null until some line sets it. Calling setStatus again overwrites the
 * scalar fields and appends further spool data sets.
 */
package com.ibm.urbancode.zos.jes;

import java.util.ArrayList;

/**
 * The status of one job as the JES job monitor reported it, read from KEY=value status lines.
 */
public class JESJob {
    /**
     * The connection the status was read through.
     */
    JMConnection jm;
    String jobID;
    String jobName;
    /**
     * ACTIVE while the job runs, OUTPUT once it has completed.
     */
    String status;
    /**
     * COMPLETION, ABEND or ERROR.
     */
    String returnStatus;
    /**
     * One letter, then the code, such as C0004 or S0C4; JCL ERROR for a JCL error.
     */
    String returnCode;
    /**
     * JCLERROR for a JCL error, else CC or ABEND.
     */
    String returnInfo;
    ArrayList<JESJobDataset> datasets = new ArrayList<JESJobDataset>();

    public JESJob(JMConnection jm) {
        this.jm = jm;
    }

    /**
     * Unknown keys are ignored, so new status keys from the monitor do no harm.
     */
    public void setStatus(ArrayList<String> statusLines) {
        for (String line : statusLines) {
            int eq = line.indexOf('=');
            // A line without '=' is skipped. Only the first '=' splits the line, so "A=B=C" gives
            // key A and value B=C.
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if ("JOBNAME".equals(key)) {
                jobName = value;
            } else if ("JOBID".equals(key)) {
                jobID = value;
            } else if ("STATUS".equals(key)) {
                status = value;
            } else if ("RETSTATUS".equals(key)) {
                returnStatus = value;
            } else if ("RETCODE".equals(key)) {
                returnCode = value;
            } else if ("RETINFO".equals(key)) {
                returnInfo = value;
            } else if ("DATASET".equals(key)) {
                // Each DATASET entry takes the jobID seen so far, so a DATASET line that comes
                // before the JOBID line gets null. The datasets list is never cleared here.
                datasets.add(new JESJobDataset(jobID, value));
            }
        }
    }

    public boolean getJobCompleted() {
        return "OUTPUT".equals(status);
    }
    public String getJobID() {
        return jobID;
    }
    public void setJobID(String jobID) {
        this.jobID = jobID;
    }
    public String getJobName() {
        return jobName;
    }
    public String getReturnStatus() {
        return returnStatus;
    }
    public String getReturnCode() {
        return returnCode;
    }
    public String getReturnInfo() {
        return returnInfo;
    }
    /**
     * Returns a new array on each call, so changing the array does not change the job.
     */
    public JESJobDataset[] getDatasets() {
        return datasets.toArray(new JESJobDataset[0]);
    }
}
