/*
 * Popup menu for interval graphs. When the owner's selection mode is not NONE, it adds items that
 * select from the start up to the clicked position or from that position to the end, plus the
 * owner's clear-selection action. Clicks on those two items go to the owner's
 * IntervalSelectionGraph canvas with the menu's index, and every other source is passed to the
 * superclass.
 */
package com.zendeno.frontend.d.b.charts;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendUtil;

public class IntervalSelectionAction
  extends BookmarkMenu
{
  private static final Icon upToHereIcon = FrontendUtil.loadImage("selection_uptohere_16.png");
  private static final Icon fromHereIcon = FrontendUtil.loadImage("selection_fromhere_16.png");
  
  private JMenuItem upToHereItem;
  private JMenuItem fromHereItem;
  
  public IntervalSelectionAction(IntervalGraphBase context)
  {
    this(context, true);
  }
  
  /**
   * When buildActions is false, initialize is not called here, and that call is left to the
   * caller.
   */
  protected IntervalSelectionAction(IntervalGraphBase context, boolean buildActions)
  {
    super(context);
    if (buildActions) {
      initialize();
    }
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    IntervalSelectionGraph intervalSelectionGraph = (IntervalSelectionGraph) getOwner().getCanvas();
    Object source = e.getSource();
    if (source == upToHereItem) {
      intervalSelectionGraph.selectUpToHere(getIndex());
    } else if (source == fromHereItem) {
      intervalSelectionGraph.selectFromHere(getIndex());
    } else {
      super.actionPerformed(e);
    }
  }
  
  @Override
  protected void populate(MenuBuilder menuBuilder)
  {
    super.populate(menuBuilder);
    
    IntervalGraphBase intervalGraph = (IntervalGraphBase) getOwner();
    // The two items are recreated on each populate, and actionPerformed compares event sources
    // against the most recent pair.
    if (intervalGraph.getSelectionMode() != SelectionMode.NONE)
    {
      upToHereItem = new JMenuItem("Select Up To Here", upToHereIcon);
      upToHereItem.addActionListener(this);
      fromHereItem = new JMenuItem("Select From Here", fromHereIcon);
      fromHereItem.addActionListener(this);
      
      menuBuilder.addItem(upToHereItem, MenuBuilder.PRIORITY_HIGH);
      menuBuilder.addItem(fromHereItem, MenuBuilder.PRIORITY_HIGH);
      menuBuilder.addAction(intervalGraph.getSelectAction(), Integer.valueOf(MenuBuilder.PRIORITY_HIGH.intValue() + 10));
      
      menuBuilder.addSeparator(Integer.valueOf(MenuBuilder.PRIORITY_HIGH.intValue() + 10));
    }
  }
}
