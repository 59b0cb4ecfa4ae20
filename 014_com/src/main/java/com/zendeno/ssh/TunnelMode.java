/*
 * Lists the two tunnel layouts, a single direct SSH hop or a chain of hops. Each constant takes
 * its XML key first and its display name second, the reverse of the other enums here.
 */
package com.zendeno.ssh;

import com.welneria.framework.util.XmlEnum;

public enum TunnelMode implements XmlEnum {
	DIRECT("direct", "Direct SSH connection"),
	MULTI_HOP("multi", "Arbitrary multi-hop SSH tunnel"),
	;

	private String xmlValue;
	private String displayName;

	TunnelMode(String xmlValue, String displayName) {
		this.xmlValue = xmlValue;
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		return displayName;
	}

	@Override
	public String getXMLValue() {
		return xmlValue;
	}

	public TunnelMode[] getValues() {
		return TunnelMode.values();
	}

	@Override
	public Enum[] getXMLEnums() {
		return getValues();
	}
}
