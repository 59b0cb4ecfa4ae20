/*
 * Builds the API docs base URL for a Java major version; from 11 on, a different path layout is
 * used.
 */
package com.welneria.codeeditor.config;

public class JavadocUrls {
	public static String javadocBaseUrl(int majorVersion) {
		if (majorVersion > 10)
			return "https://docs.oracle.com/en/java/javase/" + majorVersion + "/docs/api/";
		return "https://docs.oracle.com/javase/" + majorVersion + "/docs/api/";
	}
}
