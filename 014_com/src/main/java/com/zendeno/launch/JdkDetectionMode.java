/*
 * Two JDK detection choices, each with a description returned by toString and an XML value used
 * when settings are stored.
 */
package com.zendeno.launch;

import com.welneria.framework.util.XmlEnum;

public enum JdkDetectionMode implements XmlEnum {

	AUTO("Automatic detection or fallback to default JDK version", "auto"),
	MANUAL("Use target version", "manual");

	private String description;
	private String xmlValue;

	JdkDetectionMode(String description, String xmlValue) {
		this.description = description;
		this.xmlValue = xmlValue;
	}

	public String getXMLValue() {
		return xmlValue;
	}

	public JdkDetectionMode[] getValues() {
		return values();
	}

	public String toString() {
		return description;
	}

	/**
	 * Returns both constants.
	 */
	public Enum[] getXMLEnums() {
		return getValues();
	}
}
