/*
 * Part of the security server stand-in (the OpenAM-based security server is not rebuilt):
 * the SSO context of a logged-in user, the principal the realm hands the web application.
 */
package standin.securityserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.jaltatia.security.iam.JaltatiaPrincipal;

/**
 * The SSO context of a user session; its text is the <code>&lt;ssoContext&gt;</code> XML.
 */
public class SsoAuthenticationContext extends JaltatiaPrincipal
        implements com.jalnovel.ems.mgmt.quantum.webagent.security.sso.SsoAuthenticationContext {

    private static final long serialVersionUID = 1L;

    private final String ssoId;
    private final String name;
    private final List<String> roles;
    private Map<String, Object> attributes = new HashMap<String, Object>();

    public SsoAuthenticationContext(String ssoId, String name, List<String> roles) {
        this.ssoId = ssoId;
        this.name = name;
        this.roles = new ArrayList<String>(roles);
    }

    public String getSsoId() {
        return ssoId;
    }

    public String getName() {
        return name;
    }

    public Collection<String> getRoles() {
        return roles;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public Object getSsoToken() {
        return ssoId;
    }

    public Map<String, Object> getSsoTokenProperties() {
        return attributes;
    }

    public String addSsoTokenToUrl(String url) {
        return url;
    }

    public String getShortLoginName() {
        return name;
    }

    public String getIdentityName() {
        return name;
    }

    public String getShortIdentityName() {
        return name;
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<ssoContext><ssoId>").append(ssoId).append("</ssoId><name>")
                .append(name).append("</name><roles>");
        for (String role : roles) {
            xml.append("<role>").append(role).append("</role>");
        }
        return xml.append("</roles></ssoContext>").toString();
    }
}
