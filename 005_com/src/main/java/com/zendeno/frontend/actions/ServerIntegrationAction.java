package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;

/**
 * Starts the integration wizard with code 0.
 */
public class ServerIntegrationAction extends IntegrationAction {
  public ServerIntegrationAction(ActiveViewHolder context) {
    super(context);
    setName(FrontendMessages.getMessage("server.integration.action"));
    putValue(ToolbarAction.SHORT_DESCRIPTION, FrontendMessages.getMessage("server.integration.description"));
  }

  @Override
  protected int getIntegrationCode() {
    return 0;
  }
}
