/*
 * Shows a fixed message that this probe is not available for IBM VMs, using MessagePanel.
 */
package com.zendeno.frontend.j.icons;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.MessagePanel;

public class IbmVmUnavailablePanel extends MessagePanel<SessionFrame>
{
    public IbmVmUnavailablePanel(ProbePanel controller)
    {
        super("This probe is not available for IBM VMs", controller);
    }

}
