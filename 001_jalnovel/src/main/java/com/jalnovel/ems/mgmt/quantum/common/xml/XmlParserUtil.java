package com.jalnovel.ems.mgmt.quantum.common.xml;

/**
 * Reads values out of XML strings.
 */
public interface XmlParserUtil {

    /**
     * @param xml the XML string
     * @param tag the element name
     * @return the text of the first element of that name, null when there is none
     */
    String getXmlElementContentFromString(String xml, String tag);
}
