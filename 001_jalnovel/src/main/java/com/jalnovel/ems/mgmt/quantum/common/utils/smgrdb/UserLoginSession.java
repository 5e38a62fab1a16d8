package com.jalnovel.ems.mgmt.quantum.common.utils.smgrdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Records a user's logins in the SMGR database (table
 * <code>USER_LOGIN_SESSION</code>, see <code>userLoginSession.sql</code>) and
 * gives the date of the login before the current one.
 */
public class UserLoginSession {

    /** The JNDI name of the SMGR database. */
    public static final String DATASOURCE = "java:/DefaultDS";

    private static final Logger LOGGER = Logger.getLogger(UserLoginSession.class);
    private static final String SELECT = "SELECT LAST_LOGIN_DATE FROM USER_LOGIN_SESSION WHERE USER_NAME = ?";
    private static final String UPDATE = "UPDATE USER_LOGIN_SESSION SET LAST_LOGIN_DATE = ? WHERE USER_NAME = ?";
    private static final String INSERT = "INSERT INTO USER_LOGIN_SESSION (LAST_LOGIN_DATE, USER_NAME) VALUES (?, ?)";

    private final String userName;
    private Date lastLoginDate;

    /**
     * @param userName the user who logs in
     */
    public UserLoginSession(final String userName) {
        Validate.notEmpty(userName);
        this.userName = userName;
    }

    /**
     * Record the current login; the previous one becomes the last login date.
     * 
     * @return whether the login was recorded
     */
    public boolean updateLogonStatus() {
        try {
            // The datasource is looked up through JNDI on every call.
            DataSource dataSource = (DataSource) new InitialContext().lookup(DATASOURCE);
            Connection connection = dataSource.getConnection();
            try {
                PreparedStatement select = connection.prepareStatement(SELECT);
                select.setString(1, userName);
                ResultSet result = select.executeQuery();
                // Only the first row is read, which assumes one row per user.
                boolean known = result.next();
                // The stored date is read before it is overwritten, so getLastLoginDate gives the
                // previous login, not this one.
                lastLoginDate = known ? result.getTimestamp(1) : null;
                select.close();
                // UPDATE and INSERT both take the date first and the name second, so the same
                // parameter indexes fit either statement.
                PreparedStatement update = connection.prepareStatement(known ? UPDATE : INSERT);
                update.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                update.setString(2, userName);
                update.executeUpdate();
                update.close();
                return true;
            } finally {
                // The connection is closed even when a statement fails.
                connection.close();
            }
        } catch (NamingException e) {
            // A missing datasource is only a warning. The login is not recorded and false is
            // returned.
            LOGGER.warn("The SMGR database is not available: " + e.getMessage());
        } catch (SQLException e) {
            LOGGER.error("Can not record the login of " + userName, e);
        }
        return false;
    }

    /**
     * @return the date of the previous login, null for a first login
     */
    public Date getLastLoginDate() {
        // This is set by updateLogonStatus and is null before that has run.
        return lastLoginDate;
    }
}
