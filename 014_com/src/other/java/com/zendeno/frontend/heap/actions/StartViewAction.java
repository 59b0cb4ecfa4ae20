/*
 * Toolbar action that takes the heap walker history back to its overview. The constructor fills in
 * the label, tooltip, icons and two-word toolbar text, and leaves the action disabled. Triggering
 * it calls showOverview on the history it was built with.
 */
package com.zendeno.frontend.heap.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.heapwalker.HeapWalkerHistory;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class StartViewAction extends ToolbarAction {

    private static final Icon SMALL_ICON = IconLoader.loadIcon("home_16.png");
    private static final Icon LARGE_ICON = IconLoader.loadIcon("home_24.png");
    /**
     * Despite its name, this field holds the history object, not a view.
     */
    private HeapWalkerHistory view;

    public StartViewAction(HeapWalkerHistory view) {
        this.view = view;
        putValue(NAME, "Heap Walker Start View");
        putValue(SHORT_DESCRIPTION, "Go to to the classes view of the heap walker and set the current object " +
                "set to all objects on the heap");
        putValue("SmallIcon", SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        putValue("toolbarText", new String[]{"Go To", "Start"});
        // The action stays disabled until other code enables it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.showOverview();
    }
}
