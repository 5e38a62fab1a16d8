package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.aspect;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * This is an utility class for method invocation support
 * 
 * 
 */

public final class XpathSecurityAspectUtils {

    /**
     * This class shouldn't be instantiated directly.
     */
    private XpathSecurityAspectUtils() {

    }

    /**
     * Get DOM from other object.
     * 
     * @param argumentToApply
     *            may either String, Document or others
     * @return return a Document DOM if available, else null
     */

    public static Document getDocumentFromObject(Object argumentToApply) {

        // Only a String is parsed and only a Document is passed through. Any other type, null, or
        // unparseable text gives null, which callers treat as nothing to filter.
        Document domArgument = null;
        if (argumentToApply instanceof String) {
            try {
                SAXReader reader = new SAXReader();
                // This must run before read so that entity and DTD loading are already off during
                // parsing.
                disableExternalEntities(reader);
                domArgument =
                    reader.read(new StringReader(
                        (String) argumentToApply));
            } catch (DocumentException e) {
                // ignore : DocumentException
            }
        } else if (argumentToApply instanceof Document) {
            domArgument = (Document) argumentToApply;
        }
        return domArgument;
    }

    /**
     * Keep the parser from resolving external entities and DTDs.
     * 
     * @param reader
     *            the reader to configure
     */
    private static void disableExternalEntities(SAXReader reader) {
        // The features share one try, so the first unsupported one stops the rest from being set.
        // Parsing then proceeds with whatever was set before it.
        try {
            reader.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // feature not supported by the underlying parser
        }
    }
}
