/*
 * Shows a fixed message that this probe requires at least Java 1.6, using MessagePanel.
 */
package com.zendeno.frontend.j.icons;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.MessagePanel;

public class Java16RequiredPanel extends MessagePanel<SessionFrame>
{
    public Java16RequiredPanel(ProbePanel controller)
    {
        super("This probe requires at least Java 1.6", controller);
    }
}
