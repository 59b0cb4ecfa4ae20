package com.welneria.framework.gui.navtree;

import javax.swing.SwingConstants;

/**
 * Layout of the rows of a ViewSelector: HORIZONTAL puts the icon beside the title (a narrow
 * selector at the side of the window), VERTICAL puts the title below a centered icon.
 */
public enum Orientation {
    HORIZONTAL(SwingConstants.CENTER, SwingConstants.TRAILING, SwingConstants.LEADING, 8),
    VERTICAL(SwingConstants.BOTTOM, SwingConstants.CENTER, SwingConstants.CENTER, 4);

    private final int verticalTextPosition;
    private final int horizontalTextPosition;
    private final int horizontalAlignment;
    private final int iconTextGap;

    Orientation(int verticalTextPosition, int horizontalTextPosition, int horizontalAlignment, int iconTextGap) {
        this.verticalTextPosition = verticalTextPosition;
        this.horizontalTextPosition = horizontalTextPosition;
        this.horizontalAlignment = horizontalAlignment;
        this.iconTextGap = iconTextGap;
    }

    public int getVerticalTextPosition() {
        return verticalTextPosition;
    }

    public int getHorizontalTextPosition() {
        return horizontalTextPosition;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * Gap between icon and title of the top-level rows.
     */
    public int getIconTextGap() {
        return iconTextGap;
    }
}
