/*
 * A stripped-down tree: the renderer gets an empty border, the bare tree component is used as is
 * with the navigation icon ignored, and the minimum and maximum sizes both equal the preferred
 * size.
 */
package com.welneria.framework.gui.nodes;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeModel;

public class CompactTree extends TreeBase {

  public CompactTree(int model) {
    super(model, null);
  }

  @Override
  protected ViewSelectorTree createRenderer(DefaultTreeModel model) {
    return new ViewSelectorTree(model, this) {
      @Override
      protected Border createBorder() {
        return BorderFactory.createEmptyBorder();
      }
    };
  }

  @Override
  protected JComponent createComponent(Icon navIcon) {
    return getTreeComponent();
  }

  /**
   * Layouts that respect these bounds can neither stretch nor shrink the tree.
   */
  @Override
  public Dimension getMaximumSize() {
    return getPreferredSize();
  }

  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

}
