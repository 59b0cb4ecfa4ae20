package com.zendeno.frontend.script.history;

/**
 * Simple class to hold a singleton instance of {@link ScriptHistoryModel}
 */
public class HistoryHolder {

    private static ScriptHistoryModel instance;

    private HistoryHolder() {
    }

    /**
     * Synchronized so only one model is ever created. The model loads the stored history in its
     * constructor.
     */
    public static synchronized ScriptHistoryModel getInstance() {
        if (instance == null)
            instance = new ScriptHistoryModel();

        return instance;
    }

    public static void addEntry(HistoryEntry entry) {
        getInstance().addEntry(entry);
    }
}
