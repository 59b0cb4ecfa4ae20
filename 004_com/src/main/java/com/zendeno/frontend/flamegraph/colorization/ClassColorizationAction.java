/*
 * Menu action that colors flame graph nodes by the class of the selected frame, using the resolved
 * class name as the color key that the base class adds to the panel.
 */
package com.zendeno.frontend.flamegraph.colorization;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.j.a.flamegraph.FlameGraphPanel;
import com.zendeno.frontend.tree.legend.IconProvider;

import javax.swing.Action;

public class ClassColorizationAction extends ColorizationAction {

  public ClassColorizationAction(FlameGraphPanel panel) {
    super(panel);
    putValue(Action.NAME, FrontendMessages.getMessage("add.class.colorization.action"));
    putValue(Action.SMALL_ICON, IconProvider.CLASS_COLORIZATION);
  }

  @Override
  protected String getColorKey() {
    // Yields null when nothing is selected, the frame's method is not found, or its class is
    // missing or unresolved.
    return getHotSpotClassName(getSelection(), getTreeView());
  }
}
