/*
 * Shows a fixed message that this probe is not available in attach mode, using MessagePanel.
 */
package com.zendeno.frontend.j.icons;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.MessagePanel;

public class AttachModeUnavailablePanel extends MessagePanel<SessionFrame>
{
    public AttachModeUnavailablePanel(ProbePanel panel)
    {
        super("This probe is not available in attach mode", panel);
    }
}
