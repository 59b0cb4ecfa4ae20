package com.welneria.framework.gui;

import javax.swing.JComponent;

/**
 * An information text in a dialog or settings panel, wrapped at the width of a help text.
 */
public class InfoLabel extends HelpLabel {

    public InfoLabel(String text, JComponent... components) {
        super(text, components);
        setForeground(javax.swing.UIManager.getColor("Label.foreground"));
    }

    /**
     * Shows the text in the style of a hint.
     */
    public void applyStyle() {
        setForeground(SwingLafUtils.descriptionColor);
    }
}
