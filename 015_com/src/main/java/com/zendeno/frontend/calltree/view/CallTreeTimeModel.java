/*
 * Time-scoped tree model. It passes the root node, error count type and display unit to the base
 * with TreeScope.TIME, and builds a CallsOrEventsModel from the base's call mode.
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.core.request.CommandType;
import com.zendeno.frontend.common.ui.DataModel;
import com.zendeno.frontend.common.ui.tree.TreeScope;
import com.zendeno.frontend.views.panels.tracking.CallsModelBase;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;
import com.zendeno.frontend.views.panels.tracking.TreeModelBase;
import com.zendeno.settings.option.TimeDisplayUnit;

public class CallTreeTimeModel
        extends TreeModelBase
{
  public CallTreeTimeModel(ThreadTreeNode rootNode, CommandType errorCount, TimeDisplayUnit displayUnit)
  {
    super(rootNode, errorCount, TreeScope.TIME, displayUnit);
  }

    @Override
    public CallsModelBase createModel() {
      return new CallsOrEventsModel(isCallMode());
    }

    @Override
    public DataModel createDataModel() {
      // Every call returns a new calls-or-events model rather than a shared one.
      return createModel();
    }
}
