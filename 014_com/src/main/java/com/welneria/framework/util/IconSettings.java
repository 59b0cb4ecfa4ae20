package com.welneria.framework.util;

import com.welneria.framework.listener.IconSize;
import com.welneria.framework.settings.Settings;

/**
 * The settings of a tool bar's icons: the size its buttons show.
 */
public class IconSettings implements Settings {
    private final IconSize iconSize;

    public IconSettings(IconSize iconSize) {
        this.iconSize = iconSize;
    }

    public IconSize getIconSize() {
        return iconSize;
    }
}
