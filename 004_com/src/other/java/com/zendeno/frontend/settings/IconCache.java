/*
 * Caches icons per PackageKind in two lazily filled maps, one for each kind's normal icon name and
 * one for its alternate, so each image is loaded once per kind.
 */
package com.zendeno.frontend.settings;

import java.util.EnumMap;

import javax.swing.Icon;

import com.zendeno.backend.filter.PackageKind;
import com.zendeno.frontend.FrontendUi;

public class IconCache {
    private static EnumMap<PackageKind,Icon> icons = new EnumMap<>(PackageKind.class);
    private static EnumMap<PackageKind,Icon> altIcons = new EnumMap<>(PackageKind.class);

    public static Icon getIcon(PackageKind kind) {
        // If the load returns null, computeIfAbsent stores nothing and the next call tries again.
        return icons.computeIfAbsent(kind, k -> loadIcon(k.getIconName()));
    }

    public static Icon getAltIcon(PackageKind kind) {
        return altIcons.computeIfAbsent(kind, k -> loadIcon(k.getAltIconName()));
    }

    private static Icon loadIcon(String name) {
        return FrontendUi.loadImage(name);
    }
}
