/*
 * Selects the picked rows, switches the row action to class ids, then fires the use step.
 */
package com.zendeno.frontend.classtable.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.heapwalker2.ClassesView;

import java.awt.event.ActionEvent;

public class UseSelectedClassesAction
  extends ToolbarAction
{
  private ClassesView panel;
  
  public UseSelectedClassesAction(ClassesView panel)
  {
    this.panel = panel;
    putValue("Name", "Use Selected java.lang.Class Objects");
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    panel.selectObjects(panel.getUseActionName());
    // Set before fireUse so that the use step runs with class ids.
    panel.getRowAction().setUseClassIds(true);
    panel.fireUse();
  }
}
