/*
 * Component for a call tree analysis that fills its toolbar menu in a fixed order. Inherited
 * entries come first, then the owner's page tabs in the default group, and then whatever the
 * current view adds.
 */
package com.zendeno.frontend.analysis.view;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.toplevel.common.calltree.NodeComponent;
import com.zendeno.frontend.ui.stacktrace.model.ViewModel;

public class ViewComponent
  extends NodeComponent
{
  public ViewComponent(CallTreeAnalysis calltree)
  {
    super(calltree);
  }
  
  protected CallTreeAnalysis getOwner()
  {
    // Uses the superclass model directly, because the getModel override calls this method.
    return (CallTreeAnalysis)super.getModel();
  }
  
  @Override
  protected void configureLayout(MenuBuilder layout)
  {
    super.configureLayout(layout);
    layout.add(getOwner().getPages().getTabs(), MenuBuilder.DEFAULT_GROUP);
    // The current view must not be null, or configuration throws here.
    getOwner().getCurrentView().configure(layout);
  }
  
  @Override
  protected ViewModel getModel()
  {
    return getOwner();
  }
}
