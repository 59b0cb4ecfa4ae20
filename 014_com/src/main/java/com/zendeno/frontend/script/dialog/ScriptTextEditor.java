package com.zendeno.frontend.script.dialog;

import com.welneria.javaeditor.CodeAssistant;
import com.welneria.javaeditor.JavaCodeEditor;
import com.welneria.editor.java.env.ClassPathBuilder;
import com.welneria.editor.java.env.EnvironmentProvider;
import com.welneria.editor.java.env.JavaSourceType;
import com.welneria.editor.java.env.TypeProvider;
import com.welneria.jdk.config.AbstractJdkPanel;
import com.welneria.editor.EditorActions;
import com.zendeno.frontend.session2.JdkSelectionPanel;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.classpath.ClassFileCollector;
import com.zendeno.settings.script.MethodSignature;

import java.awt.Window;

/**
 * Java code editor for scripts that tracks the method signature the script is written for.
 */
public class ScriptTextEditor
        extends JavaCodeEditor
{
    private EnvironmentProvider<JdkInstallation> scriptEditorProvider;
    private TypeProvider<JdkOverrideMode> editorProvider;
    private MethodSignature methodSelection;

    public ScriptTextEditor(CodeAssistant completionHost, EnvironmentProvider<JdkInstallation> scriptEditorProvider, TypeProvider<JdkOverrideMode> editorProvider, Window owner, String editorHost)
    {
        super(completionHost, owner, ScriptEditorSupport.getInstance(), editorHost);

        this.scriptEditorProvider = scriptEditorProvider;
        this.editorProvider = editorProvider;
        initEditor();
    }

    @Override
    protected EnvironmentProvider<JdkInstallation> getEnvironmentProvider() {
        return scriptEditorProvider;
    }

    @Override
    public AbstractJdkPanel createJdkPanel(Window owner) {
        return new JdkSelectionPanel(owner, scriptEditorProvider, editorProvider, null);
    }

    /**
     * Must return ShowHistoryInputHandler, because other code casts getActions() to this type.
     */
    protected ShowHistoryInputHandler createActionHandler() {
        return new ShowHistoryInputHandler(this);
    }

    public JdkInstallation createScriptDocument() {
        return ClassFileCollector.resolveInstallation(editorProvider, scriptEditorProvider);
    }

    @Override
    public boolean usesJdk() {
        // Counts as using a JDK when the override mode or the global source type selects one.
        return editorProvider.getMode() == JdkOverrideMode.JDK || ProfilerConfig.getInstance().getSettingsStore().getJreList().getSourceType() == JavaSourceType.JDK;
    }

    /**
     * Setting a signature for the first time keeps the text; only a change from a non-null
     * signature clears it.
     */
    public void setMethodSelection(MethodSignature methodSelection) {
        // a different signature invalidates the current script text
        if (this.methodSelection != null && !this.methodSelection.equals(methodSelection)) {
            setCaretPosition(0);
            setText("");
        }

        this.methodSelection = methodSelection;
    }

    public MethodSignature getMethodSelection() {
        return methodSelection;
    }

    @Override
    protected boolean isProfilerClass(String typeName) {
        return typeName.startsWith("com/zendeno/"); // NOI18N
    }

    @Override
    public ClassPathBuilder getClassPathBuilder() {
        return createScriptDocument();
    }

    @Override
    protected EditorActions createActions() {
        return createActionHandler();
    }
}
