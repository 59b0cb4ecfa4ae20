package com.welneria.codeeditor.config;

import com.welneria.framework.settings.Settings;

/**
 * The object that is capable of managing {@link Settings} objects.
 */
public interface EditorSettingsSource {
    public void setSettings(Settings settings);

    public Settings getSettings();

    /**
     * Returns the KeymapManager even though the method is named getSettingsPanel.
     */
    public KeymapManager getSettingsPanel();
}
