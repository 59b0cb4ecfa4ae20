/*
 * Button listener that opens its panel's filter tree view on each action, reusing the view after
 * the first click.
 */
package com.zendeno.frontend.filters;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowTreeListener implements ActionListener {

  final DefineFiltersPanel panel;

  ShowTreeListener(DefineFiltersPanel panel) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    panel.showFilterTree();
  }
}
