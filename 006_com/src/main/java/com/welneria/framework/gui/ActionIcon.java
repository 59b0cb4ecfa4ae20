package com.welneria.framework.gui;

import java.awt.Color;

import javax.swing.Action;

/**
 * The two sizes of one SVG icon used by an action: the small one for menus and the medium one
 * for toolbar buttons.
 */
public class ActionIcon {
    private final ThemedSvgIcon smallIcon;
    private final ThemedSvgIcon largeIcon;

    public ActionIcon(ThemedSvgIcon smallIcon, ThemedSvgIcon largeIcon) {
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
    }

    /**
     * The small icon, for menus and cells.
     */
    public ThemedSvgIcon asThemedIcon() {
        return smallIcon;
    }

    /**
     * The small icon, for menus and cells.
     */
    public ThemedSvgIcon getIcon() {
        return smallIcon;
    }

    /**
     * Both sizes with the given color in place of the replaceable default color.
     */
    public ActionIcon withColor(Color color) {
        return new ActionIcon(smallIcon.withColor(color), largeIcon.withColor(color));
    }

    /**
     * Sets the small icon (menus) and the large icon (toolbar buttons) on the action.
     */
    public void applyTo(Action action) {
        action.putValue(Action.SMALL_ICON, smallIcon);
        action.putValue(Action.LARGE_ICON_KEY, largeIcon);
    }
}
