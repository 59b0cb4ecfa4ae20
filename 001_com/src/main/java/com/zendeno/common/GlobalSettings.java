package com.zendeno.common;

/**
 * The settings shared by all sessions. A change to them, or to the settings of a session kept
 * with them, marks them modified, so that they are written out when the settings are next stored.
 */
public class GlobalSettings {

    private static final GlobalSettings instance = new GlobalSettings();

    private volatile boolean modified;

    public static GlobalSettings getInstance() {
        return instance;
    }

    public void markModified() {
        modified = true;
    }
}
