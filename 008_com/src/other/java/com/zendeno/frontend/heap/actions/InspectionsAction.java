/*
 * Opens the inspections view for the current object set; apart from its name, tooltip and icon it
 * keeps HeapAction's behaviour, so its view key is inspections.
 */
package com.zendeno.frontend.heap.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;

import javax.swing.Icon;

public class InspectionsAction extends HeapAction {

    public InspectionsAction(ProfileViewPanel heap) {
        super(heap, "inspections");
        putValue("Name", "Inspections");
        putValue(SHORT_DESCRIPTION, "Apply inspections to the current object set");
        putValue(SMALL_ICON, INSPECTIONS_ICON);
    }

    private static final Icon INSPECTIONS_ICON = GuiHelper.loadIcon("heap_inspections_16.png");
}
