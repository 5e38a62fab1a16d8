/*
 * Part of the JBoss AS stand-in (JBoss AS is a host program and is not rebuilt): clears JBoss's
 * security context when a request ends, as JBoss's SecurityAssociationValve did.
 */
package standin.jboss;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.jboss.security.SecurityContextAssociation;

/**
 * Clears the security context after each request.
 */
public class SecurityAssociationValve extends ValveBase {

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        try {
            getNext().invoke(request, response);
        } finally {
            SecurityContextAssociation.clearSecurityContext();
        }
    }
}
