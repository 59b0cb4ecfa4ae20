/*
 * Supplies a normal and an alternate icon for each action type, each built on first request and
 * cached in its own map. Both variants are tinted with the type's color when it has one; otherwise
 * the themed icon is used as loaded.
 */
package com.zendeno.frontend.trigger.action;

import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.trigger.ActionType;
import com.zendeno.frontend.Dialogs;

import java.awt.Color;
import java.util.EnumMap;

import javax.swing.Icon;

public class ActionIcons {
    private static EnumMap<ActionType, Icon> normalIcons = new EnumMap<ActionType, Icon>(ActionType.class);
    private static EnumMap<ActionType, Icon> alternateIcons = new EnumMap<ActionType, Icon>(ActionType.class);

    public static Icon getIcon(ActionType type) {
        // The lambda runs only when the type has no cached icon, so each type's icon is created
        // once and then reused.
        return normalIcons.computeIfAbsent(type, t -> createIcon(Dialogs.getIcon(t.getIconFile()), t));
    }

    public static Icon getAlternateIcon(ActionType type) {
        return alternateIcons.computeIfAbsent(type, t -> createIcon(Dialogs.getAlternateIcon(t.getIconFile()), t));
    }

    private static Icon createIcon(ThemedSvgIcon icon, ActionType type) {
        Color alternateColor = type.getColor();
        return alternateColor != null ? icon.withColor(alternateColor) : icon;
    }
}
