package com.welneria.framework.gui;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * A read-only text that looks like a label and wraps its words at the width of its container.
 */
public class MessageLabel extends com.app.ui.MessageLabel {

    public MessageLabel() {
    }

    public MessageLabel(String text) {
        super(text);
    }

    /**
     * Shows the text as a hint: in a smaller font and the color of descriptions.
     */
    public void applyHintStyle() {
        SwingLafUtils.useSmallFont(this);
        setForeground(SwingLafUtils.descriptionColor);
    }

    /**
     * Makes the label take the width it is given and nothing more, so it wraps inside its panel.
     */
    public void setup() {
        setLineWrap(true);
        setWrapStyleWord(true);
        setColumns(1);
    }

    public JComponent getComponent() {
        return this;
    }

    public JComponent build() {
        return this;
    }

    /**
     * Wraps the text at word boundaries.
     */
    public MessageLabel wrapText() {
        setLineWrap(true);
        setWrapStyleWord(true);
        return this;
    }

    public MessageLabel withFontStyle(int style) {
        setFont(getFont().deriveFont(style));
        return this;
    }

    /**
     * An empty border of the given width around the text.
     */
    public MessageLabel withPadding(int padding) {
        setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
        return this;
    }
}
