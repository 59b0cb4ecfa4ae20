// Stand-in for the commercial JIDE class of this name (com.jidesoft.tooltip): the shadow a BalloonTip draws under its outline.
package com.jidesoft.tooltip;

import java.awt.Color;

/** A shadow offset down and right of the balloon outline, in a translucent colour. */
public class ShadowStyle {
    private final int offset;
    private final Color color;

    public ShadowStyle() {
        this(3, new Color(0, 0, 0, 48));
    }

    public ShadowStyle(int offset, Color color) {
        this.offset = offset;
        this.color = color;
    }

    public int getOffset() {
        return offset;
    }

    public Color getColor() {
        return color;
    }
}
