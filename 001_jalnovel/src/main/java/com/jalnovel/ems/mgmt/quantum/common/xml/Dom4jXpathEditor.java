/*
 * Removes from a dom4j document every node an XPath expression selects, through one shared
 * instance; the document is changed in place and nothing is returned.
 */
package com.jalnovel.ems.mgmt.quantum.common.xml;

import org.apache.commons.lang.Validate;
import org.dom4j.Document;
import org.dom4j.Node;

/**
 * dom4j implementation of {@link XpathEditor}.
 */
public final class Dom4jXpathEditor implements XpathEditor {

    private static final Dom4jXpathEditor INSTANCE = new Dom4jXpathEditor();

    private Dom4jXpathEditor() {
    }

    public static XpathEditor getInstance() {
        return INSTANCE;
    }

    public void deleteByXpath(final Document document, final String xpath) {
        Validate.notNull(document);
        Validate.notEmpty(xpath);
        // Each selected node is detached from its parent, so an XPath that matches nothing leaves
        // the document unchanged.
        for (Node node : document.selectNodes(xpath)) {
            node.detach();
        }
    }
}
