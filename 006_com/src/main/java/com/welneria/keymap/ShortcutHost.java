package com.welneria.keymap;

import com.welneria.framework.listener.IconSize;

/**
 * Provides the settings holder and the shortcut manager.
 */
public interface ShortcutHost {

	/**
	 * The host supplies the settings and creates the ShortcutManager used by initialize.
	 */
	public void setSettings(IconSize settings);

	public IconSize getSettings();

	public ShortcutManager getShortcutManager();
}
