package com.zendeno.settings.script;

/**
 * The text of a script that a script panel shows and edits. Script entries with more settings
 * extend it.
 */
public class ScriptDescriptor {
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
