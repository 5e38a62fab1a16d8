package com.jalnovel.ems.mgmt.quantum.common.utils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Form POSTs to other servers, over HTTPS with the JVM's key and trust stores
 * (<code>javax.net.ssl.*</code>): the key store's certificate is the client
 * certificate this server presents when asked for one.
 */
public final class HttpClientUtils {

    private static final Logger LOGGER = Logger.getLogger(HttpClientUtils.class);
    private static final String ENCODING = "UTF-8";
    private static final int TIMEOUT_MILLIS = 30000;
    private static final HttpClientUtils INSTANCE = new HttpClientUtils();

    private HttpClientUtils() {
    }

    public static HttpClientUtils getInstance() {
        return INSTANCE;
    }

    /**
     * POST the parameters as a form.
     * 
     * @return the response body, error pages included
     */
    public String post(final URL url, final Map<String, String> parameters) throws IOException {
        return post(url, parameters, null);
    }

    /**
     * POST the parameters as a form with HTTP Basic credentials.
     * 
     * @return the response body, error pages included
     */
    public String post(final String userName, final String password, final URL url,
            final Map<String, String> parameters) throws IOException {
        return post(url, parameters, userName + ":" + password);
    }

    /**
     * POST the parameters as a form with the server's client certificate, the
     * user and its SSO id as credentials.
     * 
     * @return the response body, error pages included
     */
    public String postWithClientCertificate(final String userName, final String ssoId, final URL url,
            final Map<String, String> parameters) throws IOException {
        // The SSO id takes the password's place in the Basic header. The client certificate comes
        // from the JVM key store during the TLS handshake, not from this call.
        return post(url, parameters, userName + ":" + ssoId);
    }

    private String post(final URL url, final Map<String, String> parameters, final String credentials)
            throws IOException {
        Validate.notNull(url);
        Validate.notNull(parameters);
        // Parameters are sent in the map's iteration order. Keys and values are URL encoded in
        // UTF-8, so {a="1 2"} gives "a=1+2".
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(parameter.getKey(), ENCODING)).append('=')
                    .append(URLEncoder.encode(parameter.getValue(), ENCODING));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Connecting and each read wait at most 30 seconds.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Redirects are not followed: a 3xx answer is returned as it is.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (null != credentials) {
                // Basic credentials are the Base64 form of the UTF-8 bytes of "name:secret". For
                // example, "a:b" gives "YTpi".
                connection.setRequestProperty("Authorization",
                        "Basic " + new String(Base64.encodeBase64(credentials.getBytes(ENCODING)), ENCODING));
            }
            OutputStream output = connection.getOutputStream();
            output.write(form.toString().getBytes(ENCODING));
            // Closing the output sends the form. getResponseCode then waits for the answer.
            output.close();
            int status = connection.getResponseCode();
            // From status 400 on, getInputStream throws, so the error stream is read instead. It
            // may be null, which read turns into "".
            InputStream input = status >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream()
                    : connection.getInputStream();
            String body = read(input);
            LOGGER.debug("POST " + url + ": " + status);
            return body;
        } finally {
            // The connection is released even when writing or reading fails.
            connection.disconnect();
        }
    }

    private static String read(final InputStream input) throws IOException {
        if (null == input) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 at the end of the stream. It gives 0 only for an empty buffer, which
        // cannot happen here.
        while ((count = input.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        input.close();
        // The body is decoded as UTF-8 whatever charset the response declares.
        return bytes.toString(ENCODING);
    }
}
