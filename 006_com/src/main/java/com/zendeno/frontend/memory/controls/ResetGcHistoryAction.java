/*
 * Toolbar action for resetting the garbage collector history of recorded objects. It holds no
 * data; it only announces the request with a RESET_GC_PROPERTY property change.
 * RecordedObjectsView registers as a listener and handles the reset.
 */
package com.zendeno.frontend.memory.controls;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * An action implementing the "Reset GC History" button of recorded objects.
 */
public class ResetGcHistoryAction extends ToolbarAction {
    /**
     * Event name that listeners compare against; RecordedObjectsView reacts to it in
     * propertyChange.
     */
    public static final String RESET_GC_PROPERTY = "resetGC";

    private static final Icon RESET_ICON_16 = FrontendUtil.loadImage("reset_gc_16.png"),
            RESET_ICON_24 = FrontendUtil.loadImage("reset_gc_24.png");

    public ResetGcHistoryAction() {
        super();
        putValue(NAME, "Reset Garbage Collector History");
        putValue(SMALL_ICON, RESET_ICON_16);
        putValue("largeIcon", RESET_ICON_24);
        putValue(SHORT_DESCRIPTION, "Reset garbage collector history");
        putValue("toolbarText", new String[]{"Reset", "GC history"});
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Both values are null on purpose. An action's property change is skipped only when both
        // values are non-null and equal, so this event is delivered on every press.
        firePropertyChange(RESET_GC_PROPERTY, null, null);
    }
}
