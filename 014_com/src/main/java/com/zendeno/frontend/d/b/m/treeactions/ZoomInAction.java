/*
 * Toolbar action that calls drillDown() on its context's navigator, and carries a name, a tooltip,
 * a two-word toolbar caption and a small and a large icon.
 */
package com.zendeno.frontend.d.b.m.treeactions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.treeview.TreeNavigator;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ZoomInAction extends TreeAction {
  /**
   * Both icons are loaded once, when the class initializes, and every instance shares them.
   */
  private static final Icon zoomInSmallIcon = IconLoader.loadImage("zoom_in_16.png");
  private static final Icon zoomInLargeIcon = IconLoader.loadImage("zoom_in_24.png");

  public ZoomInAction(TreeNavigator model) {
    this(new TreeAction.ModelContext(model));
  }

  public ZoomInAction(TreeMapAware treeMapAware) {
    super(treeMapAware);
    putValue(Action.NAME, "Zoom To Parent Node");
    putValue(Action.SHORT_DESCRIPTION, "Zoom to the parent of the selected node");
    // "toolbarText" and "largeIcon" are custom keys beside the standard Action keys, holding the
    // caption as two words and the bigger icon.
    putValue("toolbarText", new String[] {"Zoom", "In"});
    putValue(Action.SMALL_ICON, zoomInSmallIcon);
    putValue("largeIcon", zoomInLargeIcon);
  }

  public void actionPerformed(ActionEvent e) {
    getNavigator().drillDown();
  }
}
