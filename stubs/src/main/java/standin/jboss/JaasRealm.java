/*
 * Part of the JBoss AS stand-in (JBoss AS is a host program and is not rebuilt): Tomcat's
 * JAAS realm on JBoss's domain "other", which, as JBoss's realm did, puts each login's
 * subject into JBoss's security context and takes the roles from the subject's "Roles" group.
 */
package standin.jboss;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.JAASRealm;
import org.jboss.security.SecurityContext;
import org.jboss.security.SecurityContextAssociation;
import org.jboss.security.SecurityContextFactory;
import org.jboss.security.SimpleGroup;

import com.jalnovel.ems.mgmt.quantum.webagent.security.sso.AuthenticationContext;

/**
 * JAAS realm of the stand-in JBoss.
 */
public class JaasRealm extends JAASRealm {

    public static final String DOMAIN = "other";

    public JaasRealm() {
        setAppName(DOMAIN);
    }

    /**
     * Unlike in Tomcat's JAASRealm, userClassNames and roleClassNames are ignored; without an
     * AuthenticationContext principal, the user principal passed on is null.
     */
    @Override
    protected Principal createPrincipal(String username, Subject subject, LoginContext loginContext) {
        List<String> roles = new ArrayList<String>();
        Principal identity = null;
        for (Principal principal : subject.getPrincipals()) {
            if (principal instanceof SimpleGroup && "Roles".equals(principal.getName())) {
                for (Principal role : Collections.list(((SimpleGroup) principal).members())) {
                    roles.add(role.getName());
                }
            } else if (principal instanceof AuthenticationContext) {
                identity = principal;
            }
        }
        try {
            SecurityContext context = SecurityContextFactory.createSecurityContext(DOMAIN);
            context.getUtil().createSubjectInfo(identity, null, subject);
            SecurityContextAssociation.setSecurityContext(context);
        } catch (Exception e) {
            throw new IllegalStateException("Can not set the JBoss security context", e);
        }
        return new GenericPrincipal(username, null, roles, identity, loginContext);
    }
}
