/*
 * Lazily loads action icons in two sizes and keeps them in static per-size maps keyed by
 * ActionType, so each icon is loaded once per size unless the loader returns null.
 */
package com.zendeno.frontend.probes.settings;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.trigger.ActionType;

import java.util.EnumMap;

import javax.swing.Icon;

public class ActionIconCache {
    private static EnumMap<ActionType, Icon> smallIcons = new EnumMap<ActionType, Icon>(ActionType.class);
    private static EnumMap<ActionType, Icon> largeIcons = new EnumMap<ActionType, Icon>(ActionType.class);

    public static Icon getSmallIcon(ActionType key) {
        Icon icon = smallIcons.get(key);
        if (icon == null) {
            icon = loadIcon(key, "_16");
            smallIcons.put(key, icon);
        }

        return icon;
    }

    public static Icon getLargeIcon(ActionType key) {
        Icon icon = largeIcons.get(key);
        if (icon == null) {
            icon = loadIcon(key, "_24");
            largeIcons.put(key, icon);
        }

        return icon;
    }

    private static Icon loadIcon(ActionType key, String s) {
        // Builds the resource name from the type name and the size suffix; for example, a type
        // name of sleep with "_16" gives action_sleep_16.png.
        String path = "action_" + key.getName() + s + ".png";

        return GuiHelper.loadIcon(path);
    }
}
