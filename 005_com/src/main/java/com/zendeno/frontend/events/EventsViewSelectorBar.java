/*
 * Provides a compact card-view selector for event views and places it above its card panel inside
 * a host panel.
 */
package com.zendeno.frontend.events;

import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.frontend.bookmarks.CardViewSelector;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

public class EventsViewSelectorBar extends CardViewSelector {
  public static final String SELECTOR_BAR_NAME = "eventsViewSelectorBar";

  /**
   * Starts with no view nodes; the selector is still created in compact mode.
   */
  public EventsViewSelectorBar() {
    this(Collections.emptyList());
  }

  public EventsViewSelectorBar(List<Node2> viewNodes) {
    super(viewNodes);
    setCompact(true);
  }

  /**
   * Sets a BorderLayout with a 5-pixel vertical gap on the target and makes it non-opaque. It then
   * puts this selector in the north slot and its card panel in the center.
   */
  public void layoutIn(JPanel target) {
    target.setLayout(new BorderLayout(0, 5));
    target.setOpaque(false);
    target.add(this, BorderLayout.NORTH);
    target.add(getCardPanel(), BorderLayout.CENTER);
  }

  @Override
  protected String getListName() {
    return SELECTOR_BAR_NAME;
  }
}
