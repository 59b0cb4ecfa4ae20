/*
 * Integration action that differs from the other conversion actions only in its message keys and
 * in the fixed code 105 that getIntegrationCode gives to the IntegrationAction base class.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.Action;

public class ConvertToRedistributedAction extends IntegrationAction {

    public ConvertToRedistributedAction(ActiveViewHolder view) {
        super(view);
        setActionName(FrontendMessages.getMessage("convert.to.redistributed.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("convert.to.redistributed.description"));
    }

    protected int getIntegrationCode() {
        return 105;
    }
}
