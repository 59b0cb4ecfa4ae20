package com.zendeno.core.definitions;

/**
 * A named definition of a session that probe entries can refer to by its name.
 */
public class Definition {

    private final String name;
    private final String text;

    public Definition(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return name;
    }
}
