/*
 * Loads Swing icons for each FilterMode and caches them in two maps: a primary icon from the
 * mode's getIcon name and a secondary one from its getPackageIcon name.
 */
package com.zendeno.frontend.settings;

import com.zendeno.filter.FilterMode;
import com.zendeno.frontend.GuiHelper;

import java.util.EnumMap;

import javax.swing.Icon;

public class StartupIcons {

    
    private static EnumMap<FilterMode,Icon> primaryIcons   = new EnumMap<FilterMode,Icon>(FilterMode.class);
    private static EnumMap<FilterMode,Icon> secondaryIcons = new EnumMap<FilterMode,Icon>(FilterMode.class);

    
    public static Icon primaryIcon(FilterMode mode) {
        Icon icon = primaryIcons.get(mode);
        // An icon is loaded on the first request for a mode and reused afterwards; a null load
        // result is stored as null, so it is retried on the next call.
        if (icon == null) {
            icon = loadIcon(mode.getIcon());
            primaryIcons.put(mode, icon);
        }
        return icon;
    }

    
    public static Icon secondaryIcon(FilterMode mode) {
        Icon icon = secondaryIcons.get(mode);
        if (icon == null) {
            icon = loadIcon(mode.getPackageIcon());
            secondaryIcons.put(mode, icon);
        }
        return icon;
    }

    
    private static Icon loadIcon(String name) {
        return GuiHelper.loadIcon(name);
    }
}
