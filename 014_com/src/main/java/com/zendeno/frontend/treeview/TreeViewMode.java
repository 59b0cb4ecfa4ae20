/*
 * Two view modes, each with a display label, an icon loaded once through DialogUtil.loadIcon, and
 * a string key. fromId maps a key back to its mode, returning TREE for null and null for an
 * unknown key.
 */
package com.zendeno.frontend.treeview;

import com.welneria.framework.selection.Keyed;
import com.zendeno.frontend.DialogUtil;

import javax.swing.Icon;

public enum TreeViewMode implements Keyed {
  TREE("Tree", "tree_13.png", "tree"),
  TREE_MAP("Tree Map", "treemap_13.png", "treemap");

  public static TreeViewMode fromId(String id) {
    if (id == null) {
      return TREE;
    }
    for (TreeViewMode mode : values()) {
      if (mode.getKey().equals(id)) {
        return mode;
      }
    }
    return null;
  }

  private String label;
  private String id;
  private Icon icon;

  TreeViewMode(String label, String icon, String id) {
    this.label = label;
    this.id = id;
    this.icon = DialogUtil.loadIcon(icon);
  }

  public Icon getIcon() {
    return icon;
  }

  @Override
  public String toString() {
    return label;
  }

  @Override
  public String getKey() {
    return id;
  }
}
