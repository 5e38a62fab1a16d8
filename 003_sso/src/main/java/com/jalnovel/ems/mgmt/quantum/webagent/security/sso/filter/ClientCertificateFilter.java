/*
 * Rejects each request with HTTP 403 unless the WebUtils.CLIENT_CERTIFICATE thread local already
 * holds a certificate, and otherwise passes the request down the filter chain unchanged.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.filter;

import com.jalnovel.ems.mgmt.quantum.common.utils.web.WebUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class ClientCertificateFilter implements Filter {

  @Override
  public void init(FilterConfig config) throws ServletException {
  }

  @Override
  public void destroy() {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response,
      FilterChain filterChain) throws IOException, ServletException {

    // The certificate must have been stored on this thread earlier; a rejected request does not
    // reach the rest of the chain.
    if (null == WebUtils.CLIENT_CERTIFICATE.get()) {
      HttpServletResponse errorResponse =
          HttpServletResponse.class.cast(response);
      errorResponse.sendError(HttpServletResponse.SC_FORBIDDEN,
          "The required URL requires valid X.509 client certificate.");
    } else {
      filterChain.doFilter(request, response);
    }
  }
}
