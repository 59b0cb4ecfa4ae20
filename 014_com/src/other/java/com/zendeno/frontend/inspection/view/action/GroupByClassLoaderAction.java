/*
 * Toolbar action that groups the instances of the current object set by class loader. It asks the
 * context's inspection runner to calculate the CLASS_LOADER_GROUPING inspection on that set.
 */
package com.zendeno.frontend.inspection.view.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.heapwalker.inspection.ClassesView;
import com.zendeno.frontend.inspection.type.InspectionDefinition;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class GroupByClassLoaderAction extends ToolbarAction {
    private static final Icon icon = IconLoader.load("probe_classes_16.png");

    private ClassesView owner;

    public GroupByClassLoaderAction(ClassesView owner) {
        this.owner = owner;
        putValue(Action.NAME, "Group By Class Loaders");
        // The HTML tooltip takes the inspection's name from its toString, so it always shows the
        // same name the inspection itself reports.
        putValue(Action.SHORT_DESCRIPTION,
            "<html>Group the instances in the current object set by their class loaders.<br>" +
            "Note: This is equivalent to invoking the \"" +
            InspectionDefinition.CLASS_LOADER_GROUPING.toString() +
            "\" inspection.");
        putValue(Action.SMALL_ICON, icon);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The current object set is read each time the action fires, not when the action is
        // created, so each click works on the set current at that moment.
        owner.getContext().getInspectionRunner().calculate(
            InspectionDefinition.CLASS_LOADER_GROUPING, owner.getContext().getCurrentObjectSet());
    }
}
