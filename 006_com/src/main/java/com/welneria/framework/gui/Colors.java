package com.welneria.framework.gui;

import java.awt.Color;

/**
 * Colors shared by tables and trees.
 */
public class Colors {
    /**
     * A slightly tinted background that sets nested rows apart from their parent rows.
     */
    public static final Color LIGHT_BACKGROUND = new Color(245, 245, 250);

    private Colors() {
    }
}
