/*
 * Toolbar action that groups the current object set by class loader. It hands the class-loader
 * grouping inspection, together with the classes view's action, to the inspections view.
 */
package com.zendeno.frontend.classtable.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.heapwalker2.ClassesView;
import com.zendeno.frontend.inspection.InspectionType;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class GroupByClassLoaderAction
  extends ToolbarAction
{
  private static final Icon CLASS_LOADER_ICON = FrontendUtil.loadImage("probe_classes_16.png");
  private ClassesView panel;
  
  public GroupByClassLoaderAction(ClassesView panel)
  {
    this.panel = panel;
    putValue("Name", "Group By Class Loaders");
    // The tooltip is HTML, so <br> breaks it into two lines and the inspection's display name is
    // quoted inside it.
    putValue("ShortDescription", "<html>Group the instances in the current object set by their class loaders.<br>Note: This is equivalent to invoking the \"" + InspectionType.CLASS_LOADER_GROUPING.toString() + "\" inspection.");
    putValue("SmallIcon", CLASS_LOADER_ICON);
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Routing through the inspections view matches the tooltip's note that this equals running
    // that inspection.
    panel.getView().getInspectionsView().setInspectionResult(InspectionType.CLASS_LOADER_GROUPING, panel.getView().getClassesAction());
  }
}
