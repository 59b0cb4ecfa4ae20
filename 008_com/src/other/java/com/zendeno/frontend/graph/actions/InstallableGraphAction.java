package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.E.A.actions.LayoutAction;
import com.zendeno.frontend.heapwalker.references.actions.PathToGcRootAction;

/**
 * Layout action whose name, icons and other values come from PathToGcRootAction.configure, not
 * from its own putValue calls.
 */
public class InstallableGraphAction extends LayoutAction
{
  public InstallableGraphAction()
  {
    PathToGcRootAction.configure(this);
  }
}
