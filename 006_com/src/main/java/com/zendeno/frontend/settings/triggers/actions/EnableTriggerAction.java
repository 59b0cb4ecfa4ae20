package com.zendeno.frontend.settings.triggers.actions;

import com.zendeno.frontend.triggers.TriggerListPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Enables the triggers selected in a trigger list; the list turns the action on only while a
 * selected trigger can be enabled.
 */
public class EnableTriggerAction extends AbstractAction {
    private final TriggerListPanel owner;

    public EnableTriggerAction(TriggerListPanel owner) {
        super("Enable");
        this.owner = owner;
        putValue(Action.SHORT_DESCRIPTION, "Enable the selected triggers");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.enableSelected();
    }
}
