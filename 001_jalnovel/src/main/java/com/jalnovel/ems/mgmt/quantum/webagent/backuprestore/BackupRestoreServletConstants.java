/*
 * Shared names for the backup/restore servlet request: its path, the parameter that selects the
 * action and that parameter's two values, and the backup file parameter.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.backuprestore;

/**
 * Constants for the backup/restore servlet
 */
public final class BackupRestoreServletConstants {

	private BackupRestoreServletConstants() {
		// Prevent instantiation
	}

	public static final String SERVLET_PATH = "backupRestoreAgent/backupRestoreServlet";

	public static final String ACTION_PARAMETER_NAME = "backupRestoreReq";

	public static final String BACKUP_ACTION = "backup";

	public static final String RESTORE_ACTION = "restore";

	public static final String BACKUP_FILE_PATH_PARAMETER_NAME = "fileName";
}
