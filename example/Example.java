/*
 * Runs one JCL job from start to finish through JobUtil, then reports what a deployed version put
 * where. The job calls must go in this order: submitJob returns the job id that waitForJob and
 * printLog take, and disconnect follows the last of them. The deployment report reads the manifest
 * files under the deploy base path.
 */
import java.util.Set;

import com.ibm.urbancode.zos.deploy.common.DataSet;
import com.ibm.urbancode.zos.deploy.common.DeploymentResultHelper;
import com.ibm.urbancode.zos.deploy.common.Member;
import com.ibm.urbancode.zos.jes.JobUtil;

/**
 * Submits a JCL file, waits for the job and prints its log, then prints the deployed data sets
 * of a version. Arguments: host port userid password jclFile deployBasePath resourceId component version
 */
public class Example {
    public static void main(String[] args) throws Exception {
        JobUtil jobUtil = new JobUtil(args[0], args[1], args[2], args[3]);
        jobUtil.setUssFilename(args[4]);
        String jobid = jobUtil.submitJob();
        boolean passed = jobUtil.waitForJob(jobid);
        jobUtil.printLog(jobid);
        jobUtil.disconnect();
        System.out.println("Job " + jobid + (passed ? " passed" : " failed") + " with code " + jobUtil.getReturnCode());

        // Arguments 5 to 8 are the deploy base path, resource id, component and version. The tests
        // show the files are read from base/deploy/resourceId/component/version.
        Set<DataSet> dataSets = DeploymentResultHelper.getDeployedDataSets(args[5], args[6], args[7], args[8]);
        for (DataSet ds : dataSets) {
            System.out.println((ds.isDelete() ? "deleted " : "deployed ") + ds.getSrcDataSetName() + " -> " + ds.getName());
            for (Member member : ds.getMembers()) {
                System.out.println("  " + member.getName() + " in " + member.getDataSetName());
            }
        }
    }
}
