package com.welneria.framework.gui;

/**
 * A label whose text wraps over several lines.
 */
public class MultiLineLabel extends MessageLabel {

    public MultiLineLabel() {
    }

    public MultiLineLabel(String text) {
        super(text);
    }
}
