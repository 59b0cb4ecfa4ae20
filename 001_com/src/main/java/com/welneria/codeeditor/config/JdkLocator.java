package com.welneria.codeeditor.config;

import java.io.File;

/**
 * Finds the Javadoc of a JDK of a given major version when no JDK is configured for the editor:
 * the documentation installed with the running JDK if it has that version, else the online
 * Javadoc of that version.
 */
public class JdkLocator {

	private JdkLocator() {
	}

	public static String locate(int majorVersion) {
		if (Runtime.version().feature() == majorVersion) {
			File docs = new File(System.getProperty("java.home"), "docs");
			if (docs.isDirectory())
				return docs.getPath();
		}
		return JavadocUrls.javadocBaseUrl(majorVersion);
	}
}
