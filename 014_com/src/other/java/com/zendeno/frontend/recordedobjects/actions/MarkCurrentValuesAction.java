/*
 * Offers an action, disabled at first, that calls setMarksCleared(false) on the owning markable
 * view when performed. RemoveMarkAction makes the same call with true.
 */
package com.zendeno.frontend.recordedobjects.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views2.recordedobjects.MarkableView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class MarkCurrentValuesAction extends ToolbarAction {
    private static final Icon MARK_16_ICON = IconLoader.load("mark_16.png");
    private static final Icon MARK_24_ICON = IconLoader.load("mark_24.png");
    
    private MarkableView owner;

    public MarkCurrentValuesAction(MarkableView owner) {
        this.owner = owner;
        putValue(Action.NAME, "Mark Current Values");
        putValue(Action.SHORT_DESCRIPTION, "Mark current values and show differences");
        putValue(Action.SMALL_ICON, MARK_16_ICON);
        putValue("largeIcon", MARK_24_ICON);
        putValue("toolbarText", new String[] { "Mark", "Current" });
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Passing false is the only difference from RemoveMarkAction; the owner decides how a mark
        // is stored and shown.
        owner.setMarksCleared(false);
    }
}
