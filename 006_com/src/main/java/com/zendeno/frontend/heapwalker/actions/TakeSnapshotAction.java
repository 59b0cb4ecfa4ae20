/*
 * Toolbar action that asks the heap walker view to take a new heap dump when fired. The
 * constructor sets the name, tooltip, small and large icons and a two-word caption. The action
 * starts disabled, so it does nothing until other code enables it.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class TakeSnapshotAction extends ToolbarAction {

    private static final Icon SMALL_ICON = FrontendUtil.loadImage("snapshot_16.png");
    private static final Icon LARGE_ICON = FrontendUtil.loadImage("snapshot_24.png");

    private HeapWalkerView view;

    public TakeSnapshotAction(HeapWalkerView view) {
        this.view = view;
        putValue(NAME, "Take Heap Snapshot");
        putValue(SHORT_DESCRIPTION, "Take a new heap snapshot and browse it in the heap walker view");
        putValue("SmallIcon", SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        putValue("toolbarText", new String[] { "Take", "Snapshot" });

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The dump is started by the view. This action only forwards the click and keeps no state.
        view.takeHeapDump();
    }

}
