package com.zendeno.frontend.scripteditor;

import com.common.script.editor.CodeEditor;
import com.common.script.editor.EditorContext;
import com.common.script.editor.config.JdkKind;
import com.common.script.editor.config.JdkRegistry;
import com.common.script.editor.config.JdkSelector;
import com.common.script.editor.jdk.JdkPanelBase;
import com.zendeno.frontend.sessionpanels.JdkSettingsPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.launch.JdkChoice;
import com.zendeno.script.signature.InstructionKind;
import com.zendeno.model.script.ScriptBuilder;
import com.zendeno.model.settings.ScriptSettings;

import java.awt.Window;

/**
 * Code editor for profiler scripts, tied to the shared script source and JDK selection.
 */
public class ScriptEditor extends CodeEditor<ScriptEditorHelper, ScriptSettings> {

    private static final String SETTINGS_KEY = "zendeno.scripts.editorSettings";

    private JdkRegistry<ScriptSettings> scriptSource;
    private JdkSelector<JdkChoice> scriptFactory;
    private InstructionKind selectedMethods;

    public ScriptEditor(EditorContext context, JdkRegistry<ScriptSettings> scriptSource, JdkSelector<JdkChoice> scriptFactory,
                        Window owner, String title) {
        super(context, owner, EditorSettings.defaults(), title);
        this.scriptSource = scriptSource;
        this.scriptFactory = scriptFactory;
        initEditor();
    }

    @Override
    protected JdkRegistry<ScriptSettings> getSource() {
        return scriptSource;
    }

    @Override
    protected String getSettingsKey() {
        return SETTINGS_KEY;
    }

    @Override
    public JdkPanelBase createJdkPanel(Window owner) {
        return new JdkSettingsPanel(owner, scriptSource, scriptFactory, null);
    }

    @Override
    protected ScriptEditorHelper createHelper() {
        return new ScriptEditorHelper(this);
    }

    @Override
    public ScriptSettings createSettings() {
        return ScriptBuilder.create(scriptFactory, scriptSource);
    }

    @Override
    public boolean usesJdk() {
        // A JDK is needed when either the script factory or the session's JDK selector chooses a
        // full JDK.
        return scriptFactory.getChoice() == JdkChoice.JDK
                || ConfigManager.getInstance().getDefaultSession().getJdkSelector().getChoice() == JdkKind.JDK;
    }

    public void setSelectedMethods(InstructionKind instructionKind) {
        // Changing to a different method selection discards the current text, since it was written
        // for the old signature; the first assignment keeps it.
        if (selectedMethods != null && !selectedMethods.equals(instructionKind)) {
            setCaretPosition(0);
            setText("");
        }
        selectedMethods = instructionKind;
    }

    public InstructionKind getSelectedMethods() {
        return selectedMethods;
    }

    @Override
    protected boolean isInternalClass(String fqn) {
        // Class names here use slash-separated form, so the prefix has slashes, not dots.
        return fqn.startsWith("com/zendeno/");
    }
}
