/*
 * MigLayout gap strings, and an empty border that indents three pixels on the left, shared by the
 * padded tree panels.
 */
package com.zendeno.frontend.objecttree;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class PanelPadding
{
  public static String getFilterInsets() {
    return "0 5 0 5";
  }

  public static String getTreeInsets() {
    return "0 5 0 0";
  }

  public static void applyLeftIndent(JPanel panel) {
    panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
  }
}
