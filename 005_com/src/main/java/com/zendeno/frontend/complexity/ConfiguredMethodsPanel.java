/*
 * Table of configured complexity methods inside ComplexityRecordingsDialog. New rows are blank
 * ComplexityScriptMethod objects, editing a row opens a ComplexityScriptEditor, and editing is
 * refused while the frontend is recording.
 */
package com.zendeno.frontend.complexity;

import com.zendeno.frontend.config.scripts.methodselect.MethodSelectionSource;
import com.zendeno.frontend.methodselect.ScriptEditorDialog;
import com.zendeno.frontend.methodselect.ScriptTablePanel;
import com.zendeno.b.a.signature.ComplexityScriptMethod;
import com.zendeno.b.a.signature.MethodSpec;

import java.awt.Component;

public class ConfiguredMethodsPanel extends ScriptTablePanel {

    public ConfiguredMethodsPanel(MethodSelectionSource id, ComplexityRecordingsDialog host) {
        super(id, host);
    }

    public ComplexityRecordingsDialog getDialog() {
        // Uses super.getComponent() because the getComponent override below returns getDialog(),
        // and calling it here would loop.
        return (ComplexityRecordingsDialog) super.getComponent();
    }

    protected ComplexityScriptMethod newMethodConfig() {
        return new ComplexityScriptMethod();
    }

    @Override
    protected ScriptEditorDialog<ComplexityScriptMethod> createEditor() {
        return new ComplexityScriptEditor(this);
    }

    @Override
    public boolean isEditable() {
        // Reads the live recording state on each call, so editability follows recording as it
        // starts and stops.
        return !getDialog().getCredentials().getRecordingState().isRecording();
    }

    @Override
    protected MethodSpec createNewItem() {
        return newMethodConfig();
    }

    @Override
    public Component getComponent() {
        return getDialog();
    }
}
