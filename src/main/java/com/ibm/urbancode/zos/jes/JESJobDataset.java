/*
 * Splits the DATASET value on runs of whitespace into five positional fields. For example "D1
 * JESMSGLG 12 d t" gives dsName D1, ddName JESMSGLG and 12 lines. Fewer than five fields throws
 * ArrayIndexOutOfBoundsException, a count that is not a number throws NumberFormatException, and
 * extra fields are ignored.
 */
package com.ibm.urbancode.zos.jes;

/**
 * One spool data set of a job, from a DATASET=<dsname> <ddname> <lines> <date> <time> status line.
 */
public class JESJobDataset {
    String jobId;
    String dsName;
    String ddName;
    int lineCount;
    String date;
    String time;

    public JESJobDataset(String jobId, String datasetLine) {
        String[] fields = datasetLine.trim().split("\\s+");
        this.jobId = jobId;
        this.dsName = fields[0];
        this.ddName = fields[1];
        this.lineCount = Integer.parseInt(fields[2]);
        this.date = fields[3];
        this.time = fields[4];
    }

    public String getJobId() {
        return jobId;
    }
    public String getdsName() {
        return dsName;
    }
    public String getDDName() {
        return ddName;
    }
    public int getLineCount() {
        return lineCount;
    }
    public String getDate() {
        return date;
    }
    public String getTime() {
        return time;
    }
}
