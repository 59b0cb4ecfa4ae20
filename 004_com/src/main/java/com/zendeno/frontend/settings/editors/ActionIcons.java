/*
 * Loads and caches the small and large icon of each action type in two enum maps, one per size
 * suffix, so a loaded icon is reused on later calls.
 */
package com.zendeno.frontend.settings.editors;

import com.zendeno.trigger.ActionType;
import com.zendeno.frontend.FrontendUtil;

import java.util.EnumMap;

import javax.swing.Icon;

public class ActionIcons {
    private static EnumMap<ActionType, Icon> smallIcons = new EnumMap<ActionType, Icon>(ActionType.class);
    private static EnumMap<ActionType, Icon> largeIcons = new EnumMap<ActionType, Icon>(ActionType.class);

    public static Icon getSmallIcon(ActionType actionType) {
        return smallIcons.computeIfAbsent(actionType, type -> loadIcon(type, "_16"));
    }

    public static Icon getLargeIcon(ActionType actionType) {
        return largeIcons.computeIfAbsent(actionType, type -> loadIcon(type, "_24"));
    }

    private static Icon loadIcon(ActionType actionType, String suffix) {
        // The file name joins action_, the type's name, the size suffix and .png, so the large
        // icon of a type named x is action_x_24.png; a null result is not stored by
        // computeIfAbsent, so a missing image is loaded again on each call.
        return FrontendUtil.loadImage("action_" + actionType.getName() + suffix + ".png");
    }
}
