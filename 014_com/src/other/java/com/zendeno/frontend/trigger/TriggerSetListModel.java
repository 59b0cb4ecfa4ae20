package com.zendeno.frontend.trigger;

import com.welneria.framework.selection.DialogAction;
import com.welneria.framework.selection.SelectionDialog;
import com.welneria.framework.gui.StackedDialog;
import com.zendeno.frontend.session.SessionSettingsDialog;
import com.zendeno.trigger.TriggerGroup;

import javax.swing.Icon;

/**
 * Selection dialog for saved trigger sets that relabels the OPEN action as "Add".
 */
public class TriggerSetListModel extends SelectionDialog<TriggerGroup>
{
    public TriggerSetListModel(StackedDialog session) {
        super(session);
    }

    @Override
    protected String getItemLabel(boolean plural) {
        return plural ? "trigger sets" : "trigger set";
    }

    @Override
    protected Icon getIcon() {
        return SessionSettingsDialog.TRIGGERS_ICON;
    }

    @Override
    protected String setModalListener(DialogAction action) {
        // Only the OPEN action gets a custom label; every other action keeps the base class's
        // text.
        if (action == DialogAction.OPEN) {
            return "Add";
        }
        return super.setModalListener(action);
    }
}
