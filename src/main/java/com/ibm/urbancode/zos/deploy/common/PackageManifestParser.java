/*
 * Reads a package manifest XML file as a stream of StAX events and builds DataSet objects, each
 * with its Member entries, custom properties and compile inputs. Parsing state lives in local
 * variables that carry over between events: the open container, the open resource, and a flag that
 * is set while inside a deleted element. Containers inside a deleted section are stored under a
 * separate key, so one name can appear both as deployed and as deleted. A container whose key
 * repeats adds its resources to the DataSet created first. The result keeps the order in which
 * each key first appeared.
 */
package com.ibm.urbancode.zos.deploy.common;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class PackageManifestParser {

	private static final String DeletedTagName = "deleted";
	private static final String DataSetTagName = "container";
	private static final String MemberTagName = "resource";
	private static final String PropertyTagName = "property";
	private static final String InputsTagName = "inputs";
	private static final String InputTagName = "input";

	private static final String NameAttribute = "name";
	private static final String TypeAttribute = "type";
	private static final String DeployTypeAttribute = "deployType";
	private static final String packageManifestFileEncoding = "1047";
    private static final String PropertyTagNameAttribute = "name";
    private static final String PropertyTagValueAttribute = "value";
    private static final String InputTagUrlAttribute = "url";
    private static final String InputTagNameAttribute = "name";
    private static final String InputTagVersionAttribute = "version";
    private static final String InputTagCompileTypeAttribute = "compileType";
	
	public static Set<DataSet> parseDeployedDatasets(InputStream packageManifestInputStream)  throws  XMLStreamException{

		// Keys are the container name, or the name with "_DELETE" appended inside a deleted
		// section; the LinkedHashMap keeps first-appearance order for the returned set.
		Map<String, DataSet> deployedDatasetMap = new LinkedHashMap<String, DataSet>();

		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// do not resolve external entities
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLEventReader eventReader4Dataset = null;
		try {
			// Use EBCDIC (IBM-1047) encoding to read the mainframe file
			eventReader4Dataset = inputFactory.createXMLEventReader(packageManifestInputStream, packageManifestFileEncoding);
			
			DataSet currentDataset = null;
			String currentDataSetName = null;
			String currentDataSetNameKey = null;
			String currentDataSetDeployType = null;
			String currentDataSetType = null;
			Member currentMember = null;
			// True from a deleted start tag to the next deleted end tag, so every container opened
			// in between is marked for deletion.
			boolean deleted=false;
			while (eventReader4Dataset.hasNext()) {
				XMLEvent event = eventReader4Dataset.nextEvent();

				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();
					
					// Tags are matched by local name and without regard to case, so a namespace
					// prefix or a different letter case still matches.
					String tagName = startElement.getName().getLocalPart().trim();

					if (tagName.equalsIgnoreCase(DeletedTagName)) {
						deleted = true;
					}
					else if (tagName.equalsIgnoreCase(DataSetTagName)) {
						currentDataSetName = getAttributeValue(startElement,NameAttribute);
						
						if ( deleted ) {
							// For example, a container named "USER.PDS.JCL" inside a deleted
							// section gets the key "USER.PDS.JCL_DELETE", while the DataSet name
							// itself stays "USER.PDS.JCL".
							currentDataSetNameKey = currentDataSetName + "_DELETE";
						}else {
							currentDataSetNameKey = currentDataSetName;
						}
						currentDataSetDeployType =  getAttributeValue( startElement,DeployTypeAttribute);   
						currentDataSetType = getAttributeValue(startElement,TypeAttribute);

						// On a repeated key the stored type and deployType are kept, but
						// currentDataSetDeployType still takes the new tag's value, so resources
						// in the repeat inherit the repeat's deployType.
						if (deployedDatasetMap.containsKey(currentDataSetNameKey))
							currentDataset = deployedDatasetMap.get(currentDataSetNameKey);
						else {
							currentDataset = new DataSet();
							currentDataset.setType(currentDataSetType);
							currentDataset.setDeployType(currentDataSetDeployType);
							currentDataset.setName(currentDataSetName);
							currentDataset.setSrcDataSetName(currentDataSetName);
							currentDataset.setDelete(deleted);
							deployedDatasetMap.put(currentDataSetNameKey, currentDataset);
						}
					} else if (tagName.equalsIgnoreCase(MemberTagName)) {
						// A resource tag outside any open container is ignored.
						if( null == currentDataset || null == currentDataSetName ){
							continue;
						}
						
						String memberName = getAttributeValue(startElement,NameAttribute);
						String memberType = getAttributeValue(startElement,TypeAttribute); 
						String memberDeployType = getAttributeValue(startElement,DeployTypeAttribute); 
						// A resource with a missing or empty deployType inherits the container's,
						// e.g. container deployType="X" and a resource with none gives the member
						// "X".
						if( null == memberDeployType || memberDeployType.length()==0 ){
							memberDeployType = currentDataSetDeployType;
						}

						Member dsMember = new Member();
						dsMember.setName(memberName);
						dsMember.setType(memberType);
						// Both names start as the container's manifest name; getDeployedDataSets
						// later overwrites only the data set name with the mapped copy name.
						dsMember.setDataSetName(currentDataSetName);
						dsMember.setSrcDataSetName(currentDataSetName);
						dsMember.setDeployType(memberDeployType);
						
						currentMember = dsMember;
						currentDataset.addMember(dsMember);
					} else if (tagName.equalsIgnoreCase(PropertyTagName)) {
                        String propertyName = getAttributeValue(startElement,PropertyTagNameAttribute);
                        String propertyValue = getAttributeValue(startElement,PropertyTagValueAttribute);
                        // A property without a name is dropped; otherwise it goes to the open
                        // resource if there is one, else to the open container, else nowhere.
                        if ( (null != propertyName) && (propertyName.length() > 0) ) {
                            if (null == propertyValue) {
                                propertyValue = ""; // a missing value is treated as empty
                            }
                            if (null != currentMember) {
                                currentMember.addCustomerProperty(propertyName, propertyValue);
                            } else if(null != currentDataset) {
                            	currentDataset.addCustomerProperty(propertyName, propertyValue);
                            }
                        }
                    } else if (tagName.equalsIgnoreCase(InputsTagName)) {
                        String propertyUrl = getAttributeValue(startElement,InputTagUrlAttribute);
                        if (null != currentMember) {
                            // An inputs URL is recorded only inside an open resource; outside one
                            // it is discarded.
                            currentMember.getInputs().setUrl(propertyUrl);
                        }
                    } else if (tagName.equalsIgnoreCase(InputTagName)) {
                        String propertyName = getAttributeValue(startElement,InputTagNameAttribute);
                        String propertyVersion = getAttributeValue(startElement,InputTagVersionAttribute);
                        String propertyUrl = getAttributeValue(startElement,InputTagUrlAttribute);
                        String propertyCompileType = getAttributeValue(startElement,InputTagCompileTypeAttribute);
                        // Input tags outside an open resource are discarded.
                        if (null != currentMember) {
                            currentMember.getInputs().addInput(propertyName,propertyVersion,propertyUrl,propertyCompileType);
                        }
                    }
				} // end start element processed

				if (event.isEndElement()) {
					EndElement endElement = event.asEndElement();
					String tagName = endElement.getName().getLocalPart().trim();

					if (tagName.equalsIgnoreCase(DeletedTagName)) {
						deleted = false;
					}
					else if (tagName.equalsIgnoreCase(DataSetTagName)) {
						// Clearing the container means later resource tags outside a container are
						// skipped by the null check above.
						currentDataset = null;
						currentDataSetName = null;
						currentDataSetDeployType = null;
					} else if (tagName.equalsIgnoreCase(MemberTagName)) {
						// After a resource closes, properties that follow inside the same
						// container attach to the container instead.
						currentMember = null;
					}
				}// end end element processed
			} // end while
		} catch (XMLStreamException e) {
			throw e;
		}

		return new LinkedHashSet<DataSet>(deployedDatasetMap.values());
	}
	
	static String getAttributeValue(StartElement startElement, String attributeName) {

		// Null arguments return null rather than failing.
		if ( null == startElement || null == attributeName ) {
			return null;
		}
		
		String attrValue = null;
		QName qn = new QName(attributeName);
		Attribute attribute = startElement.getAttributeByName(qn);
		if ( null != attribute ) {
			// Values are trimmed; a missing attribute yields null, not an empty string, which is
			// why callers check for both.
			attrValue=attribute.getValue().trim(); 
		}
		
		return attrValue;
	}
	
}
