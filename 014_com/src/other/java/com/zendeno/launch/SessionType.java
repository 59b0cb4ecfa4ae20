/*
 * Session kinds, each with an XML value, a label, a 16 pixel icon and the LaunchMode it belongs
 * to; forLaunchMode builds the choices for one launch mode. UNKNOWN has an empty XML value and no
 * icon or launch mode.
 */
package com.zendeno.launch;

import com.welneria.framework.util.XmlEnum;
import com.install4j.api.Util;

import java.util.ArrayList;
import java.util.List;

public enum SessionType implements XmlEnum {

	UNKNOWN("", "unknown", null, null),
	LOCAL_ATTACH("6", "Select from all local JVMs", "session_local_attach_16.png", LaunchMode.ATTACH),
	REMOTE_ATTACH("2", "Attach to remote JVM", "session_remote_attach_16.png", LaunchMode.ATTACH),
	APPLICATION("1", "Application", "session_application_16.png", LaunchMode.LAUNCH),
	WEBSTART("5", "Web Start", "session_webstart_16.png", LaunchMode.LAUNCH);

	/**
	 * Web Start is left out on macOS unless the zendeno.test system property is true.
	 */
	public static SessionType[] forLaunchMode(LaunchMode launchMode) {
		// Keeps declaration order. Example: LAUNCH gives APPLICATION then WEBSTART, or APPLICATION
		// alone on macOS without the test property.
		List list = new ArrayList();
		for (SessionType sessionType : values()) {
			// UNKNOWN matches only a null launchMode, since its own is null.
			if (sessionType.getLaunchMode() == launchMode &&
					(!Util.isMacOS() || sessionType != WEBSTART || Boolean.getBoolean("zendeno.test"))) {
				list.add(sessionType);
			}
		}
		return (SessionType[]) list.toArray(new SessionType[list.size()]);
	}

	private String xmlValue;
	private String label;
	private String iconPath;
	private LaunchMode launchMode;

	SessionType(String xmlValue, String label, String iconPath, LaunchMode launchMode) {
		this.xmlValue = xmlValue;
		this.label = label;
		this.iconPath = iconPath;
		this.launchMode = launchMode;
	}

	public LaunchMode getLaunchMode() {
		return launchMode;
	}

	public String getIconPath() {
		return iconPath;
	}

	public String getXMLValue() {
		return xmlValue;
	}

	public SessionType[] getValues() {
		return values();
	}

	public String toString() {
		return label;
	}

	public Enum[] getXMLEnums() {
		return getValues();
	}
}
