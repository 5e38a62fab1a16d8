/*
 * Exposes a file name, its text content and a delete flag as a Serializable object.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.notification;

import java.io.Serializable;

public interface ClusteredDestination extends Serializable {
    String getFileName();
    String getFileContent();
    boolean getIfToDelete();
}
