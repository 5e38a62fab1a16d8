/*
 * Part of the security server stand-in (the OpenAM-based security server is not rebuilt):
 * its /securityserver/serverconfig/... endpoints, answered from the stand-in's data.
 */
package standin.securityserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.codec.binary.Base64;

import org.acegisecurity.AuthenticationException;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;

import com.jalnovel.ems.mgmt.quantum.common.utils.rest.RestRequestProcessor;

/**
 * Server configuration requests of a caller known by HTTP Basic credentials (user and password
 * or SSO id) or by the ssoId parameter of an active session.
 */
public class ServerConfigServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final SecurityServerData data = SecurityServerData.getInstance();
    private final SsoProvider ssoProvider = new SsoProvider();

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/xml");
        String path = String.valueOf(request.getPathInfo());
        String answer;
        if (!isAuthorized(request)) {
            answer = "<failure>Failed: not authorized</failure>";
        } else if (path.startsWith("/getTotalCndEntriesCount")) {
            answer = "<cndEntriesCount>" + data.getUserNames().size() + "</cndEntriesCount>";
        } else if (path.startsWith("/deleteBackupSecureObjects")) {
            answer = "<success>Deleted " + data.deleteSecureObjects("backupSecureObjects") + " secure objects</success>";
        } else if (path.startsWith("/deleteSecondaryActiveSecureObject")) {
            answer = "<success>Deleted " + data.deleteSecureObjects("secondaryActiveSecureObject")
                    + " secure objects</success>";
        } else {
            answer = "<failure>Failed: unknown request " + path + "</failure>";
        }
        response.getWriter().write(answer);
    }

    private boolean isAuthorized(HttpServletRequest request) {
        String ssoId = RestRequestProcessor.decodeSsoId(request.getParameter("ssoId"));
        if (null != ssoId && null != data.getActiveContext(ssoId)) {
            return true;
        }
        String authorization = request.getHeader("Authorization");
        if (null == authorization || !authorization.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.decodeBase64(authorization.substring(6)),
                StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        try {
            return colon > 0 && null != ssoProvider.authenticate(new UsernamePasswordAuthenticationToken(
                    credentials.substring(0, colon), credentials.substring(colon + 1)));
        } catch (AuthenticationException e) {
            return false;
        }
    }
}
