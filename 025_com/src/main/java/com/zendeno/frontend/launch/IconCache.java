package com.zendeno.frontend.launch;

import java.util.EnumMap;

import javax.swing.Icon;

import com.zendeno.config.types.IconType;
import com.zendeno.frontend.DialogUtil;

/**
 * Icons are loaded once per type and kept for the lifetime of the process.
 */
public class IconCache {
	/**
	 * EnumMap is not synchronized, so calls are expected on one thread such as the event dispatch
	 * thread.
	 */
	private static EnumMap<IconType, Icon> iconCache = new EnumMap<>(IconType.class);

	public static Icon iconFor(IconType iconType) {
		return iconCache.computeIfAbsent(iconType, key -> DialogUtil.loadIcon(key.getIconPath()));
	}
}
