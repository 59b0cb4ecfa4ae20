/*
 * Maps a Java version string to one of four supported versions, declared newest first, and
 * compares versions by that declaration order.
 */
package com.welneria.codeeditor.config;

public enum JavaVersion {
	JAVA_21("21"),
	JAVA_17("17"),
	JAVA_11("11"),
	JAVA_1_8("1.8");

	private static final JavaVersion DEFAULT = JAVA_1_8;

	/**
	 * Examples: "1.8.0_312" keeps "1.8" and gives JAVA_1_8; "17.0.2" gives JAVA_17; "22" is
	 * unknown and gives the first constant, JAVA_21; null, empty or "1.7" give JAVA_1_8.
	 */
	public static JavaVersion parse(String version) {
		if (version == null || version.isEmpty()) {
			return DEFAULT;
		}
		if (version.startsWith("1.") && version.length() >= 3) {
			return findByValue(version.substring(0, 3), DEFAULT);
		}
		int pos = version.indexOf(".");
		String major = pos > -1 ? version.substring(0, pos) : version;
		return findByValue(major, values()[0]);
	}

	private static JavaVersion findByValue(String value, JavaVersion defaultValue) {
		for (JavaVersion javaVersion : values()) {
			if (javaVersion.getValue().equals(value)) {
				return javaVersion;
			}
		}
		return defaultValue;
	}

	private final String value;

	JavaVersion(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * A lower ordinal means a newer version here, so JAVA_21.isAtMost(JAVA_17) is true.
	 */
	public boolean isAtMost(JavaVersion version) {
		return ordinal() <= version.ordinal();
	}

	public boolean isBefore(JavaVersion version) {
		return ordinal() < version.ordinal();
	}
}
