/*
 * Tree node for one inspection type that builds its parameter panel by reflection. The type's
 * implementation class needs a public constructor taking an InspectionType and a RefreshHandler,
 * in that order, which receives this node's inspection and refresh handler.
 */
package com.zendeno.frontend.inspection;

import com.zendeno.frontend.heapwalker2.RefreshHandler;
import com.zendeno.frontend.inspection.parameter.ParameterPanel;

import javax.swing.tree.DefaultMutableTreeNode;

public class InspectionNode
  extends DefaultMutableTreeNode
{
  private InspectionType inspection;
  private ParameterPanel handler;
  
  public InspectionNode(InspectionType inspection, RefreshHandler refreshHandler)
  {
    this.inspection = inspection;
    try
    {
      handler = ((ParameterPanel)inspection.getImplementationClass().getConstructor(new Class[] { InspectionType.class, RefreshHandler.class }).newInstance(new Object[] { inspection, refreshHandler }));
    }
    catch (Exception e)
    {
      // A failed construction is only printed, so handler stays null and getHandler returns null.
      e.printStackTrace();
    }
  }
  
  public ParameterPanel getHandler()
  {
    return handler;
  }
  
  public InspectionType getInspection()
  {
    return inspection;
  }
  
  @Override
  public String toString()
  {
    return inspection.toString();
  }
}
