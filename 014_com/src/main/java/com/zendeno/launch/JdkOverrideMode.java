/*
 * Chooses between the default JDK and an override, with a label from toString and the XML value
 * "auto" or "override" for stored settings.
 */
package com.zendeno.launch;

import com.welneria.framework.util.XmlEnum;

public enum JdkOverrideMode implements XmlEnum {

	DEFAULT("Default JDK", "auto"),
	JDK("Override default JDK with", "override");

	private String label;
	private String xmlValue;

	JdkOverrideMode(String label, String xmlValue) {
		this.label = label;
		this.xmlValue = xmlValue;
	}

	public String getXMLValue() {
		return xmlValue;
	}

	public JdkOverrideMode[] getValues() {
		return values();
	}

	public String toString() {
		return label;
	}

	public Enum[] getXMLEnums() {
		return getValues();
	}
}
