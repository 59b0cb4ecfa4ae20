/*
 * Enumerates session kinds, each with a value string, a display label, an icon name and the
 * SessionType it belongs to, and filters them by type for selection lists. UNKNOWN has an empty
 * value and no icon or type.
 */
package com.zendeno.launch;

import com.install4j.api.Util;

import java.util.ArrayList;
import java.util.List;

import com.welneria.framework.platform.Labeled;

public enum SessionKind implements Labeled {

	UNKNOWN("", "unknown", null, null),
	LOCAL_ATTACH ("6", "Select from all local JVMs",        "session_local_attach_16.png",  SessionType.ATTACH),
	REMOTE_ATTACH("2", "Attach to profiled JVM (local or remote)",   "session_remote_attach_16.png", SessionType.ATTACH),
	APPLICATION  ("1", "Application",                       "session_application_16.png",   SessionType.LAUNCH),
	APPLET       ("3", "Applet",                 			"session_applet_16.png",        SessionType.LAUNCH),
	WEBSTART     ("5", "Web Start",                         "session_webstart_16.png",      SessionType.LAUNCH);

	/**
	 * Keeps declaration order. For LAUNCH this gives APPLICATION, APPLET and WEBSTART, or only the
	 * first two on macOS. A null type yields only UNKNOWN.
	 */
	public static SessionKind[] forType(SessionType type) {
		List<SessionKind> result = new ArrayList<SessionKind>();
		for (SessionKind sessionKind : values()) {
			if(sessionKind.getType() == type) {
				// Web Start is not offered on macOS
				if (!Util.isMacOS() || sessionKind != WEBSTART) {
					result.add(sessionKind);
				}
			}
		}
		return result.toArray(new SessionKind[result.size()]);
	}

	private String value;
	private String label;
	private String icon;
	private SessionType type;
	
	private SessionKind(String value, String label, String icon, SessionType type) {
		this.value = value;
		this.label = label;
		this.icon = icon;
		this.type = type;
	}
	
	/**
	 * Null only for UNKNOWN.
	 */
	public SessionType getType() {
		return type;
	}

    public String getIcon() {
        return icon;
    }
    
    @Override
    public String getValue() {
		return value;
	}
	
	public SessionKind[] getValues() {
		return values();
	}

    @Override
    public String toString() {
        return label;
    }
}
