package com.jalnovel.ems.mgmt.quantum.webagent.backuprestore;

/**
 * Exception thrown when a backup fails.
 */
public class BackupException extends Exception {

	/**
	 * A fixed serial version keeps serialized forms of this exception compatible across builds.
	 */
	private static final long serialVersionUID = 2870468101371930281L;

}
