package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel that wraps a given component. If a LayoutSizes object is given, the
 * preferred width and/or height of the panel can be fixed by it, so that
 * several wrapped components can share the same size.
 *
 * Subclasses can override {@link #getComponentPreferredSize()} and
 * {@link #getWrappedComponent()}.
 */
public class ComponentWrapperPanel extends JPanel {
  /**
   * Wrapped component; it is added once in the constructor and never replaced.
   */
  private final JComponent component;
  private LayoutSizes sizes;

  /**
   * A non-null sizes registers this panel with it, so the shared maximum width and height can take
   * this panel into account.
   */
  public ComponentWrapperPanel(JComponent component, LayoutSizes sizes) {
    this.component = component;
    this.sizes = sizes;
    if (sizes != null) {
      sizes.addItem(this);
    }
    setLayout(new BorderLayout());
    add(component, BorderLayout.CENTER);
    setOpaque(false);
  }

  @Override
  public Dimension getPreferredSize() {
    // Starts from the wrapped size, then overwrites only the axes that sizes marks as fixed. A
    // null sizes leaves the component's own preferred size unchanged.
    Dimension dim = getComponentPreferredSize();
    // Adjust width and/or height if necessary
    if (sizes != null) {
      if (sizes.isFixedWidth()) {
        dim.width = sizes.maxWidth();
      }
      if (sizes.isFixedHeight()) {
        dim.height = sizes.maxHeight();
      }
    }
    return dim;
  }

  public Dimension getComponentPreferredSize() {
    return component.getPreferredSize();
  }

  protected JComponent getWrappedComponent() {
    return component;
  }

  /**
   * Baseline queries go to the wrapped component, so baseline alignment in the parent layout
   * follows the inner component, not this panel.
   */
  @Override
	public int getBaseline(int width, int height) {
    return getWrappedComponent().getBaseline(width, height);
  }

  @Override
	public Component.BaselineResizeBehavior getBaselineResizeBehavior() {
    return getWrappedComponent().getBaselineResizeBehavior();
  }
}
