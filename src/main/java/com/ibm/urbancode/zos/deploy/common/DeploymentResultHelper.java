package com.ibm.urbancode.zos.deploy.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * Reads the metadata a deployment leaves under deployBasePath/deploy. This is the package
 * manifest, which lists data sets and members, and an optional container mapper, which maps each
 * source data set name to the copy name that was deployed.
 */
public class DeploymentResultHelper {
	
    private static final String packageManifestFileName = "packageManifest.xml";
    private static final String additionalFolder4BasePath="deploy";
    private static final String containerMapperFileName = "containerMapper.xml";
    private static final String directorycontainername = "directory";
	
    
	/**
	 * This method is deprecated, use the variant taking a resourceId instead
	 */
	@SuppressWarnings("javadoc")
	public static Set<DataSet> getDeployedDataSets(String deployBasePath,
			String componentName, 
			String versionName) throws IOException, XMLStreamException {
	    // Passing a null resourceId means only the version folder without a resource segment is
	    // used.
	    System.out.println("This method is deprecated.");    
	    return DeploymentResultHelper.getDeployedDataSets(deployBasePath, null,
                                                          componentName, 
                                                          versionName);
	}
	
	
	/**
	 * This method is used to parse deploy manifest file for DeployedDataSets
	 * 
	 * @param deployBasePath
	 * @param resourceId optional, used to construct the path of the version deploy folder
	 * @param componentName
	 * @param versionName
	 * @return Set<DataSet> deployedDatasets
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	public static Set<DataSet> getDeployedDataSets(String deployBasePath, String resourceId, 
	                                                String componentName, String versionName) 
	                                                                throws IOException, XMLStreamException{
	    
		Set<DataSet> deployedDatasets = null;
		InputStream packageManifestInputStream = null;
		Map<String, String> rulerMapper = null;
		
		// The manifest must exist: a missing one raises IllegalArgumentException from the path
		// check, not FileNotFoundException. A missing container mapper only yields an empty map.
		try {
			packageManifestInputStream = new FileInputStream(getDeployMetaFilePath(deployBasePath,resourceId,  
			                                             componentName,  versionName, packageManifestFileName, true));
			deployedDatasets = PackageManifestParser.parseDeployedDatasets(packageManifestInputStream);	
			
			rulerMapper = getDeployContainerMapper(deployBasePath,resourceId, componentName,versionName);
			
		} catch (FileNotFoundException fileNotFoundException) {
			throw fileNotFoundException;
		} finally {
			if (null != packageManifestInputStream) {
				try {
					packageManifestInputStream.close();
				} catch (IOException e) {
					throw e;
				}
			}
		}

		// set copy container name
		Iterator<DataSet> dsIterator = deployedDatasets.iterator();
		// Each data set and its members get the deployed copy name from the mapper. The source
		// name stays in srcDataSetName, which the parser set and this loop leaves untouched. Data
		// sets of type "directory", and those the mapper does not name, keep their manifest name.
		while (dsIterator.hasNext()) {
			DataSet currentDeployedDataSet = dsIterator.next();

			// for directory, skipped it
			if (directorycontainername.equals(currentDeployedDataSet.getType()))
				continue;
			
			String currentTargetDsName = rulerMapper.getOrDefault(currentDeployedDataSet.getName(), currentDeployedDataSet.getName());
			currentDeployedDataSet.setName(currentTargetDsName);

			if (currentDeployedDataSet.getMembers() != null) {
				Iterator<Member> memberIterator = currentDeployedDataSet.getMembers().iterator();
				while (memberIterator.hasNext()) {
					Member member = memberIterator.next();
					member.setDataSetName(currentTargetDsName);
				}
			}

		}

		return deployedDatasets;
	}

	/**
	 * This method is used to parse the given packageManifest file for its
	 * data sets
	 * 
	 * @param manifestFilePath
	 * @return Set<DataSet> notDeployedDatasets
	 * @throws IOException
	 * @throws XMLStreamException
	 */

	public static Set<DataSet> getNotDeployedDataSets(String manifestFilePath)
			throws IOException, XMLStreamException {
		// Uses the same parser as for deployed data sets, but on any given path and with no
		// container mapping, so names remain the source names.
		Set<DataSet> notDeployedDatasets = null;
		InputStream packageManifestInputStream = null;
		try {
			packageManifestInputStream = new FileInputStream(manifestFilePath);
			notDeployedDatasets = PackageManifestParser
					.parseDeployedDatasets(packageManifestInputStream);
		} catch (FileNotFoundException fileNotFoundException) {
			throw fileNotFoundException;
		} finally {
			if (null != packageManifestInputStream) {
				try {
					packageManifestInputStream.close();
				} catch (IOException e) {
					throw e;
				}
			}
		}

		return notDeployedDatasets;
	}
	

	/**
	 * This method is deprecated, use the variant taking a resourceId instead
	 */
	@SuppressWarnings("javadoc")
    public static boolean checkVersionDeployed(String deployBasePath,
                                               String componentName,
                                               String versionName) throws IOException, XMLStreamException {
        
        System.out.println("This method is deprecated.");
        return DeploymentResultHelper.checkVersionDeployed(deployBasePath,null, componentName, versionName);
    }
	
	/**
	 * The method is checked to see whether the target deploy version is deployed
	 * 
	 * @param deployBasePath
	 * @param resourceId optional, used to construct the path of the version deploy folder
	 * @param componentName
	 * @param versionName
	 * @return boolean
	 * @throws IOException
	 * @throws XMLStreamException
	 */
    public static boolean checkVersionDeployed(String  deployBasePath,
                                               String  resourceId, 
                                               String  componentName,
                                               String  versionName) throws IOException, XMLStreamException {
        
        // Only tests that the manifest file exists. Nothing is parsed, and a missing file gives
        // false rather than an exception.
        String packageManifestFilePath = getDeployMetaFilePath(deployBasePath, resourceId, componentName, versionName, packageManifestFileName, false);
        File packageManifestFile = new File(packageManifestFilePath);
        return packageManifestFile.exists();
    }
    

    
    /**
	* This method is used to parse container mapper to maintain the deploy copy name mapping relationship
	*   
	*   Relationship like 
    *    <mapper from="USER.PDS.JCL" to="USER.PDS.JCL.UCDCOPY.U12345678"/>
    *
	* @param deployBasePath
	* @param resourceId
	* @param componentName
	* @param versionName
	* @return Map<String, String>
	* @throws IOException
	* @throws XMLStreamException
	*/
    private static Map<String, String> getDeployContainerMapper(String deployBasePath, 
                                                                String resourceId, 
                                                                String componentName, 
                                                                String versionName) throws IOException, XMLStreamException{
        
        InputStream containerMapperInputStream = null;
        String containerMapperFilePath = getDeployMetaFilePath(deployBasePath, resourceId, componentName, versionName, containerMapperFileName, false);
        
        File file = new File(containerMapperFilePath);

        // A missing mapper file, or a directory at that path, means no renaming entries, so an
        // empty map is returned instead of an error.
        if( !(file.exists() && file.isFile() ) )
            return new HashMap<String,String>();
         
        containerMapperInputStream = new FileInputStream(
                                                        getDeployMetaFilePath(deployBasePath, resourceId, componentName,  versionName, containerMapperFileName, false));
        return ContainerMapperParser.parseDeployRulerMapper(containerMapperInputStream);
    }
	
	private static String getDeployMetaFilePath(String deployBasePath, 
	                                            String resourceId, 
	                                            String componentName, 
	                                            String versionName, 
	                                            String fileName, 
	                                            boolean checkExist)
	{
		// The version folder is resolved first, so the resource-specific folder is preferred
		// whenever it exists.
		String metaFilePath = getVersionBasePath(deployBasePath, resourceId, componentName, versionName)+ File.separator + fileName;

		// Only the manifest lookup in getDeployedDataSets asks for this check. It throws
		// IllegalArgumentException when the path is missing or is a directory.
		if (checkExist) {
		    File file = new File(metaFilePath);
            if( ! ( file.exists() && file.isFile() ) ){
                throw new IllegalArgumentException(metaFilePath + " not found, please make sure the version has been successfully deployed");
             }
		}	
		
		return metaFilePath;
	}

	/**
	* This method resolves the version deploy folder in deployBasePath,
	* falling back to the path without resourceId when the resource specific
	* folder does not exist
	*  
	* @param deployBasePath
	* @param resourceId optional, used to construct the path of the version deploy folder
	* @param componentName
	* @param versionName
	* @return String - versionBasePath
	*/
    private static String getVersionBasePath(String deployBasePath, 
                                             String resourceId, 
                                             String componentName, 
                                             String versionName)
    {
        // Example with "/" as separator: base "/u/ucd", resourceId "R1", component "APP" and
        // version "1.0" first try "/u/ucd/deploy/R1/APP/1.0". If that directory is absent, the
        // path falls back to "/u/ucd/deploy/APP/1.0". A null resourceId uses the fallback path
        // directly.
        String versionBasePath = deployBasePath + File.separator +additionalFolder4BasePath + File.separator + componentName + File.separator +  versionName;
        String oldVersionBasePath=versionBasePath;
        if( null!=resourceId ) {
            versionBasePath = deployBasePath + File.separator +additionalFolder4BasePath + File.separator + resourceId + File.separator +componentName + File.separator +  versionName;
            File file = new File(versionBasePath);
            if( ! ( file.exists() && file.isDirectory() )  ) // if the new path not exist change to check old path
                versionBasePath=oldVersionBasePath;
        }
        
        return versionBasePath;
        
    }
    
	
}
