/*
 * Action that opens the heap walker on the current selection. The heap walker is looked up through
 * the frontend's services on each use. A selection provider that is also a HeapWalkerSelection is
 * passed on, and any other provider makes the heap walker show the whole heap. Enabling is
 * filtered: while connected with a recorder, a request to enable is replaced by the heap walker's
 * own canShow answer, and disabling always passes unchanged.
 */
package com.zendeno.frontend.trackeractions;

import com.commons.base.swing.BasicAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ProfilingSettings;
import com.zendeno.frontend.SelectionData;
import com.zendeno.frontend.support.values.SelectionProvider;
import com.zendeno.frontend.views.HeapWalkerModule;
import com.zendeno.frontend.views.heapwalker.HeapWalker;
import com.zendeno.frontend.views.memory.HeapWalkerSelection;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowInHeapWalkerAction extends BasicAction {
    private static final Icon selectionIcon = FrontendApplication.loadIcon("snapshot_selection_16.png");
    private static final Icon selectionLargeIcon = FrontendApplication.loadIcon("snapshot_selection_24.png");

    private SelectionProvider<SelectionData> selection;

    public ShowInHeapWalkerAction(SelectionProvider<SelectionData> selection) {
        this.selection = selection;

        putValue("Name", "Show Selection In Heap Walker");
        putValue("ShortDescription", "Show the current selection in the heap walker view, taking a new heap dump if necessary");
        putValue("SmallIcon", selectionIcon);
        putValue("largeIcon", selectionLargeIcon);
        putValue("toolbarText", new String[] {"Show in", "Heap Walker"});
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        HeapWalker heapWalker =
                ((HeapWalkerModule) selection.getFrontend().getServices().getService(HeapWalkerModule.class)).
                        getHeapWalker();

        if (selection instanceof HeapWalkerSelection) {
            heapWalker.showSelection((HeapWalkerSelection) selection);
        } else {
            heapWalker.showWholeHeap();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        ProfilingSettings profilingSettings = selection.getFrontend().getProfilingSettings();

        // with a live connection, the heap walker decides whether a selection can be shown
        if (enabled && profilingSettings.isConnected() && profilingSettings.hasRecorder()) {
            HeapWalker heapWalker =
                    ((HeapWalkerModule) selection.getFrontend().getServices().getService(HeapWalkerModule.class)).
                            getHeapWalker();

            enabled = heapWalker.canShow();
        }

        super.setEnabled(enabled);
    }
}
