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

	/**
	 * The icon of a launch mode; launch mode icons are not cached.
	 */
	public static Icon iconFor(com.zendeno.config.session.LaunchMode launchMode) {
		return DialogUtil.loadIcon(launchMode.getIconPath());
	}

	public static Icon iconFor(SessionType sessionType) {
		return iconCache.computeIfAbsent(sessionType, key -> DialogUtil.loadIcon(key.getIconPath()));
	}
}
