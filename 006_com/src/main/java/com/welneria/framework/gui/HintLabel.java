package com.welneria.framework.gui;

import javax.swing.JComponent;

/**
 * A hint below or next to the settings it explains: a help text in the hint style that follows
 * the enabled state of those settings.
 */
public class HintLabel extends HelpLabel {

    public HintLabel(String hint, JComponent... components) {
        super(hint, components);
    }

    public void applyHintStyle() {
        SwingLafUtils.useSmallFont(this);
        setForeground(SwingLafUtils.descriptionColor);
    }

    public void applyStyle() {
        applyHintStyle();
    }

    /**
     * Shows the HTML text wrapped at the given width in pixels.
     */
    public void setHtml(String html, int width) {
        setHelpText(html, width);
    }
}
