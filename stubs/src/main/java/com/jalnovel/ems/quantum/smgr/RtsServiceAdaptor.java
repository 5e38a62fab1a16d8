/*
 * Stand-in for the RTS topology service adaptor (com.jalnovel.ems.quantum.smgr): the hosts
 * registered in RTS are one name or address a line in the file named by the system property
 * rts.hosts.file.
 */
package com.jalnovel.ems.quantum.smgr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Queries the RTS host registry.
 */
public class RtsServiceAdaptor {

    /** The system property naming the host registry file. */
    public static final String HOSTS_FILE_PROPERTY = "rts.hosts.file";

    /**
     * @return whether any of the names is a host registered in RTS
     * @throws ServiceException when the registry can not be read
     */
    public boolean checkIfSANHostInRts(List<String> names) throws ServiceException {
        Set<String> hosts = new HashSet<String>();
        try {
            for (String line : Files.readAllLines(new File(System.getProperty(HOSTS_FILE_PROPERTY, "")).toPath(),
                    StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    hosts.add(line.trim().toLowerCase());
                }
            }
        } catch (IOException e) {
            throw new ServiceException("Can not read the RTS host registry", e);
        }
        for (String name : names) {
            if (null != name && hosts.contains(name.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
