package com.zendeno.frontend.calltree2;

import com.zendeno.frontend.tree.AbstractBarIcon;
import com.zendeno.session.view.Metric;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icon of a call tree row: the node icon followed by a bar whose length is the node's share of the
 * total, up to 50 pixels for 100%. The bar is left out when the view settings hide percentage
 * bars.
 */
public class CallTreeNodeBars extends AbstractBarIcon {

  private static final int ICON_SIZE = 16;
  private static final int GAP = 2;

  private AbstractCallTreeView view;
  private CallTreeNode node;

  public CallTreeNodeBars(AbstractCallTreeView view) {
    this.view = view;
  }

  /**
   * Must be called before the icon is measured or painted.
   */
  public void setNode(CallTreeNode node) {
    this.node = node;
  }

  @Override
  public int getIconWidth() {
    int width = ICON_SIZE;
    if (isBarShown()) {
      width += GAP + Math.abs(getBarValue());
    }
    return width;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    Icon icon = node.getIcon();
    if (icon != null && g != null) {
      icon.paintIcon(c, g, x, y);
    }
    if (isBarShown()) {
      paintBar(g, x + ICON_SIZE + GAP, y);
    }
  }

  /**
   * For example a share of "24.7" percent gives (int) 12.35, so 12 pixels.
   */
  @Override
  protected int getBarValue() {
    if (node == null || node.getCallNode() == null) {
      return 0;
    }
    float percent = Float.parseFloat(node.formatPercent());
    return (int) (maxWidth * percent / 100);
  }

  @Override
  protected int getOverflowWidth(int barValue) {
    // A share never exceeds 100%, so there is no overflow segment.
    return 0;
  }

  /**
   * Views without time settings, such as the allocation views, always show the bar.
   */
  private boolean isBarShown() {
    Metric settings = view.getSnapshotStore();
    return settings == null || settings.isShowPercentageBar();
  }
}
