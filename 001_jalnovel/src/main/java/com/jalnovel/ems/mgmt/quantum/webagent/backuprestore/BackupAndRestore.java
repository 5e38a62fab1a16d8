/*
 * Contract for backing up state into a directory and restoring it from one.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.backuprestore;

public interface BackupAndRestore {
	public void backup(String backupDirectory) throws BackupException;

	public void restore(String backupDirectory) throws RestoreException;
}
