/*
 * Copies the proxy host and port chosen for a URL into the JVM-wide proxyHost and proxyPort system
 * properties, or removes them.
 */
package com.welneria.framework.io;

import com.install4j.runtime.installer.helper.versionspecific.ProxyHostInfo;
import com.install4j.runtime.installer.helper.versionspecific.VersionSpecificHelper;

import java.net.URL;

public class ProxyUtil {

	private ProxyUtil() {}

	public static void applyProxy(URL url) {
		// Any failure in the lookup is swallowed, so the caller continues without a proxy setting.
		try {
			ProxyHostInfo phi = VersionSpecificHelper.getProxyHostInfo(url);
			if (phi != null) {
				System.setProperty("proxyHost", phi.getHost());
				System.setProperty("proxyPort", String.valueOf(phi.getPort()));
			}
		} catch (Throwable t) {

		}
	}

	public static void clearProxy() {
		System.clearProperty("proxyHost");
		System.clearProperty("proxyPort");
	}

}
