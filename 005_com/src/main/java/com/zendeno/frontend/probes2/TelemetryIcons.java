/*
 * Lazily loads and caches small and large icons for each probe category. The file name is built
 * from the category's alt key and a size suffix.
 */
package com.zendeno.frontend.probes2;

import com.zendeno.settings.ProbeCategory;

import java.util.EnumMap;

import javax.swing.Icon;

public class TelemetryIcons {
	private static EnumMap<ProbeCategory, Icon> smallIcons = new EnumMap<>(ProbeCategory.class);
	private static EnumMap<ProbeCategory, Icon> largeIcons = new EnumMap<>(ProbeCategory.class);

	public static Icon getSmallIcon(ProbeCategory category) {
		return smallIcons.computeIfAbsent(category, k -> loadIcon(k, "_16"));
	}

	public static Icon getLargeIcon(ProbeCategory category) {
		return largeIcons.computeIfAbsent(category, k -> loadIcon(k, "_32"));
	}

	/**
	 * For example, the small size loads "category_" plus the alt key plus "_16.png". If the loader
	 * returns null, computeIfAbsent stores nothing, so the next call tries again.
	 */
	private static Icon loadIcon(ProbeCategory category, String size) {
		return com.zendeno.frontend.DialogUtil.loadIcon("category_" + category.getAltKey() + size + ".png");
	}
}
