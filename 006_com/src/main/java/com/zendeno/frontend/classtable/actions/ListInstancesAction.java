/*
 * Turns the rows picked in a classes view into a new object set. It reads the rows, chooses a
 * package or class section to describe them, and builds either a class-id request or a list
 * message. It then passes both to setObjectSet. useClassIds acts as a one-shot flag:
 * setUseClassIds turns it on, and each run that gets past the null check clears it at the end.
 */
package com.zendeno.frontend.classtable.actions;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.IdentifierType;
import com.zendeno.core.comm.c.request.ItemsRequest;
import com.zendeno.core.comm.c.request.ListResponse;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.core.model.HeapItemGroup;
import com.zendeno.frontend.i.c.details.ClassObjectsSection;
import com.zendeno.frontend.i.c.details.ClassReport;
import com.zendeno.frontend.i.c.details.PackagesSection;
import com.zendeno.frontend.heapwalker2.ClassesView;
import com.zendeno.frontend.heapwalker.inspections.actions.ActionBase;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListInstancesAction
  extends ActionBase
{
  private boolean useClassIds;
  private ClassesView panel;
  
  public ListInstancesAction(ClassesView panel)
  {
    super(panel);
    this.panel = panel;
  }
  
  public void setUseClassIds(boolean useClassIds)
  {
    this.useClassIds = useClassIds;
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    HeapItemSummary[] summaries = panel.getUseActionName();
    // Without rows nothing happens, and useClassIds keeps its value for the next run.
    if (summaries == null) {
      return;
    }
    super.actionPerformed(e);
    boolean containsPackages = false;
    // Only a package grouping can produce group rows, and a single group row is enough to choose
    // the package section.
    if (panel.getGrouping() == GroupingType.PACKAGE)
    {
      HeapItemSummary[] candidates = summaries;
      for (HeapItemSummary summary1 : candidates)
      {
        if ((summary1 instanceof HeapItemGroup))
        {
          containsPackages = true;
          break;
        }
      }
    }
    ClassObjectsSection section;
    if (containsPackages) {
      section = new PackagesSection(summaries, useClassIds, panel.getView().getHeapWalker());
    } else {
      section = new ClassReport(summaries, useClassIds, panel.getView().getHeapWalker());
    }
    BaseMessage message;
    if (useClassIds)
    {
      // Rows whose class does not resolve in the snapshot index add no ids, so the id list can end
      // up empty.
      ClassLookup classNameMap = panel.getView().getHeapWalker().getSnapshotSession().getIndex();
      List classIds = new ArrayList<>();
      for (HeapItemSummary summary : summaries)
      {
        if (summary.hasResolvableClass(classNameMap)) {
          classIds.addAll(summary.getClassIds());
        }
      }
      message = new ItemsRequest(0, classIds, IdentifierType.CLASS_ID);
    }
    else
    {
      // Without class ids, the rows themselves and the view's object set count make up the
      // message.
      message = new ListResponse(panel.getObjectSetCount(), Arrays.asList(summaries), false);
    }
    panel.setObjectSet(message, section);
    
    // Cleared so that later runs list instances unless the flag is set again.
    useClassIds = false;
  }
}
