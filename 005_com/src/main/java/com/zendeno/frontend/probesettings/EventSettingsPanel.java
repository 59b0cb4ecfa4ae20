/*
 * Edits the three interceptor scripts of a RunInterceptorScript action (method entry, method exit
 * and exit by exception), each in its own EventEditor. initRenderer creates a shared
 * ComponentGroup and then the editors. ensureBuilt loads each script together with a default
 * derived from the trigger editor's platform page, and updateColors stores each editor's value
 * back into its script slot. The inner EventEditor takes its settings and session from the owning
 * table model's trigger editor and routes its combo boxes through the outer prepareComponent.
 */
package com.zendeno.frontend.probesettings;

import com.welneria.framework.gui.ComponentGroup;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.scripteditor.CheckBoxScriptPanel;
import com.zendeno.frontend.triggers.TriggerEditor;
import com.zendeno.frontend.trigger.editor.MethodTriggerPage;
import com.zendeno.b.a.signature.InterceptorScripts;
import com.zendeno.classpath.ConditionalScriptConfig;
import com.zendeno.probe.action.RunInterceptorScript;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class EventSettingsPanel extends ActionPanel {

    private EventEditor onMethodEntryEditor;
    private EventEditor onMethodExitEditor;
    private EventEditor onExceptionExitEditor;
    private ComponentGroup flagsPanel;

    public EventSettingsPanel( ActionTableModel actionTableModel ) {
        super(actionTableModel);
    }

    @Override
    protected void updateColors() {
        super.updateColors();
        RunInterceptorScript runInterceptorScript = getSettings();
        // Each editor stores into the same script slot it was loaded from in ensureBuilt; swapping
        // a pair would move scripts between entry, exit and exception.
        onMethodEntryEditor.storeValue(runInterceptorScript.getInterceptorScript().getEnterAction());
        onMethodExitEditor.storeValue(runInterceptorScript.getInterceptorScript().getExitAction());
        onExceptionExitEditor.storeValue(runInterceptorScript.getInterceptorScript().getExceptionAction());
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        TriggerEditor sessionModel = getSessionModel();
        MethodTriggerPage probeModel = sessionModel.getPlatformPage();
        InterceptorScripts defaultInterceptorScripts;
        if (probeModel != null) {
            // With a platform page, the defaults are built from its methods text and the session
            // and general settings; without one, InterceptorScripts.EMPTY supplies them.
            defaultInterceptorScripts = InterceptorScripts.createActions(probeModel.getMethodsText(),
                    sessionModel, sessionModel.getGeneralSettings(), sessionModel.getSessionSettings());
        } else {
            defaultInterceptorScripts = InterceptorScripts.EMPTY;
        }
        // Validation on save follows isDeleteEnabled of the table model and applies to all three
        // editors alike.
        boolean validateEnabled = getTableModel().isDeleteEnabled();
        RunInterceptorScript runInterceptorScript = getSettings();
        onMethodEntryEditor.loadValue(runInterceptorScript.getInterceptorScript().getEnterAction(),
                defaultInterceptorScripts.getEnterAction());
        onMethodEntryEditor.setValidateOnSave(validateEnabled);
        onMethodExitEditor.loadValue(runInterceptorScript.getInterceptorScript().getExitAction(),
                defaultInterceptorScripts.getExitAction());
        onMethodExitEditor.setValidateOnSave(validateEnabled);
        onExceptionExitEditor.loadValue(runInterceptorScript.getInterceptorScript().getExceptionAction(),
                defaultInterceptorScripts.getExceptionAction());
        onExceptionExitEditor.setValidateOnSave(validateEnabled);
    }

    private RunInterceptorScript getSettings() {
        return (RunInterceptorScript)getEditedAction();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        // flagsPanel must exist before the editors, because each EventEditor constructor passes it
        // to its superclass; creating it later would hand them null.
        flagsPanel = new ComponentGroup(true, false);
        onMethodEntryEditor = new EventEditor(FrontendMessages.getMessage("on.method.entry.label"));
        onMethodExitEditor = new EventEditor(FrontendMessages.getMessage("on.method.exit.label"));
        onExceptionExitEditor = new EventEditor(FrontendMessages.getMessage("on.exception.exit.label"));
    }

    @Override
    protected JComponent createContent() {
        JPanel mainPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[]"));
        mainPanel.add(onMethodEntryEditor);
        mainPanel.add(onMethodExitEditor);
        mainPanel.add(onExceptionExitEditor);
        prepareComponent(mainPanel);
        return mainPanel;
    }

    @Override
    public void dispose() {
        super.dispose();
        onMethodEntryEditor.dispose();
        onMethodExitEditor.dispose();
        onExceptionExitEditor.dispose();
    }

    private TriggerEditor getSessionModel() {
        return getTableModel().getOwner().getTriggerEditor();
    }

    private class EventEditor extends CheckBoxScriptPanel<ConditionalScriptConfig> {
        /**
         * Calls getSessionModel three times, so the table model's owner and its trigger editor
         * must be available when initRenderer runs.
         */
        private EventEditor( String caption ) {
            super(caption, flagsPanel, getSessionModel().getSessionSettings(), getSessionModel().getGeneralSettings(),
                    getSessionModel());
        }

        @Override
        public <C extends JComponent> C makeComboBoxTransparent( C component ) {
            return EventSettingsPanel.this.prepareComponent(component);
        }
    }

}
