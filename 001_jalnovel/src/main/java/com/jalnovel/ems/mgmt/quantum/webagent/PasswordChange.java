package com.jalnovel.ems.mgmt.quantum.webagent;

import com.jalnovel.ems.mgmt.quantum.webagent.exceptions.PasswordChangeException;

/**
 * 
 * PasswordChange interface that is responsible for changing password. 
 * Each Agent has its own implementation, i.e OpenAM agent.
 */
public interface PasswordChange {
	/**
	 * With this method, user can change his/her password. User needs to provide
	 * his/her user id.
	 * 
	 * @param newPassword
	 *            - a new password.
	 * @param oldPassword
	 *            - an old password.
	 * @param id
	 *            - user id. Id has to be managed by the underlying backend
	 *            product, i.e. OpenAM.
	 * @throws PasswordChangeException
	 *             - if password change failed.
	 */
	public void changePassword (String id, String oldPassword, String newPassword) 
			throws PasswordChangeException;
	
	/**
	 * Checks if the user is authenticated, and in case of success allows
	 * to change a password for the user.
	 * 
	 * @param oldPassword
	 *            - an old password.
	 * @param newPassword
	 *            - a new password
	 * @throws PasswordChangeException
	 *             - if password change failed, typically due to authentication failure.
	 */
	public void changePassword (String oldPassword, String newPassword) 
			throws PasswordChangeException;
	
	
	/**
	 * Changes a password. No previous authentication is performed.
	 * @param id
	 *            - user id. Id has to be managed by the underlying backend
	 *            product, i.e. OpenAM.
	 * @param newPassword
	 *            - a new user password
	 * @param oldPassword
	 *            - an old user password
	 * @throws PasswordChangeException
	 *             - if password change failed.
     */
	
	public void changePasswordNoAuthentication(String id, String oldPassword, String newPassword) 
			throws PasswordChangeException;
	
	
	/**
	 * 
	 * @return a string with passwords changes rules
	 */
	public String getPasswordChangeRules();
}
