/*
 * Turns the container mapper XML into a map from source data set name to deployed copy name. It
 * streams StAX events and acts only on start elements whose local name is mapper. Every other
 * element, and all text and end events, are skipped, so the name of the root element does not
 * matter. Attribute values are read through PackageManifestParser.getAttributeValue, the same way
 * the manifest reader reads them.
 */
package com.ibm.urbancode.zos.deploy.common;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Reads the container mapper a deployment leaves beside the package manifest, where each entry
 * like <mapper from="USER.PDS.JCL" to="USER.PDS.JCL.UCDCOPY.U12345678"/> maps a source data set
 * name to its deployed copy name. Like the manifest, it is read as IBM-1047 and tag names match
 * case-insensitively on the local part only.
 */
public class ContainerMapperParser {

    private static final String MapperTagName = "mapper";
    private static final String FromAttribute = "from";
    private static final String ToAttribute = "to";
    private static final String containerMapperFileEncoding = "1047";

    public static Map<String, String> parseDeployRulerMapper(InputStream containerMapperInputStream) throws XMLStreamException {

        Map<String, String> rulerMapper = new HashMap<String, String>();

        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // do not resolve external entities
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // The encoding passed here decides how the bytes are decoded; the tests write these files
        // as IBM1047 bytes to match.
        XMLEventReader eventReader = inputFactory.createXMLEventReader(containerMapperInputStream, containerMapperFileEncoding);
        while (eventReader.hasNext()) {
            XMLEvent event = eventReader.nextEvent();
            if (event.isStartElement()) {
                StartElement startElement = event.asStartElement();
                // Trimming and ignoring case let MAPPER and mapper both match, as the test's
                // upper-case entry shows.
                if (startElement.getName().getLocalPart().trim().equalsIgnoreCase(MapperTagName)) {
                    // A repeated from name overwrites the earlier entry, so the last mapper with
                    // that name wins.
                    rulerMapper.put(PackageManifestParser.getAttributeValue(startElement, FromAttribute),
                                    PackageManifestParser.getAttributeValue(startElement, ToAttribute));
                }
            }
        }
        // A document with no mapper elements gives an empty map, never null. Neither the reader
        // nor the stream is closed here, so the caller still owns the stream.
        return rulerMapper;
    }
}
