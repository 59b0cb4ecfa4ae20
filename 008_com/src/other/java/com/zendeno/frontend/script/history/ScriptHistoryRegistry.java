/*
 * Lazily creates one shared ScriptHistoryModel, which loads from preferences on first use.
 * addRecord forwards to that model's addEntry.
 */
package com.zendeno.frontend.script.history;

public class ScriptHistoryRegistry {

	private static ScriptHistoryModel instance;

	public static synchronized ScriptHistoryModel getInstance() {
		if (instance == null) {
			instance = new ScriptHistoryModel();
		}
		return instance;
	}

	public static void addRecord(HistoryRecord record) {
		getInstance().addEntry(record);
	}
	
	private ScriptHistoryRegistry() {
	}

}
