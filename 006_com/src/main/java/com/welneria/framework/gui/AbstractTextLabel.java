package com.welneria.framework.gui;

import java.awt.Font;

/**
 * A {@link WrappingTextLabel} whose font is chosen by the subclass through {@link #labelFont()};
 * the font is applied again on every look and feel change.
 */
public abstract class AbstractTextLabel extends WrappingTextLabel {

    public AbstractTextLabel(String text) {
        super(text);
    }

    protected abstract Font labelFont();

    @Override
    public void updateUI() {
        super.updateUI();
        setFont(labelFont());
    }
}
