/*
 * Part of the security server stand-in (the OpenAM-based security server is a sign-in
 * service and is not rebuilt): its users, emergency accounts, role permissions per secure
 * object and SSO sessions, from the plain data file securityserver.properties.
 */
package standin.securityserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoSessionStatus;

/**
 * The data of the security server stand-in.
 */
public final class SecurityServerData {

    /** Seconds a session may stay idle (default 1800). */
    public static final String MAX_IDLE_PROPERTY = "securityserver.session.maxIdleSeconds";
    /** Seconds a session may last (default 28800). */
    public static final String MAX_TIME_PROPERTY = "securityserver.session.maxSeconds";
    public static final String ROLE_EMERGENCY = "ROLE_Emergency";

    private static SecurityServerData instance;

    private final Properties data = new Properties();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    /** An SSO session. */
    static final class Session {
        final SsoAuthenticationContext context;
        final long created = System.currentTimeMillis();
        volatile long lastAccess = created;
        volatile boolean terminated;
        final List<HttpSession> httpSessions = new ArrayList<HttpSession>();

        Session(SsoAuthenticationContext context) {
            this.context = context;
        }
    }

    private SecurityServerData() {
        try {
            InputStream input = SecurityServerData.class.getResourceAsStream("securityserver.properties");
            try {
                data.load(input);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can not read the security server data", e);
        }
    }

    public static synchronized SecurityServerData getInstance() {
        if (null == instance) {
            instance = new SecurityServerData();
        }
        return instance;
    }

    /** @return the user names, emergency accounts included */
    public Set<String> getUserNames() {
        Set<String> names = new LinkedHashSet<String>();
        for (String key : new TreeSet<String>(data.stringPropertyNames())) {
            if (key.startsWith("user.") || key.startsWith("emergency.")) {
                names.add(key.substring(key.indexOf('.') + 1));
            }
        }
        return names;
    }

    /** @return the user's password, null for an unknown user */
    public String getPassword(String userName) {
        String user = data.getProperty("user." + userName);
        return null == user ? data.getProperty("emergency." + userName) : user.split("\\|")[0];
    }

    /** @return the user's roles, empty for an unknown user */
    public List<String> getRoles(String userName) {
        String user = data.getProperty("user." + userName);
        if (null != user && user.contains("|")) {
            return Arrays.asList(user.substring(user.indexOf('|') + 1).split(","));
        }
        return null == data.getProperty("emergency." + userName) ? new ArrayList<String>()
                : Arrays.asList(ROLE_EMERGENCY);
    }

    public String getProperty(String key) {
        return data.getProperty(key);
    }

    /**
     * @return the permissions and their values the roles have on the secure
     *         object; on all secure objects when it is null
     */
    public Map<String, Set<String>> getDecisions(Collection<String> roles, String secureObject) {
        Map<String, Set<String>> decisions = new TreeMap<String, Set<String>>();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("permission.") && key.contains("@")) {
                String role = key.substring("permission.".length(), key.indexOf('@'));
                String object = key.substring(key.indexOf('@') + 1);
                if (roles.contains(role) && (null == secureObject || secureObject.equals(object))) {
                    for (String permission : data.getProperty(key).trim().split("\\s+")) {
                        String[] nameAndValues = permission.split(":");
                        if (!decisions.containsKey(nameAndValues[0])) {
                            decisions.put(nameAndValues[0], new LinkedHashSet<String>());
                        }
                        decisions.get(nameAndValues[0]).addAll(Arrays.asList(nameAndValues[1].split(",")));
                    }
                }
            }
        }
        return decisions;
    }

    /**
     * Delete the permissions on the secure objects listed under the key.
     * 
     * @return the number of secure objects deleted
     */
    public synchronized int deleteSecureObjects(String listKey) {
        Set<String> objects = new HashSet<String>();
        for (String object : data.getProperty(listKey, "").split(",")) {
            for (String key : data.stringPropertyNames()) {
                if (!object.trim().isEmpty() && key.startsWith("permission.") && key.endsWith("@" + object.trim())) {
                    data.remove(key);
                    objects.add(object);
                }
            }
        }
        return objects.size();
    }

    /** @return a new active session of the user */
    public SsoAuthenticationContext createSession(String userName) {
        SsoAuthenticationContext context = new SsoAuthenticationContext(UUID.randomUUID().toString(), userName,
                getRoles(userName));
        sessions.put(context.getSsoId(), new Session(context));
        return context;
    }

    Session getSession(String ssoId) {
        return null == ssoId ? null : sessions.get(ssoId);
    }

    /** @return the status of the session */
    public SsoSessionStatus getStatus(String ssoId) {
        Session session = getSession(ssoId);
        long now = System.currentTimeMillis();
        if (null == session) {
            return SsoSessionStatus.unknown;
        } else if (session.terminated) {
            return SsoSessionStatus.terminated;
        } else if (now - session.created > 1000L * Long.getLong(MAX_TIME_PROPERTY, 28800L)) {
            return SsoSessionStatus.expired;
        } else if (now - session.lastAccess > 1000L * Long.getLong(MAX_IDLE_PROPERTY, 1800L)) {
            return SsoSessionStatus.timeout;
        }
        return SsoSessionStatus.active;
    }

    /** @return the context of an active session, else null */
    public SsoAuthenticationContext getActiveContext(String ssoId) {
        return SsoSessionStatus.active == getStatus(ssoId) ? getSession(ssoId).context : null;
    }
}
