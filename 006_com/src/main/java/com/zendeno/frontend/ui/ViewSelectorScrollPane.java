/*
 * Scroll pane for the selector bar whose minimum height is its preferred height, so the layout
 * cannot squeeze the one-row bar vertically while its width may still shrink.
 */
package com.zendeno.frontend.ui;

import com.jidesoft.swing.SimpleScrollPane;

import java.awt.Component;
import java.awt.Dimension;

class ViewSelectorScrollPane extends SimpleScrollPane {

  final ViewSelectorBase owner;

  ViewSelectorScrollPane(ViewSelectorBase owner, Component view) {
    super(view);
    this.owner = owner;
  }

  @Override
  public Dimension getMinimumSize() {
    Dimension size = super.getMinimumSize();
    size.height = getPreferredSize().height;
    return size;
  }

}
