/*
 * Two connection kinds, SSH tunnel or direct network, with XML values "ssh" and "direct" for
 * stored settings and labels returned by toString.
 */
package com.zendeno.launch;

import com.welneria.framework.util.XmlEnum;

public enum TunnelType implements XmlEnum {

	SSH("ssh", "SSH tunnel"),
	DIRECT("direct", "Direct network connection to");

	private String xmlValue;
	private String label;

	TunnelType(String xmlValue, String label) {
		this.xmlValue = xmlValue;
		this.label = label;
	}

	public String getXMLValue() {
		return xmlValue;
	}

	public TunnelType[] getValues() {
		return values();
	}

	public String toString() {
		return label;
	}

	public Enum[] getXMLEnums() {
		return getValues();
	}
}
