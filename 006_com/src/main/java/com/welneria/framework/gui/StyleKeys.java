package com.welneria.framework.gui;

import java.awt.Color;

/**
 * Colours that styled labels use for their hyperlinks, the same as those of link buttons, so both
 * kinds of link look alike in light and dark themes.
 */
public class StyleKeys {

    /** A link that is not pressed or hovered. */
    public static final Color INACTIVE_HYPERLINK = LinkButton.LINK_COLOR;

    /** A link under the mouse or being pressed. */
    public static final Color ACTIVE_HYPERLINK = LinkButton.PRESSED_COLOR;

    public static final Color linkColor = INACTIVE_HYPERLINK;

    public static final Color activeLinkColor = ACTIVE_HYPERLINK;
}
