package com.zendeno.frontend.script.dialog;

import com.welneria.editor.java.env.EnvironmentProvider;
import com.welneria.editor.java.env.TypeProvider;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.settings.script.ScriptDescriptor;

/**
 * Script panel backed by fixed providers passed to its constructor.
 */
public class BasicScriptPanel<C extends ScriptDescriptor>
        extends AbstractScriptPanel<C>
{
    private EnvironmentProvider<JdkInstallation> scriptEditor;
    private TypeProvider<JdkOverrideMode> editorProvider;
    private ClassPathProvider config;

    public BasicScriptPanel(EnvironmentProvider<JdkInstallation> scriptEditor, TypeProvider<JdkOverrideMode> editorProvider, ClassPathProvider config) {
        this(scriptEditor, editorProvider, config, true);
    }

    /**
     * Fields are assigned before initPanel, because createComponents reads them through the
     * getters.
     */
    protected BasicScriptPanel(EnvironmentProvider<JdkInstallation> scriptEditor, TypeProvider<JdkOverrideMode> editorProvider, ClassPathProvider config, boolean layoutComponents)
    {
        this.scriptEditor = scriptEditor;
        this.editorProvider = editorProvider;
        this.config = config;
        if (layoutComponents) initPanel();
    }

    @Override
    public EnvironmentProvider<JdkInstallation> getEditorProvider() {
        return scriptEditor;
    }

    @Override
    public TypeProvider<JdkOverrideMode> getTypeProvider() {
        return editorProvider;
    }

    @Override
    public ClassPathProvider getConfig() {
        return config;
    }
}
