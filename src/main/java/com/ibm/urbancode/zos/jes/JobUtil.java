/*
 * Submits a z/OS batch job through a JMConnection, polls its status until it completes or the
 * timeout runs out, and judges the result against a maximum return code. It also prints chosen
 * spool datasets to the log. The connection is opened on first use and shared by every call until
 * disconnect. A typical order is: one JCL setter, then submitJob(), then waitForJob or isJclError
 * with the returned id, then printLog. printLog reuses the status stored by the last uncached
 * getJob for that id. The numeric return code of the last completed job is kept for getReturnCode.
 */
package com.ibm.urbancode.zos.jes;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class JobUtil {
    String host;
    String port;
    String userid;
    String password;
    /**
     * Passed to getOutputSDS, with the job id and dataset name, for each dataset that is printed.
     */
    int cutoff = 1000;
    /**
     * Seconds that waitForJob keeps polling; with the default interval of 2, a timeout of 10 gives
     * at most five status checks.
     */
    int timeout = 10;
    /**
     * Seconds slept between polls; there is no setter, so it stays 2.
     */
    int interval = 2;
    /**
     * Highest return code that waitForJob accepts; a negative value makes it judge only by the
     * return status.
     */
    int maxReturnCode = 4;
    /**
     * Only one of the three JCL inputs is set at a time, because each setter clears the others
     * first.
     */
    String mvsFilename = null;
    String ussFilename = null;
    String jclString = null;
    /**
     * Comma-separated DD names to print, or ALL to print every dataset.
     */
    String showOutput = "ALL";
    /**
     * Stays -1 until waitForJob reads a numeric code from a completed job.
     */
    int returnCode = -1;
    
    /**
     * Created by getJm on first use and reused after that.
     */
    JMConnection jm = null;
    /**
     * Returned by getJob when useCache is true and it is the job asked for.
     */
    JESJob latestJob = null;
    
    Logger logger = Logger.getDefault();
    
    public String[] getShowOutput() {
	    // For "sysout, jesmsglg" this yields ["SYSOUT", "JESMSGLG"]; spaces and case are dropped
	    // so printLog can match the names.
	    String[] split = showOutput.split(",");
	    for (int i=0; i<split.length; i++) {
	        split[i] = split[i].trim().toUpperCase();
	    }
	    return split;
	}
	public void setShowOutput(String showOutput) {
	    this.showOutput = showOutput;
	}
	public int getTimeout() {
		return timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public int getCutoff() {
		return cutoff;
	}
	public void setCutoff(int cutoff) {
		this.cutoff = cutoff;
	}
	public int getMaxReturnCode() {
	    return maxReturnCode;
	}
	public void setMaxReturnCode(int maxReturnCode) {
	    this.maxReturnCode = maxReturnCode;
	}
	public String getMvsFilename() {
	    return mvsFilename;
	}
	private void clearJclInputs() {
	    this.ussFilename = null;
	    this.jclString = null;
	    this.mvsFilename = null;
	}
	public void setMvsFilename(String mvsFilename) {
	    // Clearing first means the last setter called decides which input submitJob uses.
	    clearJclInputs();
	    this.mvsFilename = mvsFilename;
	}
	public String getUssFilename() {
	    return ussFilename;
	}
	public void setUssFilename(String ussFilename) {
	    clearJclInputs();
	    this.ussFilename = ussFilename;
	}
	public String getJclString() {
	    return jclString;
	}
	public void setJclString(String jclString) {
	    clearJclInputs();
	    this.jclString = jclString;
	}
	
	
	public JobUtil(String host, String port, String userid, String password) {
	    this.host = host;
	    this.port = port;
	    this.userid = userid;
	    this.password = password;
	}
	
	private JMConnection getJm() throws SystemMessageException {
	    // Created and connected on the first call only; each later call returns the same object.
	    if (jm == null) {
    	    jm = new JMConnection ();
    	    jm.connect (host, port, userid, password);
	    }
	    return jm;
	}
	
	//>>>>>>>>>>>>>> Submit Job Wrapper Methods <<<<<<<<<<<<<<<<<<<
	private String submitJobDS (String mvsName) throws Exception {
	    // The job id is the second space-separated word of the submit response; the other two
	    // submit wrappers take it the same way.
	    String response  = getJm().submitDs(mvsName);
	    String[] resArray = response.split(" ");
	    String jobid = resArray[1];	    
	    return jobid;
	}
	private String submitJob (File ussFile) throws Exception {
	    String response  = getJm().submit(ussFile);
	    String[] resArray = response.split(" ");
	    String jobid = resArray[1];	    
	    return jobid;
	}
	private String submitJob (String jclString) throws Exception {
	    String response  = getJm().submit(jclString);
	    String[] resArray = response.split(" ");
	    String jobid = resArray[1];	    
	    return jobid;
	}
	//<<<<<<<<<<<<<< END Submit Job Wrapper Methods <<<<<<<<<<<<<<<
	
	// get job status by it's jobid
	public JESJob getJob (String jobid, boolean useCache) throws JMException, SystemMessageException {
	    
	    // The cached job is returned only for its own jobid, so printLog shows the status
	    // fetched by the last uncached call for that job.
	    if (useCache && latestJob != null && jobid.equals(latestJob.getJobID())) {
	        return latestJob;
	    }
	
	    // A successful fetch replaces latestJob, so the cache holds the last job whose status was
	    // read.
	    ArrayList<String> status = getJm().getStatus(jobid);
	    if (status != null) {
	        JESJob job = new JESJob (getJm());
	        job.setJobID(jobid);
	        job.setStatus(status);
	        latestJob = job;
	        return job;
	    } else {
	        throw new JMException ("Failed to get status for job " + jobid);
	    }
	}

	public int getReturnCode() {
		return returnCode;
	}
	
	
    // print an SDS dataset of the job
    private void printOutputSDS(JESJobDataset dataset) throws SystemMessageException, Exception {
        InputStream output = getJm().getOutputSDS(dataset.getJobId(), dataset.getdsName(), cutoff);
        String infoStr = dataset.getdsName()
                + "  DD=" + dataset.getDDName()
                + "  LineCnt=" + dataset.getLineCount()
                + "  Date=" + dataset.getDate()
                + "  Time=" + dataset.getTime();
        // No charset is given to InputStreamReader, so lines are decoded with the platform default
        // charset.
        BufferedReader rdr = new BufferedReader(new InputStreamReader(output));
        logger.writeLog("========================================================================================================================");
        logger.writeLog(infoStr);
        logger.writeLog("========================================================================================================================");
        String line;
        try {
            while ((line = rdr.readLine()) != null) {
                logger.writeLog(line);
            }
        } finally {
            // Closing in finally releases the stream even when logging a line throws.
            rdr.close();
        }
    }
    
    
    //>>>>>>>>>>> submit job from whichever JCL input is set <<<<<<<<<<<<
	public String submitJob () throws Exception {
	    String jobid = null;
	    
	    // Inputs are checked in the order MVS dataset, USS file, inline string; with none set, the
	    // call fails before any connection is made.
	    if (getMvsFilename() != null) {
	        jobid = submitJobDS (getMvsFilename());
	    } else if (getUssFilename() != null) {
	        File jclFile = new File (getUssFilename());
            // A missing or unreadable file is rejected here, with its absolute path, before
            // anything is sent.
            if (!jclFile.exists() || !jclFile.canRead()) {
                throw new JMException ("JCL file not found. " + jclFile.getAbsolutePath());
            }
	        jobid = submitJob(jclFile);
	    } else if (getJclString() != null) {
	        jobid = submitJob(getJclString());
	    } else {
	        throw new JMException("JCL input not found. ");
	    }
        
        return jobid;
	}
	
    public boolean isJclError (String jobid) throws Exception {
        if (jobid == null) {
            throw new JMException("jobid is null");
        }
        
        // An uncached fetch gives the current state and refreshes the cache that printLog later
        // reads.
        JESJob job = getJob(jobid, false);
        if (job != null) {
            // Only a completed job whose return info is exactly JCLERROR counts, and then every
            // dataset is printed regardless of showOutput; a job still running returns false.
            if (job.getJobCompleted() && "JCLERROR".equals(job.getReturnInfo())) {
                logger.writeLog("JCL Error.");
                JESJobDataset [] jobDatasets = job.getDatasets();
                for (JESJobDataset ds : jobDatasets) {
                    logger.writeDebug("printing ds=" + ds.getdsName());
                    printOutputSDS(ds);
                }
                return true;
            } else {
                return false;
            }
        } else {
            throw new Exception ("Failed to get job status.");
        }
    }
    
	public void printLog (String jobid) throws Exception {

        if (jobid == null) {
            throw new JMException("jobid is null");
        }

        // Uses the cached status when it is this job's, so the dataset list is the one from the last fetch.
        JESJob job = getJob(jobid, true);
        if (job != null) {
            JESJobDataset [] jobDatasets = job.getDatasets();
            
            String [] dsNameList = getShowOutput();
            // Any ALL entry overrides the named list, so "ALL,SYSPRINT" prints every dataset.
            boolean showAll = false;
            for (String name : dsNameList) {
                if ("ALL".equals(name)) {
                    showAll = true;
                    break;
                }
            }
            
            for (JESJobDataset ds : jobDatasets) {
                if (showAll) {
                    printOutputSDS(ds);
                } else {
                    for (String name : dsNameList) {
                        // DD names are compared ignoring case; a name listed twice prints its
                        // dataset twice, and a dataset with no matching name is skipped.
                        if (ds.getDDName().equalsIgnoreCase(name)) {
                            printOutputSDS(ds);
                        }
                    }
                }
            }
        } else {
            throw new JMException ("Failed to get job status.");
        }
	}

	
    public boolean waitForJob (String jobid) throws Exception {

        if (jobid == null) {
            throw new Exception ("jobid is null");
        }

        int elapse = 0;
        // elapse counts only slept seconds, not time spent in status calls, so the real wait can
        // exceed timeout.
        while (elapse < timeout) {
            JESJob job = getJob (jobid, false);
            if (job != null) {
                if (job.getJobCompleted()) {
                    logger.writeLog("Job Completed");
                    logger.writeLog("JobID=" + job.getJobID());
                    logger.writeLog("JobName=" + job.getJobName());
                    logger.writeLog("JobReturnCode=" + job.getReturnCode());
                    logger.writeLog("JobReturnInfo=" + job.getReturnInfo());
                    logger.writeLog("JobReturnStatus=" + job.getReturnStatus());

                    String returnCode = job.getReturnCode();
                    // The first character is dropped and the rest is the code. A job with no
                    // numeric code, such as an abend S0C4 or a JCL error, fails.
                    if (returnCode == null || !returnCode.matches(".\\d+")) {
                        logger.writeLog("Job has no numeric return code.");
                        return false;
                    }
                    returnCode = returnCode.substring(1);
                    // For example, "C0008" becomes "0008" and then 8; the stored value is kept
                    // even when the checks below then fail the job.
                    int intCode = Integer.parseInt(returnCode);
                    this.returnCode = intCode;
                    
                    // With the default maxReturnCode of 4, a code of 8 fails and 4 passes, but
                    // either passes only when the status is COMPLETION.
                    if (maxReturnCode >= 0) {
                        if ("COMPLETION".equals(job.getReturnStatus())) {
                            if (intCode > this.maxReturnCode) {
                                return false;
                            } else {
                                return true;
                            }
                        } else {
                            logger.writeLog("Job does not end with completion code.");
                            return false;
                        }
                    } else {
                        // A negative limit accepts any code once the status is COMPLETION.
                        if ("COMPLETION".equals(job.getReturnStatus())) {
                            logger.writeLog("Job completed successfully.");
                            return true;
                            
                        } else {
                            logger.writeLog("Job does not end with completion status..");
                            return false;
                        }
                    }
                } else {
                    // The job is not complete yet: sleep for interval seconds and count them
                    // toward the timeout.
                    logger.writeDebug("Waiting... " + interval);
                    Thread.sleep(interval*1000);
                    elapse += interval;
                }    
            } else {
                throw new JMException ("Failed to get job status.");
            }
        }
        // Reached when no poll saw a completed job; a timeout of 0 or less skips polling and
        // returns false at once.
        logger.writeLog("Timeout waiting for job to complete. Timeout=" + timeout + " seconds.");
        return false;
    }
    
    // Disconnect jm connection
    public void disconnect () {
        // Errors from the disconnect are swallowed, so this cleanup never throws.
        if (jm != null) {
            try {
            jm.disconnect();
            } catch (Exception e) {
                // just disconnect, ignore any errors
            }
        }
    }

    @Override
    public String toString() {
        // The password is masked; every other setting appears as stored.
        return "JobUtil [host=" + host + ", port=" + port + ", userid="
                + userid + ", password=********, cutoff=" + cutoff
                + ", timeout=" + timeout + ", interval=" + interval
                + ", maxReturnCode=" + maxReturnCode + ", mvsFilename="
                + mvsFilename + ", ussFilename=" + ussFilename + ", jclString="
                + jclString + ", showOutput=" + showOutput + ", returnCode="
                + returnCode + "]";
    }
	
	
}
