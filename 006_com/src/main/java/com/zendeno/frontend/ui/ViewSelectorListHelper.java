/*
 * Adjusts navigation list painting for the selector bar: row bounds shrink by MARGIN, selected
 * rows are drawn with the rollover painting, and the selection color comes from UI defaults.
 */
package com.zendeno.frontend.ui;

import com.jidesoft.navigation.NavigationList.NavigationListHelper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.UIManager;

class ViewSelectorListHelper extends NavigationListHelper {

  final ViewSelectorList owner;

  ViewSelectorListHelper(ViewSelectorList owner) {
    super(owner);
    this.owner = owner;
  }

  @Override
  public Rectangle getRowBounds(int row) {
    Rectangle bounds = super.getRowBounds(row);
    // With MARGIN 4, a row 120 pixels wide is reported as 116, leaving a gap before the next item.
    bounds.width -= ViewSelectorBase.MARGIN;
    return bounds;
  }

  protected void paintSelectedRow(Graphics g, JComponent component, int row) {
    super.paintRolloverRow(g, component, row);
  }

  protected Color getSelectionColor(JComponent component) {
    // Falls back to the tree selection background when the navigation key is absent; the result is
    // null if neither key is defined.
    Color color = UIManager.getColor("NavigationComponent.selectionBackground");
    if (color == null) {
      color = UIManager.getColor("Tree.selectionBackground");
    }
    return color;
  }

}
