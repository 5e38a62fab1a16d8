package com.jalnovel.ems.mgmt.quantum.common.utils.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.lang.Validate;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
        // Prevent instantiation
    }

    /**
     * Find a file by its class path name: the file of the resource if it
     * exists, else the file at that place under the nearest existing parent
     * resource (which need not exist), else the path itself.
     * 
     * @param clazz the class whose class path is searched
     * @param path the resource path, such as <code>/folder/file</code>
     * @return the file
     */
    public static File findFile(final Class<?> clazz, final String path) {
        Validate.notNull(clazz);
        Validate.notEmpty(path);
        String parent = path;
        String rest = "";
        // Walk up the path one segment at a time, moving each segment into rest, until a prefix
        // resolves to a file URL. For example, "/a/b/c" where only "/a" is a resource gives the
        // file of "/a" plus "b/c".
        while (!parent.isEmpty()) {
            URL url = clazz.getResource(parent.startsWith("/") ? parent : "/" + parent);
            // A resource inside a jar has no file of its own, so only file URLs count.
            if (null != url && "file".equals(url.getProtocol())) {
                try {
                    return new File(new File(url.toURI()), rest);
                } catch (URISyntaxException e) {
                    // A URL that is not a valid URI ends the search, and the plain path is
                    // returned.
                    break;
                }
            }
            int slash = parent.lastIndexOf('/');
            // The slash stays in rest: parent "/a/b" with rest "" becomes parent "/a" with rest
            // "/b".
            rest = parent.substring(Math.max(slash, 0)) + rest;
            parent = slash < 0 ? "" : parent.substring(0, slash);
        }
        return new File(path);
    }

    /**
     * @param path the path of a properties file
     * @return its properties
     * @throws IOException when it can not be read
     */
    public static Properties getPropertiesFromLocalFile(final String path) throws IOException {
        Validate.notEmpty(path);
        Properties properties = new Properties();
        InputStream input = new FileInputStream(path);
        try {
            properties.load(input);
        } finally {
            // The stream is closed even when loading fails.
            input.close();
        }
        return properties;
    }
}
