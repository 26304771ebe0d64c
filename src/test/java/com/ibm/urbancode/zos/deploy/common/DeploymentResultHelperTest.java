/*
 * Tests DeploymentResultHelper against deploy folders written into a temporary directory before
 * each test. One version folder sits under a resource id and holds a manifest and a container
 * mapper; a second, without the resource id, holds only a manifest. The files are encoded as
 * IBM1047 to match how the parsers read them. The tests cover copy-name mapping, the fallback
 * folder, missing manifests, and how members inherit values and keep their properties and inputs.
 */
package com.ibm.urbancode.zos.deploy.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeploymentResultHelperTest {

    /**
     * Three containers plus one under deleted. JCL carries a property and two members: the first
     * has a property padded with spaces and one input, and the second overrides deployType. The
     * directory and LOAD containers have no mapper entries.
     */
    private static final String MANIFEST =
        "<?xml version=\"1.0\"?>\n<manifest>\n"
        + " <container name=\"USER.PDS.JCL\" type=\"PDS\" deployType=\"JCL\">\n"
        + "  <property name=\"owner\" value=\"team\"/>\n"
        + "  <resource name=\"MEM1\" type=\"PDSMember\">\n"
        + "   <property name=\"step\" value=\" 1 \"/>\n"
        + "   <inputs url=\"http://build/1\"><input name=\"SRC1\" version=\"2\" url=\"http://src/1\" compileType=\"COBOL\"/></inputs>\n"
        + "  </resource>\n"
        + "  <resource name=\"MEM2\" deployType=\"JCLX\"/>\n"
        + " </container>\n"
        + " <container name=\"/u/app\" type=\"directory\"><resource name=\"a.txt\"/></container>\n"
        + " <container name=\"USER.PDS.LOAD\" type=\"PDS\"><resource name=\"PGM1\"/></container>\n"
        + " <deleted><container name=\"USER.PDS.JCL\" type=\"PDS\"><resource name=\"OLD1\"/></container></deleted>\n"
        + "</manifest>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String base;

    @Before
    public void writeDeployFolders() throws Exception {
        base = tmp.getRoot().getPath();
        write("deploy/R1/APP/1.0/packageManifest.xml", MANIFEST);
        // Only USER.PDS.JCL is renamed. The /u/app assertion below shows that the upper-case entry
        // with a padded from value leaves /u/app unchanged.
        write("deploy/R1/APP/1.0/containerMapper.xml", "<mappers>"
                + "<mapper from=\"USER.PDS.JCL\" to=\"USER.PDS.JCL.UCDCOPY.U1\"/>"
                + "<MAPPER from=\" /u/app \" to=\"ELSEWHERE\"/></mappers>");
        // A folder without the resource id, used when base/deploy/R9/APP/1.0 does not exist and by
        // the overloads that take three arguments.
        write("deploy/APP/1.0/packageManifest.xml",
                "<manifest><container name=\"OLD.PDS\" type=\"PDS\"><resource name=\"M\"/></container></manifest>");
    }

    private void write(String path, String xml) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes("IBM1047"));
    }

    /**
     * Copies the iterable into a list so the tests can index and count it, which depends on the
     * helper's iteration order.
     */
    private static List<DataSet> list(Iterable<DataSet> dataSets) {
        List<DataSet> list = new ArrayList<DataSet>();
        for (DataSet ds : dataSets) {
            list.add(ds);
        }
        return list;
    }

    @Test
    public void deployedDataSetsGetTheirCopyNames() throws Exception {
        List<DataSet> dataSets = list(DeploymentResultHelper.getDeployedDataSets(base, "R1", "APP", "1.0"));
        // Four entries: the three containers in manifest order, then the deleted one.
        assertEquals(4, dataSets.size());

        DataSet jcl = dataSets.get(0);
        assertEquals("USER.PDS.JCL.UCDCOPY.U1", jcl.getName());
        assertEquals("USER.PDS.JCL", jcl.getSrcDataSetName());
        assertFalse(jcl.isDelete());
        for (Member member : jcl.getMembers()) {
            assertEquals("USER.PDS.JCL.UCDCOPY.U1", member.getDataSetName());
            assertEquals("USER.PDS.JCL", member.getSrcDataSetName());
        }
        assertEquals("/u/app", dataSets.get(1).getName());
        assertEquals("USER.PDS.LOAD", dataSets.get(2).getName());

        // The deleted USER.PDS.JCL stays a separate entry from the deployed one, even though both
        // carry the same manifest name.
        DataSet deleted = dataSets.get(3);
        assertTrue(deleted.isDelete());
        assertEquals("USER.PDS.JCL", deleted.getSrcDataSetName());
        assertEquals("OLD1", deleted.getMembers().get(0).getName());
    }

    @Test
    public void versionFolderWithoutResourceIdIsTheFallback() throws Exception {
        // No mapper in that folder: the names stay as the manifest gives them.
        for (DataSet ds : list(DeploymentResultHelper.getDeployedDataSets(base, "R9", "APP", "1.0"))) {
            assertEquals("OLD.PDS", ds.getName());
            assertEquals("OLD.PDS", ds.getMembers().get(0).getDataSetName());
        }
        // The overload with three arguments reads the folder without the resource id directly.
        assertEquals("OLD.PDS", list(DeploymentResultHelper.getDeployedDataSets(base, "APP", "1.0")).get(0).getName());
    }

    @Test
    public void missingManifestIsReportedOrAnsweredFalse() throws Exception {
        try {
            // A missing manifest throws IllegalArgumentException naming the file, while
            // checkVersionDeployed below returns false for the same version.
            DeploymentResultHelper.getDeployedDataSets(base, "R1", "APP", "2.0");
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("packageManifest.xml"));
        }
        assertTrue(DeploymentResultHelper.checkVersionDeployed(base, "R1", "APP", "1.0"));
        assertTrue(DeploymentResultHelper.checkVersionDeployed(base, "APP", "1.0"));
        assertFalse(DeploymentResultHelper.checkVersionDeployed(base, "R1", "APP", "2.0"));
    }

    @Test
    public void manifestMembersInheritAndHoldPropertiesAndInputs() throws Exception {
        // Takes a manifest path and applies no mapper, so the names stay as the manifest gives
        // them.
        List<DataSet> dataSets = list(DeploymentResultHelper.getNotDeployedDataSets(base + "/deploy/R1/APP/1.0/packageManifest.xml"));
        DataSet jcl = dataSets.get(0);
        assertEquals("USER.PDS.JCL", jcl.getName());
        assertEquals("team", jcl.getCustomerProperties().get("owner"));
        // A size of 1 shows that member properties do not leak into the container's map.
        assertEquals(1, jcl.getCustomerProperties().size());

        Member mem1 = jcl.getMembers().get(0);
        assertEquals("JCL", mem1.getDeployType());
        assertEquals("JCLX", jcl.getMembers().get(1).getDeployType());
        // The value " 1 " comes back as "1", so property values are trimmed.
        assertEquals("1", mem1.getCustomerProperties().get("step"));
        assertEquals("http://build/1", mem1.getInputs().getUrl());
        // The inputs element has its own url, separate from the url of each input inside it.
        Input input = mem1.getInputs().getInputs().iterator().next();
        assertEquals("SRC1 2 http://src/1 COBOL",
                input.getName() + " " + input.getVersion() + " " + input.getUrl() + " " + input.getCompileType());
    }
}
