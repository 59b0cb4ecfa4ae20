/*
 * Adapts the script editor launcher to telemetry script lines by adding a line name and the set of
 * names already in use. commit loads a ScriptTelemetryLine's script text and name, shows the
 * dialog, and on confirmation writes both back, telling a ModificationListener when the script
 * text changed. applyState pushes the name and used names into the TelemetryScriptDialog, and
 * isChanged pulls the edited name back into text. The overloads taking ScriptEditorDialog cast to
 * TelemetryScriptDialog, the type createDialog returns.
 */
package com.zendeno.frontend.telemetry;

import com.welneria.codeeditor.api.ContextProvider;
import com.welneria.codeeditor.api.ModeProvider;
import com.welneria.framework.events.ModificationListener;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.editors.code.script.ScriptEditorDialog;
import com.zendeno.frontend.editors.code.script.ScriptEditorLauncher;
import com.zendeno.frontend.probeview.TelemetryMessages;
import com.zendeno.model.FilterDefinition;
import com.zendeno.model.ScriptEnvironment;
import com.zendeno.model.context.ScriptContext;
import com.zendeno.model.script.Script;
import com.zendeno.profiling.options.SessionJdkMode;
import com.zendeno.model.telemetry.ScriptTelemetryLine;

import java.awt.Window;
import java.util.Objects;

import javax.swing.JComponent;

public class ScriptEditor extends ScriptEditorLauncher {
    /**
     * Holds the line name shown in the dialog, not the script text.
     */
    private String text = "";

    private UsedNames settings;

    public ScriptEditor(ContextProvider model, ModeProvider state, ScriptEnvironment settings, JComponent owner) {
        super(model, state, settings, owner);

        // Empty scripts are rejected with the telemetry-specific message.
        setAllowEmptyScript(false);
        setEmptyScriptMessage(TelemetryMessages.getString("telemetry.script.empty.alert"));
    }

    public static ScriptEditor create(FrontendFrame frontend, JComponent owner) {
        FilterDefinition def = new FilterDefinition(frontend);
        // The same FilterDefinition serves as context provider, mode provider and script
        // environment.
        return new ScriptEditor(def, def, def, owner);
    }

    protected TelemetryScriptDialog createEditor(Window ownerWindow, ContextProvider<ScriptContext> sessionConf, ModeProvider<SessionJdkMode> pluginManager, ScriptEnvironment settings) {
        return new TelemetryScriptDialog(ownerWindow, sessionConf, pluginManager, settings);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSettings(UsedNames settings) {
        this.settings = settings;
    }

    protected void applyState(TelemetryScriptDialog editor) {
        super.applyState(editor);

        editor.setLineName(text);
        editor.setUsedNames(settings);
    }

    protected boolean isChanged(TelemetryScriptDialog editor) {
        String current = editor.getLineName();
        // Side effect: the edited name is copied into text. For example, text "Heap" and a dialog
        // name "Heap used" give changed = true and leave text as "Heap used" for commit to read.
        boolean changed = !Objects.equals(text, current);
        text = current;

        return super.isChanged(editor) | changed;
    }

    public ScriptTelemetryLine createResult(UsedNames settings, ModificationListener modification) {
        ScriptTelemetryLine result = new ScriptTelemetryLine();
        if (commit(result, settings, modification)) return result;
        return null;
    }

    public boolean commit(ScriptTelemetryLine result, UsedNames settings, ModificationListener modification) {
        // The script signature is rebuilt from the current script settings on every commit.
        setSignature(ScriptTelemetryLine.createSignature(getScriptSettings()));
        Script script = result.getScript();
        setScriptText(script.getText());
        
        // Name and used names are set before showDialog so applyState can fill the dialog from
        // them.
        setText(result.getName());
        setSettings(settings);
        if (showDialog()) {
            if (modification != null) {
                // Only a change in script text calls the listener; a name-only change does not
                // call it here.
                if (!script.getText().equals(getScriptText())) modification.modified();
            }

            // result is changed only after confirmation; a cancel leaves it untouched.
            script.setText(getScriptText());
            result.setName(getText());
            return true;
        }

        return false;
    }

    @Override
    protected boolean isChanged(ScriptEditorDialog dialog) {
        return isChanged((TelemetryScriptDialog) dialog);
    }

    @Override
    protected void applyState(ScriptEditorDialog dialog) {
        applyState((TelemetryScriptDialog) dialog);
    }

    @Override
    protected ScriptEditorDialog createDialog(Window ownerWindow, ContextProvider model, ModeProvider state, ScriptEnvironment settings) {
        return createEditor(ownerWindow, model, state, settings);
    }
}
