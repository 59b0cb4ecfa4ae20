/*
 * Detail panel for actions that run a script, with a label and a single required script editor.
 * update passes the action's ScriptConfig and an InstructionKind derived from the wizard's steps
 * to the editor, and reset applies the edited text back into that ScriptConfig.
 */
package com.zendeno.frontend.probes.settings;

import com.zendeno.frontend.scripteditor.ScriptEditorPanel;
import com.zendeno.frontend.triggers.TriggerWizard;
import com.zendeno.script.signature.InstructionKind;
import com.zendeno.model.script.ScriptConfig;
import com.zendeno.action.RunScriptAction;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ScriptPanel extends ActionPanel {
    private ScriptEditor scriptEditor;

    public ScriptPanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    public void reset() {
        scriptEditor.applyText(getEvent().getScriptConfig());
        super.reset();
    }

    @Override
    protected void update() {
        super.update();
        // Derived from the current steps on each update, so the editor's context follows the
        // wizard's steps.
        InstructionKind kind = RunScriptAction.buildRequest(getSession().getSteps());
        scriptEditor.setContext(getEvent().getScriptConfig(), kind);
    }

    private RunScriptAction getEvent() {
        return (RunScriptAction) getItem();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        // Created here because createBody adds scriptEditor, and its constructor needs the wizard
        // to be reachable through getOwner().
        scriptEditor = new ScriptEditor();
    }

    @Override
    protected JComponent createBody() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow, fill]", "[]"));
        panel.add(styleComponent(new JLabel("Script:")));
        panel.add(scriptEditor);
        styleComponent(panel);
        return panel;
    }

    private TriggerWizard getSession() {
        // Reaches the wizard through the action list and its ActionsOwner.
        return getOwner().getOwner().getWizard();
    }

    private class ScriptEditor extends ScriptEditorPanel<ScriptConfig> {
        private ScriptEditor() {
            super(
                    ScriptPanel.this.getSession().getScriptSource(),
                    ScriptPanel.this.getSession().getScriptFactory(),
                    ScriptPanel.this.getSession()
            );
            styleComponent(this);
        }

        @Override
        protected boolean isRequired() {
            return true;
        }

        @Override
        protected JComponent getStyledComponent() {
            return ScriptPanel.this;
        }
    }
}
