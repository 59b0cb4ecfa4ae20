/*
 * Serves the script editor's settings from the startup options held in the profiler configuration,
 * through a single lazily created instance. Writing settings stores them and then calls saveAsync
 * on the configuration. Each request for a settings panel returns a new ShowHistoryKeymap.
 */
package com.zendeno.frontend.script.dialog;

import com.welneria.codeeditor.config.EditorSettingsSource;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.framework.settings.Settings;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.JreList;

public class ScriptEditorSupport implements EditorSettingsSource {
    private static ScriptEditorSupport instance;

    public static ScriptEditorSupport getInstance() {
        if (instance == null)
            instance = new ScriptEditorSupport();
        return instance;
    }

    private ScriptEditorSupport() {
    }

    @Override
    public void setSettings(Settings editorSettings) {
        getScriptSettings().setSettings(editorSettings);
        ProfilerConfig.getInstance().saveAsync();
    }

    @Override
    public Settings getSettings() {
        return getScriptSettings().getSettings();
    }

    private JreList getScriptSettings() {
        // The startup options are looked up on every call rather than cached, so getSettings and
        // setSettings always use the store that the profiler configuration currently holds.
        return ProfilerConfig.getInstance().getSettingsStore().getStartupOptions();
    }

    @Override
    public KeymapManager getSettingsPanel() {
        // A new keymap manager is created on each call, so callers never share one instance.
        return new ShowHistoryKeymap();
    }
}
