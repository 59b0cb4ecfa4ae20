/*
 * Links the editor's keymap settings to the application config. The keymap config is read from the
 * agent settings and written back to them, and each change is saved at once. createKeymap returns
 * a new ShowHistoryShortcuts each time.
 */
package com.zendeno.frontend.scripteditor;

import com.common.util.config.KeymapConfig;
import com.example.editor.keymap.EditorKeymap;
import com.example.editor.keymap.KeymapProvider;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.AgentSettings;

public class KeymapStore implements KeymapProvider {
	private static KeymapStore instance;
	
	/**
	 * Created on first call and shared afterwards.
	 */
	public static KeymapStore getInstance() {
		if(instance == null) {
			instance = new KeymapStore();
		}
		return instance;
	}

	private KeymapStore() {
	}

	@Override
	public void applyConfig(KeymapConfig config) {
		getSettings().setKeymapConfig(config);
		// Saves the whole config right away, so a keymap change persists without any other save.
		ConfigManager.getInstance().saveConfig();
	}
	
	@Override
	public KeymapConfig getConfig() {
		return getSettings().getKeymapConfig();
	}

	@Override
	public EditorKeymap createKeymap() {
		return new ShowHistoryShortcuts();
	}

	private AgentSettings getSettings() {
		return ConfigManager.getInstance().getGlobalSettings().getAgentSettings();
	}

}
