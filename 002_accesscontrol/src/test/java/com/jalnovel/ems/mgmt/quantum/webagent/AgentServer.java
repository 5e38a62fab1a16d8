/*
 * Starts the agent's JBoss server once per JVM from a copy of the project settings whose HTTP and
 * HTTPS ports are set to 0, and builds URLs from the ports the server reports. call sends one
 * request with an optional form body, cookies, headers and client certificate, follows no
 * redirect, and gathers status, body and headers into an Answer. rawGet writes a request by hand
 * over a socket, and login with ssoCookie gives an SSO session to later calls.
 */
package com.jalnovel.ems.mgmt.quantum.webagent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import standin.jboss.JBossServer;

/**
 * The agent deployed in the stand-in JBoss, started once per test JVM on free ports, and a
 * plain HTTP(S) client that follows no redirects.
 */
public final class AgentServer {

    /**
     * Set by the first get and reused afterwards, under the class lock that get holds.
     */
    private static JBossServer server;

    /** An HTTP answer. */
    public static final class Answer {
        public final int status;
        public final String body;
        public final Map<String, List<String>> headers;

        Answer(int status, String body, Map<String, List<String>> headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return null == values ? null : values.get(0);
        }

        /** @return "name=value" of the first non-empty cookie of that name set, or null */
        public String cookie(String name) {
            for (String cookie : cookies()) {
                // Skips a cookie set to an empty quoted value and keeps only the part before the
                // first semicolon, so JSESSIONID=abc; Path=/ gives JSESSIONID=abc.
                if (cookie.startsWith(name + "=") && !cookie.startsWith(name + "=\"\"")) {
                    return cookie.split(";")[0];
                }
            }
            return null;
        }

        public List<String> cookies() {
            List<String> values = headers.get("Set-Cookie");
            return null == values ? new ArrayList<String>() : values;
        }
    }

    private AgentServer() {
    }

    /**
     * synchronized so that concurrent tests start at most one server.
     */
    public static synchronized JBossServer get() throws Exception {
        if (null == server) {
            File settings = File.createTempFile("jboss", ".properties");
            settings.deleteOnExit();
            File project = JBossServer.findProjectDir();
            // The settings copy lives in a temporary file that is deleted when the JVM exits, so
            // the project file is never changed.
            Files.copy(new File(project, JBossServer.SETTINGS).toPath(), settings.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            FileWriter writer = new FileWriter(settings, true);
            // Port 0 lets the server pick free ports, which getHttpPort and getHttpsPort then
            // report; because these lines come last in the file, they override any ports the copy
            // already sets.
            writer.write("\nserver.http.port=0\nserver.https.port=0\n");
            writer.close();
            server = JBossServer.start(settings);
        }
        return server;
    }

    public static String https(String path) throws Exception {
        return "https://localhost:" + get().getHttpsPort() + path;
    }

    public static String http(String path) throws Exception {
        return "http://localhost:" + get().getHttpPort() + path;
    }

    /**
     * @param clientCertificate a key store of stubs/pki (such as "operator") presented as client
     *            certificate, or null
     */
    public static Answer call(String method, String url, String form, String cookies, String clientCertificate,
            String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only HTTPS connections get the custom socket factory, which carries the client
        // certificate when one is named.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext(clientCertificate).getSocketFactory());
        }
        // Redirects come back as they are, so tests can read a 302 status and its Location header.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (null != cookies) {
            connection.setRequestProperty("Cookie", cookies);
        }
        // headers holds name, value pairs; an odd last entry without a value is ignored, so three
        // entries set one header.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (null != form) {
            // setDoOutput has to come before getOutputStream, and the form is sent as UTF-8 bytes.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream output = connection.getOutputStream();
            output.write(form.getBytes("UTF-8"));
            output.close();
        }
        int status = connection.getResponseCode();
        // For statuses of 400 and above getInputStream would throw, so the body is read from the
        // error stream, which is null when the server sent no body.
        InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (null != input) {
            byte[] buffer = new byte[4096];
            // Reads until read returns -1, and the body is decoded as UTF-8 whatever charset the
            // server declared.
            for (int n; (n = input.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            input.close();
        }
        return new Answer(status, body.toString("UTF-8"), connection.getHeaderFields());
    }

    public static Answer get(String url, String cookies) throws Exception {
        return call("GET", url, null, cookies, null);
    }

    /**
     * @return the whole answer to a GET of the path over the socket, which it closes
     * @param headers more request headers, each as "Name: value"
     */
    public static String rawGet(Socket socket, String path, String... headers) throws Exception {
        // Connection: close makes the server end the response by closing the connection, which is
        // what lets the read below reach the end of the stream.
        StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n");
        for (String header : headers) {
            request.append(header).append("\r\n");
        }
        socket.getOutputStream().write(request.append("\r\n").toString().getBytes("UTF-8"));
        // The \A delimiter makes next return everything up to the end of the stream as one token.
        String answer = new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        socket.close();
        return answer;
    }

    /** @return the SSO id of a new session of the user */
    public static String login(String user, String password) throws Exception {
        Answer answer = call("POST", https("/quantum-web-client/sso/users/" + user), "login=true&password=" + password,
                null, null);
        // Keeps the text between <ssoId> and </ssoId>; a body without those tags is returned
        // unchanged.
        return answer.body.replaceAll(".*<ssoId>(.*)</ssoId>.*", "$1");
    }

    /** @return the SSO cookie of the session */
    public static String ssoCookie(String ssoId) {
        // The cookie is named after localhost, the host that https and http build URLs for, and
        // takes the SSO id as its value.
        return "localhost=" + ssoId;
    }

    private static SSLContext sslContext(String clientCertificate) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = null;
        if (null != clientCertificate) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            InputStream input = new FileInputStream(new File(JBossServer.findProjectDir(),
                    "stubs/pki/" + clientCertificate + ".p12"));
            store.load(input, "changeit".toCharArray());
            input.close();
            keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "changeit".toCharArray());
        }
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // Null key managers mean no certificate is offered when no store was named, and null
        // randomness takes the default source.
        context.init(null == keys ? null : keys.getKeyManagers(), new TrustManager[] {trustAll}, null);
        return context;
    }
}
