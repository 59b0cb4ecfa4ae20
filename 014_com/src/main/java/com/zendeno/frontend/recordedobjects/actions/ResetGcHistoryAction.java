/*
 * Offers an action, disabled at first, for resetting the garbage collector history. Performing it
 * does no reset itself; it only fires a resetGC property change with both values null, so
 * listeners must react to the property name alone.
 */
package com.zendeno.frontend.recordedobjects.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ResetGcHistoryAction extends ToolbarAction {
    public static final String RESET_GC_PROPERTY = "resetGC";

    private static final Icon RESET_ICON_16 = DialogUtil.loadIcon("reset_gc_16.png");
    private static final Icon RESET_ICON_24 = DialogUtil.loadIcon("reset_gc_24.png");

    public ResetGcHistoryAction() {
        putValue(Action.NAME, "Reset Garbage Collector History");
        putValue(Action.SMALL_ICON, RESET_ICON_16);
        putValue("largeIcon", RESET_ICON_24);
        putValue(Action.SHORT_DESCRIPTION, "Reset garbage collector history");
        putValue("toolbarText", new String[] { "Reset", "GC history" });
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        firePropertyChange(RESET_GC_PROPERTY, null, null);
    }
}
