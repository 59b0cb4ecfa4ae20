/*
 * Toolbar action that switches the quickstart feature back on in the global settings, saves the
 * configuration asynchronously and then asks the active view holder to show the quickstart dialog.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.Feature;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

public class QuickstartDialogAction extends ToolbarAction {
  private ActiveViewHolder context;

  public QuickstartDialogAction(ActiveViewHolder context) {
    this.context = context;
    setName(FrontendMessages.getMessage("quickstart.dialog.action"));
    putValue(ToolbarAction.SMALL_ICON, Dialogs.QUICKSTART_ICON);
    putValue(ToolbarAction.SHORT_DESCRIPTION, FrontendMessages.getMessage("quickstart.dialog.description"));
  }

  public void actionPerformed(ActionEvent e) {
    // The flag is set before saveAsync is called so that this save includes it.
    ConfigManager.getInstance().getGlobalSettings().getFeature(Feature.QUICKSTART).setEnabled(true);
    ConfigManager.getInstance().saveAsync();
    context.showQuickstartDialog();
  }
}
