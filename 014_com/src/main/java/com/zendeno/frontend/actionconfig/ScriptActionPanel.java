/*
 * Holds one script editor for a ScriptAction. loadFromAction looks up a method descriptor from the
 * trigger editor's method list and loads the action's script against it. Auto-validation is on
 * only when the action list is editable. applyToAction hands the action's script to the editor
 * through setScriptText. The editor is created in createComponents, laid out beside a "Script:"
 * label and disposed with the panel.
 */
package com.zendeno.frontend.actionconfig;

import com.zendeno.frontend.script.dialog.BasicScriptPanel;
import com.zendeno.frontend.trigger.TriggerEditor;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.settings.classpath.ScriptDescriptor;
import com.zendeno.settings.trigger.action.ScriptAction;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ScriptActionPanel extends ActionPanel {
    private ScriptEditor scriptEditor;

    public ScriptActionPanel(ActionListPanel p) { super(p); }

    @Override
    protected void applyToAction() {
        super.applyToAction();
        scriptEditor.setScriptText(getConfig().getScript());
    }

    @Override
    protected void loadFromAction() {
        super.loadFromAction();
        // ScriptAction.findDescriptor picks the descriptor from the trigger editor's current
        // method list, and loadScript receives it along with the script.
        MethodDescriptor2 enterMethod = ScriptAction.findDescriptor(getTriggerEditor().getMethodList());
        scriptEditor.loadScript(getConfig().getScript(), enterMethod);
        // Auto-validation is off for a read-only action list.
        scriptEditor.setAutoValidate(getActionList().isEditable());
    }

    private ScriptAction getConfig() {
        return (ScriptAction) getAction();
    }

    private TriggerEditor getTriggerEditor() {
        // This goes through the action list's owner, so both must exist before createComponents
        // builds the editor.
        return getActionList().getOwner().getProgram();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        scriptEditor = new ScriptEditor();
    }

    @Override
    protected JComponent createPanel() {
        // The second column grows and fills, so the editor takes the remaining width.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][grow, fill]", "[]"));

        p.add(registerComponent(new JLabel("Script:")));
        p.add(scriptEditor);

        registerComponent(p);
        return p;
    }

    @Override
    public void dispose() {
        super.dispose();
        scriptEditor.dispose();
    }

    private class ScriptEditor extends BasicScriptPanel<ScriptDescriptor> {
        private ScriptEditor() {
            // The providers and the trigger editor are looked up again on each call, so the owner
            // must already be reachable while the editor is built.
            super(ScriptActionPanel.this.getTriggerEditor().getEditorProvider(),
                  ScriptActionPanel.this.getTriggerEditor().getTypeProvider(),
                  ScriptActionPanel.this.getTriggerEditor());
            // The editor registers itself as its own change listener.
            setChangeListener(this);
        }

        @Override
        protected boolean hasParentComponent() {
            return true;
        }

        @Override
        protected JComponent getParentComponent() {
            // The enclosing action panel is the editor's parent component.
            return ScriptActionPanel.this;
        }
    }
}
