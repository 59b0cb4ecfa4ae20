/*
 * Wizard page that edits the list of actions attached to the trigger being configured. loadValues
 * copies the trigger's actions into an ActionListPanel, and saveValues writes the panel's items
 * back, so the panel holds the working copy between those two calls. createControls must run
 * before createPanel, because createPanel places the panel that createControls builds.
 */
package com.zendeno.frontend.b.j.config;

import com.zendeno.trigger.Trigger;
import com.zendeno.frontend.trigger.TriggerEditor;
import com.zendeno.frontend.actionconfig.ActionListPanel;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ActionsPage extends TriggerConfigBase {
    private static final String PANEL_ID = ActionsPage.class.getName();
    /**
     * Built in createControls and null until then.
     */
    private ActionListPanel actionsPanel;


    public ActionsPage(TriggerEditor owner) {
        super(owner, PANEL_ID);
    }


    @Override
    protected String getDialogTitle() {
        return "Configure actions for this trigger";
    }


    @Override
    public String getPageName() {
        return "Actions";
    }


    @Override
    public void loadValues() {
        super.loadValues();
        actionsPanel.setItems(getTrigger().getActions());
    }


    @Override
    protected void saveValues() {
        super.saveValues();
        getTrigger().setActions(actionsPanel.getItems());
    }

    private Trigger getTrigger() {
        return getProgram().getTrigger();
    }


    @Override
    protected void createControls() {
        super.createControls();
        actionsPanel = new ActionListPanel(this);
    }


    @Override
    protected JPanel createPanel() {
        JPanel p = new JPanel(new MigLayout("fillx, wrap, insets 0", "[]", "[][grow]"));
        p.add(new JLabel("Configured actions:"));
        p.add(actionsPanel, "grow");
        return p;
    }


    @Override
    public void refreshPage() {
        super.refreshPage();
        actionsPanel.refreshKeepSelection();
    }


    /**
     * The result comes only from the action list's own check; the superclass check is not
     * consulted here.
     */
    @Override
    public boolean validatePage() {
        return actionsPanel.validateEntries();
    }


    /**
     * Shows this page by its class-name ID, the same ID that was passed to the superclass
     * constructor.
     */
    public void showPage() {
        showPanel(PANEL_ID);
    }
}
