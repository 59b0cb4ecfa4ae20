/*
 * A compact view selector bar for event views, which places itself above its own card panel in a
 * caller-supplied panel.
 */
package com.zendeno.frontend.events.view;

import com.welneria.framework.gui.viewselector.ViewItem;
import com.zendeno.frontend.panels.CardViewSelector;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

public class EventsViewSelectorBar extends CardViewSelector {

  public static final String SELECTOR_BAR_KEY = "eventsViewSelectorBar";

  public EventsViewSelectorBar() {
    // Starts with no view items.
    this(Collections.<ViewItem>emptyList());
  }

  public EventsViewSelectorBar(List<ViewItem> viewItems) {
    super(viewItems);
    setCompact(true);
  }

  /**
   * Replaces the panel's layout with a BorderLayout with a 5-pixel vertical gap, makes the panel
   * transparent, and puts the bar at the top with the card panel below it.
   */
  public void layoutIn(JPanel rootPanel) {
    rootPanel.setLayout(new BorderLayout(0, 5));
    rootPanel.setOpaque(false);
    rootPanel.add(this, BorderLayout.NORTH);
    rootPanel.add(getCardPanel(), BorderLayout.CENTER);
  }

  @Override
  protected String getListName() {
    return SELECTOR_BAR_KEY;
  }
}
