/*
 * Lazily loads one icon per attach mode through FrontendUtil.loadImage and keeps it in a static
 * EnumMap, so later lookups for the same mode reuse the stored icon.
 */
package com.zendeno.frontend.sessionsettings;

import com.zendeno.a.option.AttachMode;
import com.zendeno.frontend.FrontendUtil;

import java.util.EnumMap;

import javax.swing.Icon;

/**
 * A cache for attach mode icons.
 */
public class IconCache {
    public static Icon getIcon(AttachMode attachMode) {
        Icon icon = (Icon) iconCache.get(attachMode);
        if (icon == null) {
            icon = FrontendUtil.loadImage(attachMode.getIcon());
            iconCache.put(attachMode, icon);
        }
        return icon;
    }

    private static EnumMap iconCache = new EnumMap(AttachMode.class);
}
