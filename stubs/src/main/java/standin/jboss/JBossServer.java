/*
 * The JBoss AS stand-in (JBoss AS is a host program and is not rebuilt): starts the real
 * Apache Tomcat 7.0.5, embedded, the way JBoss ran the agent: engine jboss.web, HTTP and HTTPS
 * connectors (client certificates asked for), Tomcat's SingleSignOn valve (JSESSIONIDSSO) and
 * the agent's host valves, the product's other (here empty) web applications, the web application
 * /quantum-web-client with QuantumAuthenticator and the JAAS realm, JNDI, the HSQLDB DefaultDS,
 * JVM system properties from one settings file, and the security server stand-in's /securityserver.
 */
package standin.jboss;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import org.apache.catalina.Context;
import org.apache.catalina.Valve;
import org.apache.catalina.authenticator.SingleSignOn;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.startup.Tomcat;
import org.hsqldb.jdbc.JDBCDataSource;

import standin.securityserver.SecurityServerData;
import standin.securityserver.ServerConfigServlet;

/**
 * The stand-in application server.
 */
public final class JBossServer {

    public static final String CONTEXT = "/quantum-web-client";
    public static final String SETTINGS = "stubs/jboss.properties";
    private static final String VALVE_PACKAGE = "com.jalnovel.ems.mgmt.quantum.webagent.security.sso.tomcat.valve.";
    private static final String[] HOST_VALVES = {"SecureHttpRequestResponseValve", "ServerNameFormatValidationValve"};
    private static final String SCHEMA = "/com/jalnovel/ems/mgmt/quantum/common/utils/smgrdb/userLoginSession.sql";

    private final Tomcat tomcat = new Tomcat();
    private final List<Valve> valves = new ArrayList<Valve>();
    private final int httpPort;
    private final int httpsPort;
    private Context webApp;

    private JBossServer(int httpPort, int httpsPort) {
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    /**
     * Start the server with the settings file: each setting becomes a JVM system property, but
     * server.http.port, server.https.port (0: a free port), server.https.clientCertificates (the
     * certificates the HTTPS connector accepts) and server.contexts (other web applications); ${http.port}, ${https.port} and ${project.dir} in
     * the values are replaced.
     */
    public static JBossServer start(File settingsFile) throws Exception {
        File projectDir = findProjectDir();
        Properties settings = new Properties();
        InputStream input = new FileInputStream(settingsFile);
        try {
            settings.load(input);
        } finally {
            input.close();
        }
        JBossServer server = new JBossServer(port(settings, "server.http.port"), port(settings, "server.https.port"));
        for (String key : settings.stringPropertyNames()) {
            // Placeholders are replaced only in values read from the settings file; a system
            // property that was already set before start is not expanded.
            settings.setProperty(key, settings.getProperty(key).replace("${http.port}", "" + server.httpPort)
                    .replace("${https.port}", "" + server.httpsPort)
                    .replace("${project.dir}", projectDir.getAbsolutePath()));
            if (!key.startsWith("server.")) {
                System.setProperty(key, settings.getProperty(key));
            }
        }
        server.bindDefaultDataSource();
        server.startTomcat(new File(projectDir, "002_accesscontrol/src/main/webapp"), settings);
        return server;
    }

    private void bindDefaultDataSource() throws Exception {
        JDBCDataSource dataSource = new JDBCDataSource();
        // The data source lives in memory and starts from the schema script on each start, so
        // nothing stored survives a restart; JBoss's own DefaultDS kept its HSQLDB files in the
        // server's data folder.
        dataSource.setUrl("jdbc:hsqldb:mem:DefaultDS" + httpsPort);
        dataSource.setUser("SA");
        dataSource.setPassword("");
        Scanner schema = new Scanner(JBossServer.class.getResourceAsStream(SCHEMA), "UTF-8").useDelimiter("\\A");
        Connection connection = dataSource.getConnection();
        try {
            connection.createStatement().execute(schema.next());
        } finally {
            connection.close();
        }
        JndiContextFactory.bind("java:/DefaultDS", dataSource);
    }

    private void startTomcat(File webAppDir, Properties settings) throws Exception {
        File baseDir = new File(System.getProperty("java.io.tmpdir"), "jboss-standin-" + httpsPort);
        new File(baseDir, "webapps").mkdirs();
        tomcat.setBaseDir(baseDir.getAbsolutePath());
        tomcat.getEngine().setName("jboss.web");
        tomcat.getHost().setAppBase(new File(baseDir, "webapps").getAbsolutePath());
        tomcat.setPort(httpPort);
        tomcat.getConnector().setRedirectPort(httpsPort);
        Connector https = new Connector("HTTP/1.1");
        https.setPort(httpsPort);
        https.setScheme("https");
        https.setSecure(true);
        https.setProperty("SSLEnabled", "true");
        https.setProperty("sslProtocol", "TLS");
        https.setProperty("clientAuth", "want");
        https.setProperty("keystoreFile", System.getProperty("javax.net.ssl.keyStore"));
        https.setProperty("keystorePass", System.getProperty("javax.net.ssl.keyStorePassword"));
        https.setProperty("keystoreType", System.getProperty("javax.net.ssl.keyStoreType"));
        https.setProperty("truststoreFile", settings.getProperty("server.https.clientCertificates"));
        https.setProperty("truststorePass", System.getProperty("javax.net.ssl.trustStorePassword"));
        https.setProperty("truststoreType", System.getProperty("javax.net.ssl.trustStoreType"));
        tomcat.getService().addConnector(https);

        tomcat.getHost().getPipeline().addValve(new SecurityAssociationValve());
        tomcat.getHost().getPipeline().addValve(new SingleSignOn());
        for (String valve : HOST_VALVES) {
            valves.add(configure((Valve) Class.forName(VALVE_PACKAGE + valve).newInstance()));
            tomcat.getHost().getPipeline().addValve(valves.get(valves.size() - 1));
        }

        Context root = tomcat.addContext("", baseDir.getAbsolutePath());
        root.setLoginConfig(new LoginConfig());
        for (String path : settings.getProperty("server.contexts", "").split(",")) {
            if (!path.trim().isEmpty()) {
                tomcat.addContext(path.trim(), baseDir.getAbsolutePath()).setLoginConfig(new LoginConfig());
            }
        }
        Context securityServer = tomcat.addContext("/securityserver", baseDir.getAbsolutePath());
        securityServer.setLoginConfig(new LoginConfig());
        Tomcat.addServlet(securityServer, "serverconfig", new ServerConfigServlet());
        securityServer.addServletMapping("/serverconfig/*", "serverconfig");

        webApp = tomcat.addWebapp(CONTEXT, webAppDir.getAbsolutePath());
        valves.add(configure((Valve) Class.forName(VALVE_PACKAGE + "QuantumAuthenticator").newInstance()));
        webApp.getPipeline().addValve(valves.get(valves.size() - 1));
        webApp.setRealm(new JaasRealm());
        tomcat.start();
    }

    /** Applies the settings valve.<simple class name>.<property>=<value> through the valve's setters. */
    private static Valve configure(Valve valve) throws Exception {
        String prefix = "valve." + valve.getClass().getSimpleName() + ".";
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                String property = key.substring(prefix.length());
                String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
                for (Method method : valve.getClass().getMethods()) {
                    // Only one-argument String setters are called, so a valve property whose
                    // setter takes an int or boolean is skipped without notice; Tomcat's
                    // server.xml would convert such a value through IntrospectionUtils.
                    if (method.getName().equals(setter) && method.getParameterTypes().length == 1
                            && method.getParameterTypes()[0] == String.class) {
                        method.invoke(valve, System.getProperty(key));
                    }
                }
            }
        }
        return valve;
    }

    private static int port(Properties settings, String key) throws IOException {
        int port = Integer.parseInt(settings.getProperty(key, "0").trim());
        if (0 == port) {
            ServerSocket socket = new ServerSocket(0);
            port = socket.getLocalPort();
            socket.close();
        }
        return port;
    }

    /** @return the folder holding stubs/ (the working folder or one of its parents) */
    public static File findProjectDir() {
        for (File dir = new File("").getAbsoluteFile(); null != dir; dir = dir.getParentFile()) {
            if (new File(dir, "stubs/pki").isDirectory()) {
                return dir;
            }
        }
        throw new IllegalStateException("No stubs/pki above " + new File("").getAbsolutePath());
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public Context getWebApp() {
        return webApp;
    }

    /** @return the valve of that class (host valves and the web application's authenticator) */
    public <T> T getValve(Class<T> type) {
        for (Valve valve : valves) {
            if (type.isInstance(valve)) {
                return type.cast(valve);
            }
        }
        return null;
    }

    public org.apache.catalina.Host getHost() {
        return tomcat.getHost();
    }

    /**
     * Start with the settings file given (default stubs/jboss.properties), print the URLs and the
     * stand-in users, then serve until stopped.
     */
    public static void main(String[] args) throws Exception {
        File settings = args.length > 0 ? new File(args[0]) : new File(findProjectDir(), SETTINGS);
        JBossServer server = start(settings);
        System.out.println("JBoss AS stand-in started with the agent deployed");
        System.out.println("  HTTPS: https://localhost:" + server.httpsPort + CONTEXT + "/");
        System.out.println("  HTTP:  http://localhost:" + server.httpPort + CONTEXT + "/");
        System.out.println("  SSO login: curl -k -d password=admin123 -d login=true https://localhost:"
                + server.httpsPort + CONTEXT + "/sso/users/admin");
        System.out.println("  Security server stand-in: https://localhost:" + server.httpsPort + "/securityserver/serverconfig/");
        System.out.println("Stand-in users (name / password / roles):");
        SecurityServerData data = SecurityServerData.getInstance();
        for (String user : data.getUserNames()) {
            System.out.println("  " + user + " / " + data.getPassword(user) + " / " + data.getRoles(user));
        }
        // Embedded Tomcat sets the server's shutdown port to -1, so await opens no shutdown port
        // and only keeps the thread waiting; the shutdown command a standalone server accepts does
        // not reach it.
        server.tomcat.getServer().await();
    }
}
