package com.welneria.framework.gui;

/**
 * A label that wraps its text at the width of its container.
 */
public class WrappingLabel extends MessageLabel {

    public WrappingLabel() {
    }

    public WrappingLabel(String text) {
        super(text);
    }
}
