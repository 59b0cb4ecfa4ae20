/*
 * Toolbar action that sends the heap walker back to its start view. It does this by calling
 * recordOverviewEdit on the undo support it was given, not by changing any view itself. The
 * constructor sets the name, tooltip, small and large icons and caption, and leaves the action
 * disabled until other code enables it.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.heapwalker.HeapWalkerUndoSupport;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class StartViewAction extends ToolbarAction {

    private static final Icon SMALL_ICON = FrontendUtil.loadImage("home_16.png");
    private static final Icon LARGE_ICON = FrontendUtil.loadImage("home_24.png");

    private HeapWalkerUndoSupport undoSupport;

    public StartViewAction(HeapWalkerUndoSupport undoSupport) {
        this.undoSupport = undoSupport;
        putValue(NAME, "Heap Walker Start View");
        putValue(SHORT_DESCRIPTION, "Go to to the classes view of the heap walker and set the current object set to all objects on the heap");
        putValue("SmallIcon", SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        putValue("toolbarText", new String[] { "Go To", "Start" });

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The whole move goes through the undo support. This action holds no view reference and
        // does not touch any panel directly.
        undoSupport.recordOverviewEdit();
    }

}
