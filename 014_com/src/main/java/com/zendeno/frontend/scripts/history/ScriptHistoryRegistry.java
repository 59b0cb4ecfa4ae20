package com.zendeno.frontend.scripts.history;

/**
 * Holds the one script history of the process: the script dialog records each confirmed script
 * here, and the history browser shows and edits the same model.
 */
public class ScriptHistoryRegistry {

    private static ScriptHistoryModel model;

    /**
     * Created on first use; the model loads the stored history from the preferences when built.
     */
    public static synchronized ScriptHistoryModel getModel() {
        if (model == null) {
            model = new ScriptHistoryModel();
        }
        return model;
    }

    /**
     * Adds the entry at the top of its script's folder; the model saves it right away.
     */
    public static void record(ScriptHistoryEntry entry) {
        getModel().addEntry(entry);
    }

    private ScriptHistoryRegistry() {
    }
}
