/*
 * Hands out one icon per session type, loading it through GuiHelper on the first request and
 * keeping it in a static enum map for every later call.
 */
package com.zendeno.frontend.sessionpanels;

import java.util.EnumMap;

import javax.swing.Icon;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.launch.SessionType;

public class IconCache {
    private static EnumMap<SessionType, Icon> icons = new EnumMap<SessionType, Icon>(SessionType.class);

    public static Icon getIcon(SessionType type) {
        Icon icon = icons.get(type);

        if (icon == null) {
            icon = GuiHelper.loadIcon(type.getIcon());
            icons.put(type, icon);
        }

        return icon;
    }
}
