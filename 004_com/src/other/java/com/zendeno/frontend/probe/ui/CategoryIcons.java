/*
 * Loads category icons with the suffix _16 or _32 and caches them per configuration category,
 * building each file name from the category key.
 */
package com.zendeno.frontend.probe.ui;

import com.zendeno.settings.ConfigCategory;
import com.zendeno.frontend.FrontendUtil;

import java.util.EnumMap;

import javax.swing.Icon;

public class CategoryIcons {
    private static EnumMap<ConfigCategory, Icon> smallIcons = new EnumMap<>(ConfigCategory.class);
    private static EnumMap<ConfigCategory, Icon> largeIcons = new EnumMap<>(ConfigCategory.class);

    public static Icon getSmallIcon(ConfigCategory category) {
        // Example: a category with key k loads category_k_16.png once. If loading returns null,
        // computeIfAbsent stores nothing, and the next call tries again.
        return smallIcons.computeIfAbsent(category, (c) -> loadCategoryIcon(c, "_16"));
    }

    public static Icon getLargeIcon(ConfigCategory category) {
        return largeIcons.computeIfAbsent(category, (c) -> loadCategoryIcon(c, "_32"));
    }

    private static Icon loadCategoryIcon(ConfigCategory category, String size) {
        return FrontendUtil.loadImage("category_" + category.getKey() + size + ".png");
    }
}
