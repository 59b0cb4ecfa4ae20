package com.zendeno.frontend.launch;

import java.util.EnumMap;

import javax.swing.Icon;

import com.zendeno.config.session.SessionType;
import com.zendeno.frontend.DialogUtil;

/**
 * Icons are loaded once per type and kept for the lifetime of the process.
 */
public class IconCache {
	/**
	 * EnumMap is not synchronized, so calls are expected on one thread such as the event dispatch
	 * thread.
	 */
	private static EnumMap<SessionType, Icon> iconCache = new EnumMap<>(SessionType.class);

	public static Icon iconFor(SessionType sessionType) {
		return iconCache.computeIfAbsent(sessionType, key -> DialogUtil.loadIcon(key.getIconPath()));
	}
}
