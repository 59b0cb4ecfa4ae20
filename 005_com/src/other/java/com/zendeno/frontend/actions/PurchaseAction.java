/*
 * UrlAction bound to FrontendApplication.ORDER_URL, adding a localized name and description plus
 * small and large purchase icons. Opening the URL is left entirely to the inherited UrlAction
 * behaviour.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.UrlAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.Action;
import javax.swing.Icon;

public class PurchaseAction extends UrlAction {
  private static final Icon purchaseSmallIcon = DialogUtil.loadIcon("purchase_16.png");
  private static final Icon purchaseLargeIcon = DialogUtil.loadIcon("purchase_24.png");

  public PurchaseAction() {
    // Java requires the superclass constructor call first, so the URL is fixed before the name and
    // icon setup.
    super(FrontendApplication.ORDER_URL);
    setName(FrontendMessages.getMessage("purchase.action"));
    putValue(Action.SMALL_ICON, purchaseSmallIcon);
    putValue("largeIcon", purchaseLargeIcon);
    putValue(ToolbarAction.SHORT_DESCRIPTION, FrontendMessages.getMessage("purchase.description"));
  }
}
