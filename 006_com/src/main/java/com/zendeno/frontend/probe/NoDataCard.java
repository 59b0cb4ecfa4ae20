/*
 * Empty-state card whose text is split around the given action's button; ProbeCard passes its
 * record action here.
 */
package com.zendeno.frontend.probe;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;

public class NoDataCard extends TextButtonPanel {

  public NoDataCard(ProbeCard view, ToolbarAction action) {
    super(view, action, "No data has been recorded for this probe. Press",
        "to start recording data");
  }
}
