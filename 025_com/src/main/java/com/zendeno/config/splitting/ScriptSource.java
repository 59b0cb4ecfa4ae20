package com.zendeno.config.splitting;

/**
 * An entry that holds the text of a script the user edits.
 */
public interface ScriptSource {

    String getScriptText();

    void setScriptText(String scriptText);
}
