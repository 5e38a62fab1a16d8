/*
 * Answers a Map-style get whose key is a comma-separated string of permissions or roles, returning
 * whether at least one of them is granted according to the authorization decision manager. The
 * constructor has InterceptorSupport fill the annotated manager field, and get relies on it. While
 * WebUtils holds a current request, each answer is cached as a request attribute, so one request
 * asks the manager at most once per key.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.jsp.el;

import com.jalnovel.ems.mgmt.quantum.common.utils.universal.UniversalFactory;
import com.jalnovel.ems.mgmt.quantum.common.utils.universal.interceptor.InterceptorSupport;
import com.jalnovel.ems.mgmt.quantum.common.utils.web.WebUtils;
import com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.AuthorizationDecisionManager;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.Validate;

/**
 * IfAnyGranted.
 * 
 */
public class IfAnyGranted extends AbstractSupportNothingMap {
    /**
     * Prefixed to the key to form the request attribute name, so these answers do not collide with
     * the all-granted cache entries for the same key.
     */
    private static final String IF_ANY_PREAMBLE = "ifAny-";

    @UniversalFactory(configFile = "/authorizationProviderFactoryConfig.properties")
    private AuthorizationDecisionManager authorizationDecisionManager;

    public IfAnyGranted() {
        new InterceptorSupport().inject(this);
    }

    /**
     * {@inheritDoc}.
     * 
     * @see java.util.Map#get(java.lang.Object)
     */
    @Override
    public Object get(final Object key) {
        Validate.isTrue(key instanceof String, "key must be comma separated permission or role string");
        final HttpServletRequest httpServletRequest =
                WebUtils.HTTP_SERVLET_REQUEST.get();
        final String permissionsKey = IF_ANY_PREAMBLE + key;
        boolean result = false;
        if (null != httpServletRequest && null != httpServletRequest.getAttribute(permissionsKey)) {
            result =
                    ((Boolean) httpServletRequest.getAttribute(permissionsKey)).booleanValue();
        } else {
            // Reached on a cache miss, or when WebUtils holds no request; in that case nothing is
            // cached and every call asks the manager again.
            result = this.authorizationDecisionManager.isAnyGranted((String) key);
            if (null != httpServletRequest) {
                httpServletRequest.setAttribute(permissionsKey, new Boolean(result));
            }
        }
        return result;
    }
}
