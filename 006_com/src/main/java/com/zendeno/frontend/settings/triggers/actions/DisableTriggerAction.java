package com.zendeno.frontend.settings.triggers.actions;

import com.zendeno.frontend.triggers.TriggerListPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Disables the triggers selected in a trigger list; the list turns the action on only while a
 * selected trigger can be disabled.
 */
public class DisableTriggerAction extends AbstractAction {
    private final TriggerListPanel owner;

    public DisableTriggerAction(TriggerListPanel owner) {
        super("Disable");
        this.owner = owner;
        putValue(Action.SHORT_DESCRIPTION, "Disable the selected triggers");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.disableSelected();
    }
}
