package com.zendeno.core.heap2;

/**
 * The name of a reference or heap element as it is shown: the plain text, and the styled text
 * with markup such as "{name:bold}" for the label renderers. Without styled text the plain text
 * is used for both.
 */
public class ElementName {

    private final String text;
    private final String styledText;

    public ElementName(String text) {
        this(text, text);
    }

    public ElementName(String text, String styledText) {
        this.text = text;
        this.styledText = styledText;
    }

    public String getText() {
        return text;
    }

    public String getStyledText() {
        return styledText;
    }

    @Override
    public String toString() {
        return text;
    }
}
