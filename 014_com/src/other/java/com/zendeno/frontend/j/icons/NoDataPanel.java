/*
 * Shows the message that no data has been recorded for this probe next to the given toolbar
 * action, with the text passed to RecordButton in two parts.
 */
package com.zendeno.frontend.j.icons;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.ui.widgets.panels.RecordButton;

public class NoDataPanel extends RecordButton<SessionFrame>
{
    public NoDataPanel(ProbePanel probePanel, ToolbarAction action)
    {
        super(probePanel, action, "No data has been recorded for this probe. Press", "to start recording data");
    }
}
