/*
 * Base for inspections whose behavior is a user-written script edited in a ScriptPanel. Subclasses
 * give the script name, its signature and help text. This class builds the editor, shows it under
 * a capitalized label, adds the script text as a report parameter and checks it before
 * calculation. onApply pushes the subclass signature into the editor, so it must run after
 * createComponents, because the editor is only created there.
 */
package com.zendeno.frontend.heap.walker.views.inspection.types;

import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.heap.walker.views.InspectionHost;
import com.zendeno.frontend.scripteditor.ScriptPanel;
import com.zendeno.frontend.report.item.ReportField;
import com.zendeno.frontend.report.item.ReportItem;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.model.SettingsHolder;
import com.zendeno.model.FilterSettings;
import com.zendeno.script.signature.InstructionKind;
import com.sylanex.ui.util.SettingsModel;
import com.welneria.framework.util.TextUtils;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class CustomInspection extends Inspection {

    /**
     * Assigned in createComponents, which the Inspection constructor calls, so this field must
     * keep no initializer: one would run after the super constructor and overwrite it.
     */
    private ScriptPanel scriptEditor;

    public CustomInspection(InspectionType target, InspectionHost context) {
        super(target, context);
    }

    public abstract String getScriptName();

    protected abstract InstructionKind createScript();

    protected abstract String getHelpText();

    protected ScriptPanel getScriptEditor() {
        return scriptEditor;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        scriptEditor = new ScriptPanel(new SettingsHolder() {
            @Override
            public FilterSettings getFilterSettings() {
                return getSession().getMainWindow().getFilterSettings();
            }
        }, createScriptContext());
        // Any edit tells the host to refresh its calculated state, since the script text is part
        // of the parameters that identify a result.
        scriptEditor.setListener(new SettingsModel() {
            @Override
            public void onChange() {
                getContext().refreshCalculatedState();
            }
        });
    }

    private MainWindow createScriptContext() {
        InspectionHost host = getContext();
        // The context field is set in the Inspection constructor before createComponents runs, so
        // it is available here. A null host gives the editor a null main window.
        if (host != null) {
            return host.getFrontend().getHeapWalker().getMainWindow();
        } else {
            return null;
        }
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(TextUtils.capitalize(getScriptName()) + ":"), "growx");
        panel.add(scriptEditor, "growx");
    }

    @Override
    public void addParameters(List<ReportItem> parameters) {
        parameters.add(new ReportField(TextUtils.capitalize(getScriptName()), "script", scriptEditor.getScriptText(), getHelpText()));
    }

    @Override
    protected boolean isValid() {
        // Whitespace-only text counts as empty. The edit button gets focus so the user lands on
        // the editor after the warning.
        if (scriptEditor.getScriptText().trim().isEmpty()) {
            scriptEditor.getEditButton().requestFocus();
            GuiHelper.showMessage(getContext(), "Please enter a " + getScriptName() + ".", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // confirmEdit runs first and short-circuits, so the base check runs only once the edit is
        // confirmed.
        return scriptEditor.confirmEdit() && super.isValid();
    }

    @Override
    public void onApply() {
        super.onApply();

        InstructionKind script = createScript();
        if (!script.equals(scriptEditor.getSelectedMethods())) {
            // the script signature has changed, so the old text is cleared
            scriptEditor.setScriptText("");
        }
        // The new signature is set on every apply, even when it is unchanged.
        scriptEditor.setScript(script);
    }

    public String getScriptText() {
        return scriptEditor.getScriptText();
    }
}
