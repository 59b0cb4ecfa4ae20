/*
 * Triggers tab that wraps a TriggerListPanel under a caption and moves the session's trigger list
 * in and out of it.
 */
package com.zendeno.frontend.trigger;

import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.settings.trigger.TriggerSettings;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class TriggersPage extends SessionAwarePanel
{
    private TriggerListPanel triggerList;

    public TriggersPage(TriggerSettingsPage parent) {
        super(parent);
        // The list must exist before the layout step, which adds it to this panel.
        createList();
        findSessionDialog();
        initDefaults();
    }

    private void createList() {
        triggerList = new TriggerListPanel(this);
    }

    private void findSessionDialog() {
        setLayout(new MigLayout("fill, insets 0", "[fill]", "[pref]rel[grow,fill]"));
        add(new JLabel("Triggers defined for the current session:"), "wrap");
        add(triggerList);
    }

    private void initDefaults() {
    }

    protected boolean applyChanges() {
        TriggerSettings triggerSettings = getPage().getSessionConf().getTriggerSettings();
        // Replaces the session's triggers with the list panel's current items; nothing is checked,
        // so it always succeeds.
        triggerSettings.setTriggers(triggerList.getCurrentItems());
        return true;
    }

    protected void readSettings() {
        super.readSettings();
        TriggerSettings triggerSettings = getPage().getSessionConf().getTriggerSettings();
        // Loads the session's triggers into the list after the base class has read its own
        // settings.
        triggerList.setCurrentItems(triggerSettings.getTriggers());
    }
}
