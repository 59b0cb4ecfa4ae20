// Stand-in for the IDE's source language, which only the IntelliJ IDEA host supplies.
package com.intellij.lang;

public class Language {
    private final String id;

    protected Language(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
