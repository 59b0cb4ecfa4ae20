/*
 * Popup menu that, for zoomable charts, adds "Select Up To Here" and "Select From Here" items plus
 * the chart's support helper action. Choosing an item calls the graph's selectUpTo or selectFrom
 * with the clicked index; any other action goes to the superclass.
 */
package com.zendeno.frontend.chart;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ui.components.ImportContext;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;

public class GraphMenuBase extends BookmarkMenu {
  private static final Icon upToHereIcon = FrontendUtil.loadImage("selection_uptohere_16.png");
  private static final Icon fromHereIcon = FrontendUtil.loadImage("selection_fromhere_16.png");
  private JMenuItem selectUpToItem;
  private JMenuItem selectFromItem;

  public GraphMenuBase(TypedChart chart) {
    this(chart, true);
  }

  /**
   * With b false, init is not called here, so the caller must run it.
   */
  protected GraphMenuBase(TypedChart chart, boolean b) {
    super(chart);
    if (b) {
      init();
    }
  }

  public void actionPerformed(ActionEvent e) {
    GraphBase graph = (GraphBase) getView().getGraph();
    Object source = e.getSource();
    if (source == selectUpToItem) {
      // The clicked index is passed as an x, which selectUpTo and selectFrom convert through
      // positionOf.
      graph.selectUpTo(getClickedIndex());
    } else if (source == selectFromItem) {
      graph.selectFrom(getClickedIndex());
    } else {
      super.actionPerformed(e);
    }
  }

  protected void build(ImportContext context) {
    super.build(context);
    TypedChart chart = (TypedChart) getOwnerView();
    if (chart.isZoomable()) {
      selectUpToItem = new JMenuItem("Select Up To Here", upToHereIcon);
      selectUpToItem.addActionListener(this);
      selectFromItem = new JMenuItem("Select From Here", fromHereIcon);
      selectFromItem.addActionListener(this);
      context.appendItem(selectUpToItem, ImportContext.GROUP_LOW);
      context.appendItem(selectFromItem, ImportContext.GROUP_LOW);
      context.addActionLast(chart.getSupportHelper(), ImportContext.GROUP_LOW);
      context.addSpacerLast(ImportContext.GROUP_LOW);
    }
  }
}
