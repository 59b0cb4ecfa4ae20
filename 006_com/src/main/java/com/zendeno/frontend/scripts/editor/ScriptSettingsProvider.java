package com.zendeno.frontend.scripts.editor;

import com.welneria.framework.listener.IconSize;
import com.welneria.keymap.ShortcutHost;
import com.welneria.keymap.ShortcutManager;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.JavaEditorSettings;

/**
 * Single shared ShortcutHost for the script editor, created lazily on first getInstance. Icon size
 * lives in the startup editor settings and is saved to the default config as soon as it changes.
 * Each getShortcutManager call returns a new ScriptEditorKeyMap.
 */
public class ScriptSettingsProvider implements ShortcutHost {
    private static ScriptSettingsProvider instance;

    public static ScriptSettingsProvider getInstance() {
        if (instance == null) {
            instance = new ScriptSettingsProvider();
        }
        return instance;
    }

    private ScriptSettingsProvider() {
    }

    @Override
    public void setSettings(IconSize settings) {
        getEditorSettings().setEditorIconMode(settings);
        ConfigStore.getInstance().saveDefault();
    }

    @Override
    public IconSize getSettings() {
        return getEditorSettings().getEditorIconMode();
    }

    @Override
    public ShortcutManager getShortcutManager() {
        return new ScriptEditorKeyMap();
    }

    private JavaEditorSettings getEditorSettings() {
        return ConfigStore.getInstance().getOptionsStore().getStartupSettings();
    }
}
