package com.zendeno.frontend.actions;

import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.menu.Messages2;

import javax.swing.Action;

public class ConvertToRedistributedAction extends IntegrationAction {

    public ConvertToRedistributedAction(ActiveViewHolder view) {
        super(view);
        setMenuText(Messages2.getString("convert.to.redistributed.action"));
        putValue(Action.SHORT_DESCRIPTION, Messages2.getString("convert.to.redistributed.description"));
    }

    /**
     * Integration code that IntegrationAction uses to identify this conversion.
     */
    protected int getIntegrationCode() {
        return 105;
    }
}
