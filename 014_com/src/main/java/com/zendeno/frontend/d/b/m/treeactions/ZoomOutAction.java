/*
 * Toolbar action that calls drillUp() on its context's navigator, and carries a name, a tooltip, a
 * two-word toolbar caption and a small and a large icon.
 */
package com.zendeno.frontend.d.b.m.treeactions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.treeview.TreeNavigator;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ZoomOutAction extends TreeAction {
  /**
   * Both icons are loaded once, when the class initializes, and every instance shares them.
   */
  private static final Icon zoomOutSmallIcon = IconLoader.loadImage("zoom_out_16.png");
  private static final Icon zoomOutLargeIcon = IconLoader.loadImage("zoom_out_24.png");

  public ZoomOutAction(TreeNavigator model) {
    this(new TreeAction.ModelContext(model));
  }

  public ZoomOutAction(TreeMapAware treeMapAware) {
    super(treeMapAware);
    putValue(Action.NAME, "Go Back To Previous Zoom Level");
    putValue(Action.SHORT_DESCRIPTION, "Go back to the previous zoom level");
    // "toolbarText" and "largeIcon" are custom keys beside the standard Action keys, holding the
    // caption as two words and the bigger icon.
    putValue("toolbarText", new String[] {"Zoom", "Out"});
    putValue(Action.SMALL_ICON, zoomOutSmallIcon);
    putValue("largeIcon", zoomOutLargeIcon);
  }

  public void actionPerformed(ActionEvent e) {
    getNavigator().drillUp();
  }
}
