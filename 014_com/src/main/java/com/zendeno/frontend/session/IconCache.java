/*
 * Lazily loads and caches one small icon and one large icon per filter type, each from a path the
 * filter type supplies.
 */
package com.zendeno.frontend.session;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.filter.FilterType;

import java.util.EnumMap;

import javax.swing.Icon;

public class IconCache {
    private static EnumMap<FilterType, Icon> smallIcons = new EnumMap<FilterType, Icon>(FilterType.class);
    private static EnumMap<FilterType, Icon> largeIcons = new EnumMap<FilterType, Icon>(FilterType.class);

    public static Icon getSmallIcon(FilterType filterType) {
        // An icon is loaded only on the first request for its type. If loading yields null,
        // nothing is stored and the next call tries again.
        return smallIcons.computeIfAbsent(filterType, type -> loadIcon(type.getIconPath()));
    }

    public static Icon getLargeIcon(FilterType filterType) {
        return largeIcons.computeIfAbsent(filterType, type -> loadIcon(type.getTableIconPath()));
    }

    private static Icon loadIcon(String path) {
        return DialogUtil.loadIcon(path);
    }
}
