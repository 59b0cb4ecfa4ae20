package com.welneria.codeeditor.config;

/**
 * Shows a Java major version the way JDKs name themselves: 8 and older as "1.8", later ones as
 * "17".
 */
public class VersionFormatter {

	private VersionFormatter() {
	}

	public static String format(int majorVersion) {
		return majorVersion < 9 ? "1." + majorVersion : String.valueOf(majorVersion);
	}
}
