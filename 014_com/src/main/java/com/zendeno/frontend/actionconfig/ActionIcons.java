/*
 * Loads action icons by type and size on first request and keeps them for later calls. There is
 * one map per size, and every file name is built from the type name and a size suffix.
 */
package com.zendeno.frontend.actionconfig;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.trigger.ActionType;

import java.util.EnumMap;

import javax.swing.Icon;

/**
 * Helper class for loading action icons on demand.
 */
public class ActionIcons {
    private static EnumMap<ActionType, Icon> smallIcons = new EnumMap<>(ActionType.class);
    private static EnumMap<ActionType, Icon> largeIcons = new EnumMap<>(ActionType.class);
    
    public static Icon getIcon16(ActionType type) {
        // computeIfAbsent stores a loaded icon once; if loadIcon returns null nothing is stored,
        // and loading is tried again on the next request.
        return smallIcons.computeIfAbsent(type, t -> loadIcon(t, "_16"));
    }
    
    public static Icon getIcon24(ActionType type) {
        return largeIcons.computeIfAbsent(type, t -> loadIcon(t, "_24"));
    }

    private static Icon loadIcon(ActionType type, String size) {
        // A type whose getName returns n gives "action_n_16.png" or "action_n_24.png".
        return DialogUtil.loadIcon("action_" + type.getName() + size + ".png");
    }
}
