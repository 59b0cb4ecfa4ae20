/*
 * Callbacks that ViewSettings calls when a settings path is changed or restored.
 */
package com.zendeno.settings;

public interface ViewSettingsListener {

	void onChanged(SettingsChangeEvent e);

	void onRestored(SettingsChangeEvent e);
}
