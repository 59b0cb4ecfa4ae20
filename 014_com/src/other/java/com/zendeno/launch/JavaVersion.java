/*
 * Java language levels offered as targets, each mapped to a SourceList constant; supportedVersions
 * narrows the list to what the running platform provides.
 */
package com.zendeno.launch;

import com.welneria.compiler.java.source.SourceList;
import com.welneria.framework.util.JavaFeatures;
import com.welneria.framework.util.XmlEnum;

public enum JavaVersion implements XmlEnum {

	VERSION_9("9", "9", SourceList.JAVA_9),
	VERSION_1_8("1.8", "1.8", SourceList.JAVA_1_8),
	VERSION_1_7("1.7", "1.7", SourceList.JAVA_1_7),
	VERSION_1_6("1.6", "1.6", SourceList.JAVA_1_6),
	VERSION_1_5("1.5", "1.5", SourceList.JAVA_1_5);

	/**
	 * Set once in the static block below, which runs after all constants exist.
	 */
	public static JavaVersion[] supportedVersions;

	static {
		// Java 9 is only offered when it is available
		if (JavaFeatures.isJava9Available()) {
			// values() lists 9 first and then descends, while the fallback list ascends, so the
			// order callers see depends on the platform.
			supportedVersions = values();
		} else {
			supportedVersions = new JavaVersion[] {VERSION_1_5, VERSION_1_6, VERSION_1_7, VERSION_1_8};
		}
	}

	/**
	 * Returns the first constant whose SourceList is the same instance, or null when none matches.
	 */
	public static JavaVersion fromJdkVersion(SourceList jdkVersion) {
		for (JavaVersion javaVersion : values()) {
			if (javaVersion.getJdkVersion() == jdkVersion) {
				return javaVersion;
			}
		}
		return null;
	}

	private String label;
	private String xmlValue;
	private final SourceList jdkVersion;

	JavaVersion(String label, String xmlValue, SourceList jdkVersion) {
		this.label = label;
		this.xmlValue = xmlValue;
		this.jdkVersion = jdkVersion;
	}

	public SourceList getJdkVersion() {
		return jdkVersion;
	}

	public String getXMLValue() {
		return xmlValue;
	}

	public JavaVersion[] getValues() {
		return values();
	}

	public String toString() {
		return label;
	}

	public String getName() {
		return label;
	}

	public Enum[] getXMLEnums() {
		return getValues();
	}
}
