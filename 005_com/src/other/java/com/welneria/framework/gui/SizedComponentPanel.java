/*
 * Wraps one component in a BorderLayout. With a SizeGroup, it reports the group maximum as its
 * preferred width and/or height, so members match. Baseline queries go straight to the content.
 */
package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SizedComponentPanel extends JPanel {
  private final JComponent content;
  private SizeGroup group;

  public SizedComponentPanel(JComponent content, SizeGroup group) {

    this.content = content;
    this.group = group;
    if (group != null) {
      group.register(this);
    }
    setLayout(new BorderLayout());
    add(content, BorderLayout.CENTER);
    setOpaque(false);
    SwingUtils.attachWrapper((Component) this, content);
  }

  @Override
  public Dimension getPreferredSize() {
    // Starts from the content's own size. The group also reads getContentPreferredSize, not
    // getPreferredSize, so the two never call each other in a loop.
    Dimension size = getContentPreferredSize();
    if (group != null) {
      if (group.isMatchWidth()) {
        size.width = group.getMaxWidth();
      }
      if (group.isMatchHeight()) {
        size.height = group.getMaxHeight();
      }
    }
    return size;
  }

  public Dimension getContentPreferredSize() {
    return content.getPreferredSize();
  }

  protected JComponent getContent() {
    return content;
  }

  @Override
  public int getBaseline(int width, int height) {
    return getContent().getBaseline(width, height);
  }

  @Override
  public BaselineResizeBehavior getBaselineResizeBehavior() {
    return getContent().getBaselineResizeBehavior();
  }
}
