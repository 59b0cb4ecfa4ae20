/*
 * Action that targets the order URL from FrontendApplication and sets only its label, icons and
 * tooltip, so what happens when it is triggered is inherited from UrlAction.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.UrlAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;

public class PurchaseAction extends UrlAction {
  private static final Icon smallIcon = FrontendUtil.loadImage("purchase_16.png");
  private static final Icon largeIcon = FrontendUtil.loadImage("purchase_24.png");

  public PurchaseAction() {
    // The superclass receives the order URL before any display values are set.
    super(FrontendApplication.ORDER_URL);
    putValue(NAME, FrontendMessages.getMessage("purchase.action"));
    putValue(SMALL_ICON, smallIcon);
    putValue("largeIcon", largeIcon);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("purchase.description"));
  }
}
