/*
 * Toolbar action whose trigger calls confirmDiscard on the heap walker view it was built with. The
 * constructor sets the label, tooltip, icons and two-word toolbar text, and leaves the action
 * disabled.
 */
package com.zendeno.frontend.heap.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class TakeSnapshotAction extends ToolbarAction {

    /**
     * This field is public, so code outside this class can read the small icon; the large icon
     * stays private.
     */
    public static final Icon SMALL_ICON = IconLoader.loadIcon("snapshot_16.png");
    private static final Icon LARGE_ICON = IconLoader.loadIcon("snapshot_24.png");
    private HeapWalkerView view;

    public TakeSnapshotAction(HeapWalkerView view) {
        this.view = view;
        putValue(NAME, "Take Heap Snapshot");
        putValue(SHORT_DESCRIPTION, "Take a new heap snapshot and browse it in the heap walker view");
        putValue("SmallIcon", SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        putValue("toolbarText", new String[]{"Take", "Snapshot"});
        // The action starts disabled until other code enables it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.confirmDiscard();
    }
}
