/*
 * Replaces the current object set with the objects retained by the rows picked in the classes
 * view. The rows and the object set count go into a list message, and a retained classes section
 * describes them.
 */
package com.zendeno.frontend.classtable.actions;

import com.zendeno.core.comm.c.request.ListMessage;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.i.c.details.RetainedClassesSection;
import com.zendeno.frontend.heapwalker2.ClassesView;
import com.zendeno.frontend.heapwalker.inspections.actions.ActionBase;

import java.awt.event.ActionEvent;
import java.util.Arrays;

public class UseRetainedObjectsAction
  extends ActionBase
{
  private ClassesView panel;
  
  public UseRetainedObjectsAction(ClassesView panel)
  {
    super(panel);
    this.panel = panel;
    putValue("Name", "Use Retained Objects");
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    HeapWalkerView view = panel.getView().getHeapWalker();
    HeapItemSummary[] summaries = panel.getUseActionName();
    // Arrays.asList wraps the array without copying it, so the message and the section work from
    // the same summaries.
    ListMessage message = new ListMessage(panel.getObjectSetCount(), Arrays.asList(summaries));
    RetainedClassesSection section = new RetainedClassesSection(summaries, view);
    panel.setObjectSet(message, section);
  }
}
