/*
 * Opens the biggest-objects view, which lists the objects with the largest retained size, and
 * picks its view key from the heap walker's request state.
 */
package com.zendeno.frontend.heap.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;

import javax.swing.Icon;

public class BiggestObjectsAction extends HeapAction {
    private static final Icon BIGGEST_OBJECTS_ICON = GuiHelper.loadIcon("heap_biggest_objects_16.png");


    public BiggestObjectsAction(ProfileViewPanel heap) {
        super(heap, "biggestObjects");
        putValue("Name", "Biggest Objects");
        putValue(SHORT_DESCRIPTION, "Show the objects with the the biggest retained size in the current object.");
        putValue(SMALL_ICON, BIGGEST_OBJECTS_ICON);
    }

    @Override
    protected String getViewKey() {
        // With no request pending, the key becomes the prefix plus retainedSizeNotice, giving
        // biggestObjectsretainedSizeNotice; otherwise the plain biggestObjects key is used.
        if (!getHeap().getHeapWalker().isRequestPending()) {
            return getNamePrefix() + "retainedSizeNotice";
        }
        return super.getViewKey();
    }
}
