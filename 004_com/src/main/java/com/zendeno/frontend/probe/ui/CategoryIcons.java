package com.zendeno.frontend.probe.ui;

import com.zendeno.backend.ProbeCategory;
import com.zendeno.frontend.FrontendUi;

import java.util.EnumMap;

import javax.swing.Icon;

/**
 * Caches category icons per category and size: 16 for small, 32 for large. There is no fallback
 * image.
 */
public class CategoryIcons {
    private static EnumMap<ProbeCategory, Icon> smallIcons = new EnumMap<>(ProbeCategory.class);
    private static EnumMap<ProbeCategory, Icon> largeIcons = new EnumMap<>(ProbeCategory.class);

    public static Icon getSmallIcon(ProbeCategory category) {
        // computeIfAbsent does not store a null result, so a missing image is looked up again on
        // every call.
        return smallIcons.computeIfAbsent(category, (c) -> loadCategoryIcon(c, "_16"));
    }

    public static Icon getLargeIcon(ProbeCategory category) {
        return largeIcons.computeIfAbsent(category, (c) -> loadCategoryIcon(c, "_32"));
    }

    private static Icon loadCategoryIcon(ProbeCategory category, String size) {
        return FrontendUi.loadImage("category_" + category.getFileKey() + size + ".png");
    }
}
