package com.welneria.keymap;

import com.welneria.framework.platform.SettingsHolder;

/**
 * Provides the settings holder and the shortcut manager.
 */
public interface ShortcutHost {

	/**
	 * The host supplies the settings and creates the ShortcutManager used by initialize.
	 */
	public void setSettings(SettingsHolder settings);

	public SettingsHolder getSettings();

	public ShortcutManager getShortcutManager();
}
