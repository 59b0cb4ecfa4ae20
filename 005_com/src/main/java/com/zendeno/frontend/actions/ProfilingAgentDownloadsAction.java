/*
 * URL action that opens the address in FrontendApplication.AGENT_URL. Its label and description
 * come from message keys, and it shows the shared empty icon from Dialogs.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.UrlAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.Action;

public class ProfilingAgentDownloadsAction extends UrlAction {
    public ProfilingAgentDownloadsAction() {
        super(FrontendApplication.AGENT_URL);
        setActionName(FrontendMessages.getMessage("profiling.agent.downloads.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("profiling.agent.downloads.description"));
        putValue(Action.SMALL_ICON, Dialogs.emptyIcon);
    }
}
