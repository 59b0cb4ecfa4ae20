/*
 * Opens the quickstart view on demand and, before showing it, marks the quickstart feature's
 * dialog setting as suppressed and saves the configuration.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.Feature;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.windows.FrameSession;

import java.awt.event.ActionEvent;

public class QuickstartDialogAction extends ToolbarAction {
  private FrameSession frontend;

  public QuickstartDialogAction(FrameSession frontend) {
    this.frontend = frontend;
    putValue(NAME, FrontendMessages.getMessage("quickstart.dialog.action"));
    putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("quickstart.dialog.description"));
  }

  @Override
  public void actionPerformed(ActionEvent ev) {
    // The suppressed flag is written and saved before showQuickstart is called.
    ConfigManager.getInstance().getDialogSettings().forMessage(Feature.QUICKSTART).setSuppressed(true);
    ConfigManager.getInstance().saveConfig();
    frontend.showQuickstart();    
  }
}
