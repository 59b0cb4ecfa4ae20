package com.zendeno.core.data;

/**
 * The text that says what a reference is, with a marked-up copy in which styled pieces are written
 * as "{text:style}", e.g. "{count:bold}".
 */
public class Description {

    private final String text;
    private final String markedText;

    /**
     * A description without styled pieces; the marked-up copy is the text itself.
     */
    public Description(String text) {
        this(text, text);
    }

    public Description(String text, String markedText) {
        this.text = text;
        this.markedText = markedText;
    }

    public String getText() {
        return text;
    }

    public String toString() {
        return text;
    }
}
