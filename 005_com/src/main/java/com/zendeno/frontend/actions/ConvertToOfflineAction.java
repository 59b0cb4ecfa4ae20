/*
 * Menu action for one integration conversion: it takes its label and tooltip from message keys and
 * hands the IntegrationAction base the fixed code 104 through getIntegrationCode.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.Action;

public class ConvertToOfflineAction extends IntegrationAction {

    public ConvertToOfflineAction(ActiveViewHolder view) {
        super(view);
        setActionName(FrontendMessages.getMessage("convert.to.offline.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("convert.to.offline.description"));
    }

    protected int getIntegrationCode() {
        return 104;
    }
}
