package com.jalnovel.ems.mgmt.quantum.webagent.backuprestore;

/**
 * Exception thrown when a restore fails.
 */
public class RestoreException extends Exception {

	/**
	 * A fixed serial version keeps serialized forms of this exception compatible across builds.
	 */
	private static final long serialVersionUID = -1419755047066468186L;

}
