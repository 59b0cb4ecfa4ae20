/*
 * Offers an action, disabled at first, that calls setMarksCleared(true) on the owning markable
 * view. RecordedObjectsView makes the same call when the GC history is reset.
 */
package com.zendeno.frontend.recordedobjects.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.views2.recordedobjects.MarkableView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RemoveMarkAction extends ToolbarAction {
    private MarkableView owner;

    public RemoveMarkAction(MarkableView owner) {
        this.owner = owner;
        putValue(Action.NAME, "Remove Mark");
        putValue(Action.SHORT_DESCRIPTION, "Remove mark");
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
        putValue("toolbarText", new String[] { "Remove", "Mark" });
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        owner.setMarksCleared(true);
    }
}
