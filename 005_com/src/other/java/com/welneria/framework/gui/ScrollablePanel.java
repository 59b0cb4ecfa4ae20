/*
 * Builds its own ScrollPane around itself and serves as that pane's view, so callers add
 * getScrollPane or getViewComponent to a container. The panel always matches the viewport width,
 * so there is no horizontal scrolling. It fills the viewport height only while its content is
 * shorter. Its preferred size is its minimum size, cached for that height check.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;

import net.miginfocom.swing.MigLayout;

public class ScrollablePanel extends JPanel implements Scrollable {
  private ScrollPane scrollPane = new ScrollPane(this);
  private Dimension cachedPreferredSize;

  /**
   * Wraps any panel in a new ScrollablePanel and returns the pane, so that panel gets the same
   * scrolling.
   */
  public static JComponent wrapInScrollPane(JPanel panel) {
    ScrollablePanel scrollPanel = new ScrollablePanel();
    scrollPanel.setLayout(new MigLayout("insets 0", "[grow, fill]"));
    scrollPanel.add(panel, "grow, pushy");

    return scrollPanel.getScrollPane();
  }

  public ScrollablePanel(LayoutManager layout) {
    super(layout);
    scrollPane.applyDefaults();
    // Disable horizontal scrolling
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.getViewport().setOpaque(false);
    scrollPane.setOpaque(false);
  }


  public ScrollablePanel() {
    this(null);
  }

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 10;
  }

  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 100;
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    return true;
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    // Example: preferred height 300 in a 500-pixel viewport stretches the panel to 500, while 800
    // keeps its height and scrolls. The result is false before the first getPreferredSize. It is
    // also false while the ScrollPane constructor runs and this field is still null.
    return scrollPane != null && cachedPreferredSize != null
        && cachedPreferredSize.height < scrollPane.getViewport().getHeight();
  }

  @Override
  public Dimension getPreferredSize() {
    cachedPreferredSize = getMinimumSize();
    return cachedPreferredSize;
  }

  public ScrollPane getScrollPane() {
    return scrollPane;
  }

  public JComponent getViewComponent() {
    return scrollPane != null ? scrollPane : this;
  }
}
