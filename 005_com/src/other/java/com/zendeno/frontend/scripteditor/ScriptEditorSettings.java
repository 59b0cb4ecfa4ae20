/*
 * Exposes the editor preferences through a lazily created singleton. Icon size lives in the global
 * misc settings and is saved asynchronously on every change. Each createKeymap call returns a new
 * ScriptKeymap.
 */
package com.zendeno.frontend.scripteditor;

import com.welneria.editor.prefs.AbstractKeymap;
import com.welneria.editor.prefs.DocumentModel;
import com.welneria.framework.listener.IconSize;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.general.MiscSettings;

public class ScriptEditorSettings implements DocumentModel
{
    private static ScriptEditorSettings instance;

    /**
     * Lazy creation without synchronization, so the first call is expected on a single thread.
     */
    public static ScriptEditorSettings getInstance()
    {
        if (instance == null)
            instance = new ScriptEditorSettings();
        return instance;
    }

    private ScriptEditorSettings()
    {
    }

    @Override
    public void setIconSize(IconSize iconSize)
    {
        // Each change triggers an asynchronous save of the whole configuration.
        getSettings().setIconSize(iconSize);
        ConfigManager.getInstance().saveAsync();
    }

    @Override
    public IconSize getIconSize()
    {
        return getSettings().getIconSize();
    }

    @Override
    public AbstractKeymap createKeymap()
    {
        return new ScriptKeymap();
    }

    private MiscSettings getSettings()
    {
        return ConfigManager.getInstance().getGlobalSettings().getMiscSettings();
    }
}
