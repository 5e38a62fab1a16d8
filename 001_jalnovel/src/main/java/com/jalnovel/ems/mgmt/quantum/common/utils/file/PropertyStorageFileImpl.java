package com.jalnovel.ems.mgmt.quantum.common.utils.file;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.Validate;

/**
 * Properties stored in a class path resource or, when there is none, a file.
 */
public class PropertyStorageFileImpl {

    private final String name;

    /**
     * @param name the resource name (such as <code>/baseOs.properties</code>) or file path
     */
    public PropertyStorageFileImpl(final String name) {
        Validate.notEmpty(name);
        this.name = name;
    }

    /**
     * Load the stored properties into the given ones.
     * 
     * @throws StorageException when the storage can not be read
     */
    public void load(final java.util.Properties properties) throws StorageException {
        Validate.notNull(properties);
        try {
            // A class path resource wins over a file of the same name. A name without a leading
            // "/" is resolved against this class's package.
            InputStream input = PropertyStorageFileImpl.class.getResourceAsStream(name);
            if (null == input) {
                // A missing file throws FileNotFoundException, which is an IOException, so it also
                // ends as a StorageException.
                input = new FileInputStream(name);
            }
            try {
                properties.load(input);
            } finally {
                // Closed whether loading succeeds or not.
                input.close();
            }
        } catch (IOException e) {
            throw new StorageException("Can not read " + name, e);
        }
    }
}
