/*
 * Loads the primary and secondary icons of each filter type on first request and keeps them in
 * static per-type maps shared by all callers.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.a.filter.FilterType;

import java.util.EnumMap;

import javax.swing.Icon;

public class IconCache {
    private static EnumMap primaryIcons = new EnumMap(FilterType.class);
    private static EnumMap secondaryIcons = new EnumMap(FilterType.class);

    public static Icon getPrimaryIcon(FilterType type) {
        Icon icon = (Icon) primaryIcons.get(type);
        // A null result from the loader is not stored, so a missing icon is looked up again on the
        // next call.
        if (icon == null) {
			icon = loadIcon(type.getFilterIcon());
            primaryIcons.put(type, icon);
        }
        return icon;
    }

    public static Icon getSecondaryIcon(FilterType type) {
        Icon icon = (Icon) secondaryIcons.get(type);
        if (icon == null) {
			icon = loadIcon(type.getPackageIcon());
            secondaryIcons.put(type, icon);
        }
        return icon;
    }

	private static Icon loadIcon(String path) {
		return FrontendUtil.loadImage(path);
	}
}
