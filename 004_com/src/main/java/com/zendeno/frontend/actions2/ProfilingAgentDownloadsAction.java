package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ContentElement;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;

/**
 * Standard action item for opening the profiling agents page
 */
public class ProfilingAgentDownloadsAction extends ContentElement {
    /**
     * Opens FrontendApplication.AGENT_DOWNLOADS_URL and uses a blank icon to keep menu items
     * aligned.
     */
    public ProfilingAgentDownloadsAction() {
        super(FrontendApplication.AGENT_DOWNLOADS_URL);

        putValue(NAME, FrontendMessages.getMessage("profiling.agent.downloads.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("profiling.agent.downloads.description"));
        putValue(SMALL_ICON, FrontendUi.blankIcon);
    }
}
