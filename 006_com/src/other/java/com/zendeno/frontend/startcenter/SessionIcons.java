/*
 * Lazily caches one icon per session type. The first request loads the type's named image, or uses
 * the spacer icon when the type has none. Later requests reuse the cached icon.
 */
package com.zendeno.frontend.startcenter;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.a.option.SessionType;

import java.util.EnumMap;

import javax.swing.Icon;

public class SessionIcons {
	private static EnumMap iconCache = new EnumMap(SessionType.class);

	public static Icon getSessionIcon(SessionType sessionType) {
		Icon icon = (Icon) iconCache.get(sessionType);
		if (icon == null) {
			String iconName = sessionType.getIcon();
			if (iconName != null) {
				icon = FrontendUtil.loadImage(iconName);
			} else {
				icon = FrontendUtil.spacerIcon;
			}
			iconCache.put(sessionType, icon);
		}
		return icon;
	}
}
