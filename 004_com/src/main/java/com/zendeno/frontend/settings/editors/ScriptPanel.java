/*
 * Edits the script of a script action with a ScriptSelectionPanel placed next to a script label.
 * load picks the script type from the probe kind of the profiling settings and passes the editor
 * the script and the autostart flag. save commits the editor into the action's script object, and
 * dispose releases the nested editor. The nested editor registers its components with this outer
 * editor.
 */
package com.zendeno.frontend.settings.editors;

import com.zendeno.backend.scripts.ActionScript;
import com.zendeno.backend.scripts.ScriptType;
import com.zendeno.backend.triggers.actions.ScriptAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.common.scripts.ScriptSelectionPanel;
import com.zendeno.frontend.settings.profiling.ProbeSettings;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Editor panel that contains a script.
 */
public class ScriptPanel extends ActionEditor {
    private ScriptEditor scriptEditor;

    private class ScriptEditor extends ScriptSelectionPanel<ActionScript> {
        /**
         * Takes the script context, class path and probe settings from the outer editor's typed
         * model, so that model must be reachable when init constructs the editor.
         */
        private ScriptEditor() {
            super(ScriptPanel.this.getProbeSettings().getScriptContext(), ScriptPanel.this.getProbeSettings().getScriptClassPath(),
                  ScriptPanel.this.getProbeSettings());
        }

        @Override
        public <C extends JComponent> C registerComponent(C component) {
            // Sends registration to the outer ActionEditor instead of keeping it inside the script
            // panel.
            return ScriptPanel.this.registerComponent(component);
        }
    }

    public ScriptPanel(ActionTableModel model) {
        super(model);
    }

    @Override
    protected void save() {
        super.save();
        ScriptAction script = getModel();
        scriptEditor.commit(script.getScript());
    }

    @Override
    protected void load() {
        super.load();
        ProbeSettings probeSettings = getProbeSettings();
        // The script type depends only on the probe kind, not on the action being edited.
        ScriptType scriptType = ScriptAction.getScriptType(probeSettings.getKind());
        ScriptAction actionScript = getModel();
        scriptEditor.setScript(actionScript.getScript(), scriptType);

        scriptEditor.setAutostart(getTypedModel().isAutostart());
    }

    private ScriptAction getModel() {
        return (ScriptAction) getAction();
    }

    @Override
    protected void init() {
        super.init();
        scriptEditor = new ScriptEditor();
    }

    @Override
    protected JComponent createPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][grow, fill]", "[]"));

        p.add(registerComponent(new JLabel(FrontendMessages.getMessage("script.label"))));
        p.add(scriptEditor);

        registerComponent(p);

        return p;
    }

    public void dispose() {
        super.dispose();
        // The nested editor is created in init, so it is released here after the base editor.
        scriptEditor.dispose();
    }

    private ProbeSettings getProbeSettings() {
        return getTypedModel().getProfilingSettings().getProbeSettings();
    }
}
