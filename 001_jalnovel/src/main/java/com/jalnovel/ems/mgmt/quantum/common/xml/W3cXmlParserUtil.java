/*
 * Parses an XML string with a new W3C DOM builder on each call and returns the text of the first
 * element with the given tag name, or null when there is none; one shared instance serves all
 * callers, and any parse failure comes back as an IllegalArgumentException.
 */
package com.jalnovel.ems.mgmt.quantum.common.xml;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.Validate;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * W3C DOM implementation of {@link XmlParserUtil}.
 */
public final class W3cXmlParserUtil implements XmlParserUtil {

    private static final W3cXmlParserUtil INSTANCE = new W3cXmlParserUtil();

    private W3cXmlParserUtil() {
    }

    public static XmlParserUtil getInstance() {
        return INSTANCE;
    }

    public String getXmlElementContentFromString(final String xml, final String tag) {
        Validate.notNull(xml);
        Validate.notEmpty(tag);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // A document that carries a DOCTYPE declaration is refused by the parser, and that
            // failure surfaces as the IllegalArgumentException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList nodes = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getElementsByTagName(tag);
            // getTextContent joins the text of all descendants, so reading tag a from
            // <a><b>x</b>y</a> gives xy.
            return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an XML document: " + e.getMessage(), e);
        }
    }
}
