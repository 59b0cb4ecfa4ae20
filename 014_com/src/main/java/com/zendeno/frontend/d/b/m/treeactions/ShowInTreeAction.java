/*
 * Action labelled "Show In Tree" that, when fired, asks the navigator's legend to run
 * showInTree(), reaching the navigator through the shared TreeAction context.
 */
package com.zendeno.frontend.d.b.m.treeactions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.treeview.TreeNavigator;

import java.awt.event.ActionEvent;

public class ShowInTreeAction extends TreeAction {
  public ShowInTreeAction(TreeNavigator model) {
    this(new TreeAction.ModelContext(model));
  }

  public ShowInTreeAction(TreeMapAware treeMapAware) {
    super(treeMapAware);
    putValue(NAME, "Show In Tree");
    putValue(SMALL_ICON, IconLoader.emptyIcon);
    // Starts disabled, so it cannot fire until other code calls setEnabled(true).
    setEnabled(false);
  }

  public void actionPerformed(ActionEvent e) {
    getNavigator().getLegend().showInTree();
  }
}
