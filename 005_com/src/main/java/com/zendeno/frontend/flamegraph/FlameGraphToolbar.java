/*
 * Toolbar holding the controller's wrapped search field, spanning two columns, and its selector
 * component, both sized to the theme control height.
 */
package com.zendeno.frontend.flamegraph;

import com.welneria.framework.gui.ThemeColors;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.views.common.calltree.ToolbarPanelBase;

public class FlameGraphToolbar extends ToolbarPanelBase {
  public FlameGraphToolbar(FrontendContext frontend, FlameGraphView2 provider) {
    super(frontend, null, false);
    add(wrapComponent(provider.getController().getSearchFieldAction().createComponent(false)),
        "spanx 2, h " + ThemeColors.CONTROL_HEIGHT);
    add(provider.getController().getSelectorAction().getComponent(), "h " + ThemeColors.CONTROL_HEIGHT);
  }
}
