/*
 * Sets tree cell icons by node type after the base renderer has filled in text and state. Package
 * nodes get an array-container icon in array mode and a package icon otherwise. ArrayNode is
 * tested before ClassNode, so a node matching both types gets the array icon.
 */
package com.zendeno.frontend.classselect;

import com.welneria.framework.gui.tree.BaseTreeCellRenderer;
import com.zendeno.core.source.classes.tree.ArrayNode;
import com.zendeno.core.source.classes.tree.ClassNode;
import com.zendeno.core.source.classes.tree.PackageNode;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.ui.stacktrace.icons.Icons;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

public class ClassTreeRenderer extends BaseTreeCellRenderer {
  /**
   * Loaded once when the class loads and shared by all renderer instances.
   */
  private static final Icon arrayIcon = Resources.getIcon("array_16.png");
  private static final Icon arrayContainerIcon = Resources.getIcon("array_container_16.png");

  private boolean arrayMode;

  public ClassTreeRenderer(boolean arrayMode) {
    this.arrayMode = arrayMode;
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
          boolean leaf, int row, boolean hasFocus) {
    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    if(value instanceof PackageNode) {
      if(arrayMode) {
        setIcon(arrayContainerIcon);
      } else {
        setIcon(Icons.PACKAGE_ICON);
      }
    } else if(value instanceof ArrayNode) {
      setIcon(arrayIcon);
    } else if(value instanceof ClassNode) {
      setIcon(Icons.CLASS_ICON);
    }
    // Other node types keep the icon set by the base renderer; the same component instance is
    // returned for every cell.
    return this;
  }
}
