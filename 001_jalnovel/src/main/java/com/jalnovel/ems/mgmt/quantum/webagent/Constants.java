package com.jalnovel.ems.mgmt.quantum.webagent;

public final class Constants {

	private Constants() {
		// Prevent instantiation
	}

	/**
	 * Callers match these keys by exact string value, so changing a value breaks any reader that
	 * still uses the old text.
	 */
	public static final String SSO_ID_SESSION_ATTRIBUTE = "QUANTUM_SSO_ID";

	public static final String QUANTUM_SSO_CONTEXT = "Quantum-SSO-Context";

	/**
	 * The session attribute that specifies that the session must
	 * automatically log out.
	 */
	public static final String AUTO_LOGOUT_SESSION_ATTRIBUTE = "QUANTUM_AUTO_LOGOUT";

	public static final String SESSION_TIMEOUT_URL = "sessionTimeoutUrl";

	public static final String SESSION_TERMINATION_URL = "sessionTerminationUrl";

	/**
	 * JMX ObjectName text in domain:key=value form, which must match the name the MBean was
	 * registered under.
	 */
	public static final String JMX_NAME_SECURE_OBJECT_REGISTRY = "quantum:service=secureObjectRegistry";

	public static final String SECURE_OBJECT_ID = "SECURE_OBJECT_ID";

	public static final String GROUP_ID = "GROUP_ID";
	
    public static final String ELEMENT_TYPE = "elementType";

	/**
	 * Marker used with instance names to make an instance ID.
	 */
	public static final String INSTANCE_SIGNATURE = "_INSTANCE_";

	public static final String PERMISSION_PREFIX = "PERM_";

	/**
	 * With Class.getResourceAsStream, the leading slash makes the path absolute from the classpath
	 * root.
	 */
	public static final String PROVIDER_FACTORY_CONFIG = "/providerFactory.properties";

	/**
	 * The JMX domain name used in JBoss.
	 */
	public static final String JBOSS_JMX_DOMAIN = "DefaultDomain";
}
