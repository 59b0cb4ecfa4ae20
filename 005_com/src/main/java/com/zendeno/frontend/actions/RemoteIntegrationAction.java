package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.ui.Messages;

/**
 * Starts the integration wizard with code 101.
 */
public class RemoteIntegrationAction extends IntegrationAction {
  public RemoteIntegrationAction(ActiveViewHolder context) {
    super(context);
    setName(Messages.getString("remote.integration.action"));
    putValue(ToolbarAction.SHORT_DESCRIPTION, Messages.getString("remote.integration.description"));
  }

  @Override
  protected int getIntegrationCode() {
    return 101;
  }
}
