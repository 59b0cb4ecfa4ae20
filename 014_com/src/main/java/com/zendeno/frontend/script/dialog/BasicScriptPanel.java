/*
 * Concrete script panel that stores the JDK store, the JDK override mode holder and the class path
 * provider it is given, and returns them from the three abstract getters that the base panel calls
 * while it builds its components.
 */
package com.zendeno.frontend.script.dialog;

import com.welneria.codeeditor.config.ConfigStore;
import com.welneria.codeeditor.config.ModeHolder;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.settings.script.ScriptDescriptor;

public class BasicScriptPanel<C extends ScriptDescriptor>
        extends AbstractScriptPanel<C>
{
    private ConfigStore<JdkInstallation> scriptEditor;
    private ModeHolder<JdkOverrideMode> editorProvider;
    private ClassPathProvider config;

    public BasicScriptPanel(ConfigStore<JdkInstallation> scriptEditor, ModeHolder<JdkOverrideMode> editorProvider, ClassPathProvider config) {
        this(scriptEditor, editorProvider, config, true);
    }

    /**
     * The fields are assigned before initPanel because the base createComponents reads them
     * through the getters. Passing false lets a subclass such as ScriptEnablePanel assign its own
     * fields first and then call initPanel itself.
     */
    protected BasicScriptPanel(ConfigStore<JdkInstallation> scriptEditor, ModeHolder<JdkOverrideMode> editorProvider, ClassPathProvider config, boolean layoutComponents)
    {
        this.scriptEditor = scriptEditor;
        this.editorProvider = editorProvider;
        this.config = config;
        if (layoutComponents) initPanel();
    }

    @Override
    public ConfigStore<JdkInstallation> getEditorProvider() {
        return scriptEditor;
    }

    @Override
    public ModeHolder<JdkOverrideMode> getTypeProvider() {
        return editorProvider;
    }

    @Override
    public ClassPathProvider getConfig() {
        return config;
    }
}
