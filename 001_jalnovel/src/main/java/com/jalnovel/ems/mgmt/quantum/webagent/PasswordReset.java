package com.jalnovel.ems.mgmt.quantum.webagent;

import com.jalnovel.ems.mgmt.quantum.webagent.exceptions.PasswordResetException;

/**
 * 
 * PasswordReset interface that is responsible for resetting password. Each Agent
 * has its own implementation, i.e OpenAM agent.
 */
public interface PasswordReset {

	/**
	 * Resets the password of a user.
	 * 
	 * @param newPassword
	 *            - a new password
	 * @param userId
	 *            - user id. Id has to be managed by the underlying backend
	 *            product, i.e. OpenAM.
	 * @throws PasswordResetException
	 *             - if password resetting failed.
	 */
	public void resetPasswd(String userId, String newPassword)
			throws PasswordResetException;
}
