package com.welneria.framework.classfile;

/**
 * Tells whether the application runs under a restricted security setup, where it should only
 * open sockets on the loopback interface.
 */
public class SecurityPolicy {

	private SecurityPolicy() {
	}

	/** A security manager was requested for this JVM on its command line. */
	public static boolean isRestricted() {
		String manager = System.getProperty("java.security.manager");
		return manager != null && !manager.equals("disallow");
	}

	/** The process runs inside the macOS app sandbox, which sets this variable for its processes. */
	public static boolean isSandboxed() {
		return System.getenv("APP_SANDBOX_CONTAINER_ID") != null;
	}
}
