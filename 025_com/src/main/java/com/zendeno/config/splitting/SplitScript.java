package com.zendeno.config.splitting;

/**
 * One splitting script of a probe: its text and whether it is applied.
 */
public class SplitScript implements ScriptSource {
    private String scriptText = "";
    private boolean enabled = true;

    @Override
    public String getScriptText() {
        return scriptText;
    }

    @Override
    public void setScriptText(String scriptText) {
        this.scriptText = scriptText;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The script text on one line, for lists and tables: line breaks and the indentation around
     * them become single spaces.
     */
    public String getDisplayText() {
        return scriptText.trim().replaceAll("\\s*[\\r\\n]+\\s*", " ");
    }

    /**
     * An independent copy, so edits to it do not change this script until they are written back.
     */
    public SplitScript copy() {
        SplitScript copy = new SplitScript();
        copy.scriptText = scriptText;
        copy.enabled = enabled;
        return copy;
    }
}
