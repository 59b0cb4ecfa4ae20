/*
 * Holds one lazily created, process-wide HistoryTree, and getInstance is synchronized so
 * concurrent first calls build only one.
 */
package com.zendeno.frontend.scripthistory.ui;

public class HistoryManager
{
    private static HistoryTree instance;

    public synchronized static HistoryTree getInstance()
    {
        if (instance == null) {
            instance = new HistoryTree();
        }
        return instance;
    }

    public static void addEntry(HistoryEntry entry)
    {
        getInstance().addEntry(entry);
    }

    private HistoryManager() {}
}
