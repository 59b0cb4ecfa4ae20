/*
 * Holds three script editors, one each for method entry, method exit and exception exit of a
 * MethodEventsAction. loadFromAction loads each editor with the action's script and a default
 * script. The defaults come from a MethodScriptSet built from the trigger editor's methods page,
 * or are empty when there is no such page. applyToAction hands the action's three scripts to the
 * editors through setScriptText. The editors share one ColumnGroup and are disposed with the
 * panel.
 */
package com.zendeno.frontend.actionconfig;

import com.welneria.framework.gui.ColumnGroup;
import com.zendeno.frontend.script.dialog.ScriptEnablePanel;
import com.zendeno.frontend.trigger.TriggerEditor;
import com.zendeno.frontend.b.j.config.MethodsPage;
import com.zendeno.classpath.ScriptEntry;
import com.zendeno.settings.trigger.action.MethodEventsAction;
import com.zendeno.viewfilter.method.MethodScriptSet;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MethodEventsActionPanel extends ActionPanel {
    private MethodEventSelector onEntry, onExit, onException;
    /**
     * Created in createComponents before the selectors, because each selector's constructor reads
     * this field.
     */
    private ColumnGroup columnGroup;

    public MethodEventsActionPanel(ActionListPanel p) { super(p); }

    @Override
    protected void applyToAction() {
        super.applyToAction();
        MethodEventsAction c = getConfig();
        // Each editor receives the matching script text held by the action's script set.
        onEntry.setScriptText(c.getScripts().getEnterScript());
        onExit.setScriptText(c.getScripts().getExitScript());
        onException.setScriptText(c.getScripts().getExceptionScript());
    }

    @Override
    protected void loadFromAction() {
        super.loadFromAction();
        TriggerEditor program = getTriggerEditor();
        MethodsPage page = program.findPlatformEditor();
        MethodScriptSet defaultScripts;
        // A trigger editor with no methods page falls back to MethodScriptSet.EMPTY, so each
        // editor gets the empty set's default.
        if (page != null) {
            defaultScripts = MethodScriptSet.create(page.getConfigWizard(),
                                                    program.getMethodList(),
                                                    program.getTypeProvider(),
                                                    program.getEditorProvider());
        } else {
            defaultScripts = MethodScriptSet.EMPTY;
        }
        // Auto-validation is on only when the action list can be edited, so a read-only list does
        // not validate its scripts.
        boolean validate = getActionList().isEditable();

        MethodEventsAction c = getConfig();
        // Each editor gets the action's current script together with the matching default for the
        // same event.
        onEntry.loadScript(c.getScripts().getEnterScript(), defaultScripts.getEnterScript());
        onEntry.setAutoValidate(validate);
        onExit.loadScript(c.getScripts().getExitScript(), defaultScripts.getExitScript());
        onExit.setAutoValidate(validate);
        onException.loadScript(c.getScripts().getExceptionScript(), defaultScripts.getExceptionScript());
        onException.setAutoValidate(validate);
    }

    private MethodEventsAction getConfig() {
        return (MethodEventsAction) getAction();
    }

    private TriggerEditor getTriggerEditor() {
        // This goes through the action list's owner, so both must exist by the time
        // createComponents builds the selectors.
        return getActionList().getOwner().getProgram();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        columnGroup = new ColumnGroup(true, false);
        // The label is the only difference between the three selectors, which otherwise share the
        // same providers, trigger editor and column group.
        onEntry = new MethodEventSelector("On method entry:");
        onExit = new MethodEventSelector("On method exit:");
        onException = new MethodEventSelector("On exception exit:");
    }

    @Override
    protected JComponent createPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[]"));

        p.add(onEntry);
        p.add(onExit);
        p.add(onException);

        // Registration happens after the three selectors are added, so the panel itself is
        // registered alongside them.
        registerComponent(p);
        return p;
    }

    @Override
    public void dispose() {
        super.dispose();
        onEntry.dispose();
        onExit.dispose();
        onException.dispose();
    }

    private class MethodEventSelector extends ScriptEnablePanel<ScriptEntry> {
        private MethodEventSelector(String label) {
            // The editor and type providers and the trigger editor are looked up again for each
            // selector. The enclosing panel's columnGroup must already be set when this runs.
            super(label, MethodEventsActionPanel.this.columnGroup,
                  MethodEventsActionPanel.this.getTriggerEditor().getEditorProvider(),
                  MethodEventsActionPanel.this.getTriggerEditor().getTypeProvider(),
                  MethodEventsActionPanel.this.getTriggerEditor());
            // Each selector registers itself as its own change listener.
            setChangeListener(this);
        }

        @Override
        protected boolean hasParentComponent() {
            return true;
        }

        @Override
        protected JComponent getParentComponent() {
            // The enclosing action panel serves as the parent component of every selector.
            return MethodEventsActionPanel.this;
        }
    }
}
