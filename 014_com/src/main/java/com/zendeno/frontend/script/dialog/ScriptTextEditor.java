/*
 * Code editor for script text that resolves the JDK for completion from the override mode holder
 * and the JDK store, and offers a JDK selection panel built from the same pair. Its action set is
 * a ShowHistoryInputHandler, which provides the history action to the dialog toolbar and key
 * binding. It also tracks the method signature the text belongs to, and clears the text when a
 * different signature is set.
 */
package com.zendeno.frontend.script.dialog;

import com.welneria.codeeditor.completion2.AnalysisService;
import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.codeeditor.config.ConfigStore;
import com.welneria.codeeditor.config.JdkMode;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.codeeditor.jdk.JdkPanelBase;
import com.welneria.codeeditor.view.EditorActions;
import com.zendeno.frontend.session2.JdkSelectionPanel;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.classpath.ClassFileCollector;
import com.zendeno.classpath.MethodDescriptor2;

import java.awt.Window;

public class ScriptTextEditor
        extends BaseCodeEditor<ShowHistoryInputHandler, JdkInstallation>
{
    private ConfigStore<JdkInstallation> scriptEditorProvider;
    private ModeHolder<JdkOverrideMode> editorProvider;
    private MethodDescriptor2 methodSelection;

    public ScriptTextEditor(AnalysisService completionHost, ConfigStore<JdkInstallation> scriptEditorProvider, ModeHolder<JdkOverrideMode> editorProvider, Window owner, String editorHost)
    {
        super(completionHost, owner, ScriptEditorSupport.getInstance(), editorHost);

        this.scriptEditorProvider = scriptEditorProvider;
        this.editorProvider = editorProvider;
        // The super constructor runs before the providers are stored. initEditor is therefore
        // called only after both fields are set, so anything it reaches through getConfigStore or
        // createActions sees them.
        initEditor();
    }

    @Override
    protected ConfigStore<JdkInstallation> getConfigStore() {
        return scriptEditorProvider;
    }

    @Override
    public JdkPanelBase createPanel(Window owner) {
        return new JdkSelectionPanel(owner, scriptEditorProvider, editorProvider, null);
    }

    protected ShowHistoryInputHandler createActionHandler() {
        return new ShowHistoryInputHandler(this);
    }

    public JdkInstallation createScriptDocument() {
        // Nothing is cached, and getJdkConfig delegates here, so each call reflects the current
        // mode and store.
        return ClassFileCollector.resolveInstallation(editorProvider, scriptEditorProvider);
    }

    @Override
    public boolean usesJdk() {
        // True when the session override mode is JDK, or when the global startup options mode is
        // JDK. For example, a non-JDK override with a global JDK mode still gives true.
        return editorProvider.getMode() == JdkOverrideMode.JDK || ProfilerConfig.getInstance().getSettingsStore().getStartupOptions().getMode() == JdkMode.JDK;
    }

    public void setMethodSelection(MethodDescriptor2 methodSelection) {
        // a different signature invalidates the current script text
        if (this.methodSelection != null && !this.methodSelection.equals(methodSelection)) {
            setCaretPosition(0);
            setText("");
        }

        this.methodSelection = methodSelection;
    }

    public MethodDescriptor2 getMethodSelection() {
        return methodSelection;
    }

    @Override
    protected boolean isExternalTarget(String typeName) {
        // Takes slash-separated internal names, unlike isLinkable in ScriptEditDialog, which
        // checks dotted names.
        return typeName.startsWith("com/zendeno/"); // NOI18N
    }

    @Override
    public JdkInstallation getJdkConfig() {
        return createScriptDocument();
    }

    @Override
    protected EditorActions createActions() {
        return createActionHandler();
    }
}
