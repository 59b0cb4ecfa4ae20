package com.zendeno.core.model;

/**
 * The label of a reference: its plain name and the text shown for it, which may carry
 * {text:bold} and {text:f:(r,g,b)} style spans.
 */
public class Label {

    private final String name;
    private final String text;

    public Label(String name) {
        this(name, name);
    }

    public Label(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
