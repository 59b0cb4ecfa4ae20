/*
 * UrlAction bound to FrontendApplication.AGENT_DOWNLOADS_URL. The constructor adds only a
 * localized name, a tooltip and an icon, and leaves opening the address to the base class.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.UrlAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;

/**
 * Standard action item for opening the profiling agents page
 */
public class ProfilingAgentDownloadsAction extends UrlAction {
    public ProfilingAgentDownloadsAction() {
        super(FrontendApplication.AGENT_DOWNLOADS_URL);

        putValue(NAME, FrontendMessages.getMessage("profiling.agent.downloads.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("profiling.agent.downloads.description"));
        // The shared spacer icon fills the icon slot, since this action has no picture of its own.
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    }
}
