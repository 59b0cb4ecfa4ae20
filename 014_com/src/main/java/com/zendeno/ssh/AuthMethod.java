/*
 * Lists the ways an SSH host entry can authenticate; each constant pairs the label returned by
 * toString with the short key written to XML.
 */
package com.zendeno.ssh;

import com.welneria.framework.util.XmlEnum;

public enum AuthMethod implements XmlEnum {
	PASSWORD("Password", "password"),
	PRIVATE_KEY("Private Key", "key"),
	;

	private String displayName;
	private String xmlKey;

	AuthMethod(String displayName, String xmlKey) {
		this.displayName = displayName;
		this.xmlKey = xmlKey;
	}

	@Override
	public String getXMLValue() {
		return xmlKey;
	}

	public AuthMethod[] getValues() {
		return AuthMethod.values();
	}

	@Override
	public String toString() {
		return displayName;
	}

	@Override
	public Enum[] getXMLEnums() {
		return getValues();
	}
}
