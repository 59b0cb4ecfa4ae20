package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.ui.Messages;

/**
 * Starts the integration wizard with code 0.
 */
public class ServerIntegrationAction extends IntegrationAction {
  public ServerIntegrationAction(ActiveViewHolder context) {
    super(context);
    setName(Messages.getString("server.integration.action"));
    putValue(ToolbarAction.SHORT_DESCRIPTION, Messages.getString("server.integration.description"));
  }

  @Override
  protected int getIntegrationCode() {
    return 0;
  }
}
