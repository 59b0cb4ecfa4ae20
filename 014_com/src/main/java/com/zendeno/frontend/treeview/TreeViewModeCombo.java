/*
 * Combo box listing every TreeViewMode as text next to its icon. It can select a mode from its
 * string key, and it has a fixed component name.
 */
package com.zendeno.frontend.treeview;

import com.welneria.framework.gui.ModeComboBox;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class TreeViewModeCombo extends ModeComboBox<TreeViewMode> {
  public static final String VIEW_MODE_NAME = "treeViewMode";
  /**
   * Resolves the key through TreeViewMode.fromId, so a null key selects TREE. An unknown key
   * prints to stderr, leaves the selection unchanged and returns false.
   */
  public boolean selectByName(String name) {
    TreeViewMode mode = TreeViewMode.fromId(name);
    if (mode == null) {
      System.err.println("Could not find tree view mode with name \"" + name + "\"");
      return false;
    } else {
      setMode(mode);
      return true;
    }
  }

  public TreeViewModeCombo() {
    super(TreeViewMode.values(), ModeComboBox.DisplayMode.TEXT);
    setName(VIEW_MODE_NAME);
    setRenderer(new TreeViewModeRenderer());
  }

  public TreeViewMode getSelectedMode() {
    return (TreeViewMode) getSelectedItem();
  }

  public void setMode(TreeViewMode value) {
    setSelectedItem(value);
  }

  private class TreeViewModeRenderer extends DefaultListCellRenderer {
    private TreeViewModeRenderer() {
      // Widens the gap between the mode icon and its label.
      setIconTextGap(8);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused) {
      // Without a list the superclass step is skipped, so only the icon of the reused label
      // changes.
      if (list != null) {
        super.getListCellRendererComponent(list, value, index, selected, focused);
      }
      TreeViewMode mode = (TreeViewMode) value;
      setIcon(mode.getIcon());
      return this;
    }
  }
}
