package com.zendeno.frontend.actions;

import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.menu.Messages2;

public class ConvertToRemoteAction extends IntegrationAction {

    public ConvertToRemoteAction(ActiveViewHolder view) {
        super(view);
        setMenuText(Messages2.getString("convert.to.remote.action"));
        putValue(SHORT_DESCRIPTION, Messages2.getString("convert.to.remote.description"));
    }
    
    /**
     * Integration code that IntegrationAction uses to identify this conversion.
     */
    protected int getIntegrationCode() {
        return 103;
    }
}
