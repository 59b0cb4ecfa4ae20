/*
 * Lists the selectable target versions, each with identical label and value strings, and maps a
 * label back to its constant.
 */
package com.zendeno.launch;

import com.welneria.framework.platform.Labeled;

/*

 Title:  JavaVersion

 Description:	Identifies one of the supported target versions.
*/

public enum JavaVersion implements Labeled {

	VERSION_1_6("1.6", "1.6"),
	VERSION_1_5("1.5", "1.5"),
	VERSION_1_4("1.4", "1.4");

	/**
	 * Searches the constants linearly and returns null when no label matches, including for a null
	 * argument.
	 */
	public static JavaVersion fromLabel(String label) {
		for (JavaVersion javaVersion : values()) {
			if (javaVersion.getLabel().equals(label)) {
				return javaVersion;
			}
		}
		return null;
	}

	private String label;
	private String value;

	private JavaVersion(String label, String value) {
		this.label = label;
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}

	public JavaVersion[] getValues() {
		return values();
	}

	@Override
	public String toString() {
		return label;
	}

	public String getLabel() {
		return label;
	}
}
