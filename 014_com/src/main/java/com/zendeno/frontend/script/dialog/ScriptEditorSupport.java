package com.zendeno.frontend.script.dialog;

import com.welneria.editor.shortcuts.EditorHost;
import com.welneria.editor.shortcuts.ShortcutManager;
import com.welneria.framework.util.EditorSettings;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.JreList;

/**
 * Single shared editor host. Editor settings are stored in the profiler configuration and saved in
 * the background whenever they change. Lazy creation is not synchronized.
 */
public class ScriptEditorSupport implements EditorHost {
    private static ScriptEditorSupport instance;

    public static ScriptEditorSupport getInstance() {
        if (instance == null)
            instance = new ScriptEditorSupport();
        return instance;
    }

    private ScriptEditorSupport() {
    }

    @Override
    public void setSettings(EditorSettings editorSettings) {
        getScriptSettings().setSettings(editorSettings);
        ProfilerConfig.getInstance().saveAsync();
    }

    @Override
    public EditorSettings getSettings() {
        return getScriptSettings().getSettings();
    }

    private JreList getScriptSettings() {
        return ProfilerConfig.getInstance().getSettingsStore().getJreList();
    }

    @Override
    public ShortcutManager getShortcutManager() {
        // Returns a new keymap instance on every call.
        return new ShowHistoryKeymap();
    }
}
