/*
 * Edits the script of a RunScript2 action in a ScriptPanel bound to the owning trigger editor's
 * session and general settings. ensureBuilt loads the action's script settings together with a
 * ScriptMethod from RunScript2.createRunner. updateColors stores the editor value back into the
 * action's script settings, and dispose releases the editor after the base class.
 */
package com.zendeno.frontend.probesettings;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.scripteditor.ScriptPanel;
import com.zendeno.frontend.triggers.TriggerEditor;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.classpath.ScriptConfig;
import com.zendeno.classpath.ScriptMethod;
import com.zendeno.probe.action.RunScript2;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ScriptSettingsPanel extends ActionPanel {

    private ScriptEditor scriptEditor;

    public ScriptSettingsPanel( ActionTableModel actionTableModel ) {
        super(actionTableModel);
    }

    @Override
    protected void updateColors() {
        super.updateColors();
        scriptEditor.storeValue(getSettings().getScriptSettings());
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        // The trigger editor is cast to ClassPathSource, so it must implement that type or a
        // ClassCastException follows.
        ScriptMethod scriptMethod = RunScript2.createRunner((ClassPathSource)getSessionModel());
        scriptEditor.loadValue(getSettings().getScriptSettings(), scriptMethod);
        // Validation on save is enabled only when the table model allows deletion.
        scriptEditor.setValidateOnSave(getTableModel().isDeleteEnabled());
    }

    private RunScript2 getSettings() {
        return (RunScript2)getEditedAction();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        scriptEditor = new ScriptEditor();
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow, fill]", "[]"));
        panel.add(prepareComponent(new JLabel(FrontendMessages.getMessage("script.label"))));
        panel.add(scriptEditor);
        prepareComponent(panel);
        return panel;
    }

    @Override
    public void dispose() {
        super.dispose();
        scriptEditor.dispose();
    }

    private TriggerEditor getSessionModel() {
        return getTableModel().getOwner().getTriggerEditor();
    }

    private class ScriptEditor extends ScriptPanel<ScriptConfig> {

        private ScriptEditor() {
            // Requires getTableModel().getOwner() to be set by the time initRenderer constructs
            // the editor.
            super(getSessionModel().getSessionSettings(), getSessionModel().getGeneralSettings(), getSessionModel());
        }

        @Override
        public <C extends JComponent> C makeComboBoxTransparent( C component ) {
            // Combo boxes inside the script panel pass through the outer panel's prepareComponent.
            return ScriptSettingsPanel.this.prepareComponent(component);
        }

    }

}
