/*
 * Shared spacing for bordered tree views: MigLayout gap strings for the search field and the tree,
 * and a three-pixel left empty border for card panels.
 */
package com.zendeno.frontend.treeview;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class PanelInsets {

  public static String getTopInsets() {
    return "0 5 0 5";
  }

  public static String getBottomInsets() {
    return "0 5 0 0";
  }

  public static void applyEmptyBorder(JPanel panel) {
    panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
  }
}
