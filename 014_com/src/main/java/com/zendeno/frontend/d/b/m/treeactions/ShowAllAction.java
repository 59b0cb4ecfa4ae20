/*
 * Action labelled "Show All" with an empty icon that calls reset() on its context's navigator when
 * fired; the navigator-only constructor wraps the navigator in a ModelContext first.
 */
package com.zendeno.frontend.d.b.m.treeactions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.treeview.TreeNavigator;

import java.awt.event.ActionEvent;

public class ShowAllAction extends TreeAction {
  public ShowAllAction(TreeNavigator model) {
    this(new TreeAction.ModelContext(model));
  }

  public ShowAllAction(TreeMapAware treeMapAware) {
    super(treeMapAware);
    putValue(NAME, "Show All");
    putValue(SMALL_ICON, IconLoader.emptyIcon);
  }

  public void actionPerformed(ActionEvent e) {
    getNavigator().reset();
  }
}
