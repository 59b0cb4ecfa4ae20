/*
 * Base view for graphs whose canvas is an IntervalSelectionGraph. It owns the action that clears
 * the selected intervals and supplies the IntervalSelectionAction popup menu. getSelectionMode
 * returns NONE here, which turns selection off in both the menu and the canvas unless a subclass
 * returns another mode.
 */
package com.zendeno.frontend.d.b.charts;

import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.timeline.actions.ClearSelectionAction;
import com.zendeno.session.view.GraphView;

public abstract class IntervalGraphBase
  extends AbstractGraphView
{
  private ClearSelectionAction selectAction;
  
  public IntervalGraphBase(SectionContainer sectionContainer)
  {
    super(sectionContainer);
  }
  
  public IntervalGraphBase(SectionContainer sectionContainer, IconResources iconResources)
  {
    super(sectionContainer, iconResources);
  }
  
  @Override
  protected void onInit()
  {
    super.onInit();
    
    selectAction = new ClearSelectionAction(this);
  }
  
  /**
   * The canvas must be an IntervalSelectionGraph. Clearing also disables the select action, and
   * then the chart is refreshed.
   */
  public void resetSelection()
  {
    ((IntervalSelectionGraph) getCanvas()).clearIntervals();
    ((IntervalSelectionGraph) getCanvas()).getChart().refresh();
  }
  
  public ClearSelectionAction getSelectAction()
  {
    return selectAction;
  }
  
  @Override
  protected BookmarkMenu createPopupMenu()
  {
    return new IntervalSelectionAction(this);
  }
  
  public SelectionMode getSelectionMode()
  {
    return SelectionMode.NONE;
  }
  
  public GraphView getGraphOptions()
  {
    return (GraphView) getViewSettings();
  }
}
