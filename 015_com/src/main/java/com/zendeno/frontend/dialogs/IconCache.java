/*
 * Loads filter-type icons on first request and keeps one icon per type in each of two caches.
 */
package com.zendeno.frontend.dialogs;

import com.zendeno.config.filter.FilterType;
import com.zendeno.frontend.DialogUtil;

import java.util.EnumMap;

import javax.swing.Icon;

public class IconCache {

    private static EnumMap<FilterType, Icon> primaryIcons = new EnumMap<>(FilterType.class);
    private static EnumMap<FilterType, Icon> secondaryIcons = new EnumMap<>(FilterType.class);

    public static Icon getPrimaryIcon(FilterType filterType) {
        // computeIfAbsent stores nothing when the loader returns null, so a missing icon is looked
        // up again on the next call.
        return primaryIcons.computeIfAbsent(filterType, type -> loadIcon(type.getIcon()));
    }

    public static Icon getSecondaryIcon(FilterType filterType) {
        return secondaryIcons.computeIfAbsent(filterType, type -> loadIcon(type.getTableIcon()));
    }

    private static Icon loadIcon(String iconName) {
        return DialogUtil.getIcon(iconName);
    }
}
