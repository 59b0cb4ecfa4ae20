/*
 * Integration action labelled from the remote-conversion message keys; the IntegrationAction base
 * reads its code, here the constant 103, through getIntegrationCode.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;

public class ConvertToRemoteAction extends IntegrationAction {

    public ConvertToRemoteAction(ActiveViewHolder view) {
        super(view);
        setActionName(FrontendMessages.getMessage("convert.to.remote.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("convert.to.remote.description"));
    }
    
    protected int getIntegrationCode() {
        return 103;
    }
}
