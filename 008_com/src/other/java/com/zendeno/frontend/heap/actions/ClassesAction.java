/*
 * Opens the classes view, which lists every class in the current object set with its object count;
 * it adds only a name, tooltip and icon to HeapAction, whose default view key here is classes.
 */
package com.zendeno.frontend.heap.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;

import javax.swing.Icon;

public class ClassesAction extends HeapAction {

    public ClassesAction(ProfileViewPanel heap) {
        super(heap, "classes");
        putValue("Name", "Classes");
        putValue(SHORT_DESCRIPTION, "Show all classes comprising the current object set with the number of allocated objects.");
        putValue(SMALL_ICON, CLASSES_ICON);
    }

    private static final Icon CLASSES_ICON = GuiHelper.loadIcon("heap_classes_16.png");
}
