/*
 * Defines a toolbar action that starts the group-instances-by-class-loader inspection on the heap
 * walker's current selection, with its name, tooltip and icon set in the constructor.
 */
package com.zendeno.frontend.allocation.table.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.ClassesView;
import com.zendeno.frontend.inspection.type.InspectionType;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class GroupByClassLoaderAction extends ToolbarAction
{
    /**
     * Loaded once when the class is initialised and shared by every instance.
     */
    private static final Icon CLASS_ICON = DialogUtil.loadIcon("probe_classes_16.png");

    private ClassesView owner;

    public GroupByClassLoaderAction(ClassesView owner)
    {
        this.owner = owner;
        setName4(HeapWalkerMessages.getString("group.by.class.loaders.action"));
        // The tooltip text is formatted with the inspection type's string form as its only
        // argument.
        putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("group.by.class.loaders.description",
                new Object[]{InspectionType.GROUP_INSTANCES_BY_LOADER.toString()}));
        putValue(Action.SMALL_ICON, CLASS_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The inspection runner and the selected objects are both fetched from the heap walker at
        // click time, so the current selection is used.
        owner.getHeapWalker().getInspectionRunner().startInspection(InspectionType.GROUP_INSTANCES_BY_LOADER, owner.getHeapWalker().getSelectedObjects());
    }
}
