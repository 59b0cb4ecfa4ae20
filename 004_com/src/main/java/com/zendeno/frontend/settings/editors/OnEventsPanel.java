/*
 * Edits the three interception scripts of an event scripts action, with one titled script editor
 * each for method entry, method exit and exception exit, stacked in a single column. load works
 * out the script types from the profiling settings' trigger collection and passes each editor its
 * script, its type and the autostart flag. save commits each editor's content into the matching
 * script object of the action. The three editors share one ButtonsHelper and register their
 * components with this outer editor.
 */
package com.zendeno.frontend.settings.editors;

import com.welneria.framework.gui.ButtonsHelper;
import com.zendeno.backend.model.EventScriptTypes;
import com.zendeno.backend.scripts.InterceptionScript;
import com.zendeno.backend.triggers.actions.EventScriptsAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.common.scripts.TitledScriptPanel;
import com.zendeno.frontend.settings.profiling.ProbeSettings;
import com.zendeno.frontend.settings.profiling.triggers.TriggerCollection;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Editor panel with scripts for method entry, method exit and exception exit.
 */
public class OnEventsPanel extends ActionEditor {
    private EventEditor onMethodEntryPanel;
    private EventEditor onMethodExitPanel;
    private EventEditor onExceptionExitPanel;
    /**
     * Shared by all three editors; it must exist before they are constructed, because their
     * constructor reads it.
     */
    private ButtonsHelper buttonsHelper;

    public OnEventsPanel(ActionTableModel model) {
        super(model);
    }

    protected void save() {
        super.save();
        EventScriptsAction model = getModel();
        onMethodEntryPanel.commit(model.getScripts().getEntryScript());
        onMethodExitPanel.commit(model.getScripts().getExitScript());
        onExceptionExitPanel.commit(model.getScripts().getExceptionScript());
    }

    protected void load() {
        super.load();
        ProbeSettings probeSettings = getProbeSettings();
        TriggerCollection triggerCollection = probeSettings.getTriggerCollection();
        // Without a trigger collection the default script types are used; otherwise the types are
        // derived from the triggers, the probe kind, the script class path and the script context.
        EventScriptTypes triggerSettings = triggerCollection != null
                                ? EventScriptTypes.create(triggerCollection.getTriggers(), probeSettings.getKind(), probeSettings.getScriptClassPath(), probeSettings.getScriptContext())
                                : EventScriptTypes.DEFAULT;

        // Read once and applied to all three editors, so they agree on the flag.
        boolean autostart = getTypedModel().isAutostart();

        EventScriptsAction model = getModel();
        onMethodEntryPanel.setScript(model.getScripts().getEntryScript(), triggerSettings.getEntryType());
        onMethodEntryPanel.setAutostart(autostart);

        onMethodExitPanel.setScript(model.getScripts().getExitScript(), triggerSettings.getExitType());
        onMethodExitPanel.setAutostart(autostart);

        onExceptionExitPanel.setScript(model.getScripts().getExceptionScript(), triggerSettings.getExceptionType());
        onExceptionExitPanel.setAutostart(autostart);
    }

    private EventScriptsAction getModel() {
        return (EventScriptsAction) getAction();
    }

    protected void init() {
        super.init();
        // Created before the editors because EventEditor's constructor passes this field to its
        // superclass; reversing the order would hand them null.
        buttonsHelper = new ButtonsHelper(true, false);
        onMethodEntryPanel = new EventEditor(FrontendMessages.getMessage("on.method.entry.label"));
        onMethodExitPanel = new EventEditor(FrontendMessages.getMessage("on.method.exit.label"));
        onExceptionExitPanel = new EventEditor(FrontendMessages.getMessage("on.exception.exit.label"));
    }

    protected JComponent createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[]"));
        panel.add(onMethodEntryPanel);
        panel.add(onMethodExitPanel);
        panel.add(onExceptionExitPanel);
        registerComponent(panel);
        return panel;
    }

    /**
     * Each editor is created by this panel in init, so each is disposed here after the base
     * editor.
     */
    public void dispose() {
        super.dispose();
        onMethodEntryPanel.dispose();
        onMethodExitPanel.dispose();
        onExceptionExitPanel.dispose();
    }

    private ProbeSettings getProbeSettings() {
        return getTypedModel().getProfilingSettings().getProbeSettings();
    }

    /**
     * Script editor for a single method event.
     */
    private class EventEditor extends TitledScriptPanel<InterceptionScript> {
        /**
         * The script context, class path and probe settings come from the outer editor's profiling
         * settings, so the typed model must already be reachable when init builds the editors.
         */
        private EventEditor(String title) {
            super(title, OnEventsPanel.this.buttonsHelper, OnEventsPanel.this.getProbeSettings().getScriptContext(),
                  OnEventsPanel.this.getProbeSettings().getScriptClassPath(), OnEventsPanel.this.getProbeSettings());
        }

        @Override
        public <C extends JComponent> C registerComponent(C component) {
            return OnEventsPanel.this.registerComponent(component);
        }
    }
}
