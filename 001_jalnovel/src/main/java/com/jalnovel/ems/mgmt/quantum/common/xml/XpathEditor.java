package com.jalnovel.ems.mgmt.quantum.common.xml;

import org.dom4j.Document;

/**
 * Edits XML documents by XPath.
 */
public interface XpathEditor {

    /**
     * Remove every node the XPath selects.
     * 
     * @param document the document to edit
     * @param xpath the XPath of the nodes to remove
     */
    void deleteByXpath(Document document, String xpath);
}
