/*
 * Stand-in for the user management service accessor
 * (com.jalnovel.ems.mgmt.quantum.userRoleManagement): user records come from the
 * security server stand-in's users.
 */
package com.jalnovel.ems.mgmt.quantum.userRoleManagement;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.securityserver.SecurityServerData;

/**
 * Access to the user management service.
 */
public class UserRoleManagementAccessor {

    /** The user manager of the service. */
    public static class UserManager {

        /**
         * @return the user's record (name and roles), null for an unknown user
         */
        public Map<String, String> getUserInfoByName(String userName) {
            SecurityServerData data = SecurityServerData.getInstance();
            if (null == data.getPassword(userName)) {
                return null;
            }
            Map<String, String> user = new LinkedHashMap<String, String>();
            user.put("userName", userName);
            user.put("roles", data.getRoles(userName).toString());
            return user;
        }
    }

    public UserManager getUserManager() {
        return new UserManager();
    }
}
