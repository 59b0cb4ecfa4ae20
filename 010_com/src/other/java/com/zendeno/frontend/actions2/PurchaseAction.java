/*
 * Locale-aware URL action pointing at FrontendApplication.PURCHASE_LINK, with a purchase icon
 * loaded once for the class and a localized label and tooltip; opening the link is left to
 * LocaleUrlAction.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.LocaleUrlAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.actions.Messages;

public class PurchaseAction extends LocaleUrlAction {
    private static final ActionIcon purchaseIcon = Dialogs.loadIcon("purchase.svg");

    public PurchaseAction() {
        super(FrontendApplication.PURCHASE_LINK);
        setActionName(Messages.getString("purchase.action"));
        purchaseIcon.applyTo(this);
        putValue(SHORT_DESCRIPTION, Messages.getString("purchase.description"));
    }
}
