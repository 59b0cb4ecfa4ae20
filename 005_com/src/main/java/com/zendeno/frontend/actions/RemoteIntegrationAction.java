/*
 * Toolbar action that runs the wizard flow inherited from IntegrationAction, with its name and
 * description from the remote integration message keys, and passes integration code 101 to the
 * IntegrationWizard constructor.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;

public class RemoteIntegrationAction extends IntegrationAction {
  public RemoteIntegrationAction(ActiveViewHolder context) {
    super(context);
    setName(FrontendMessages.getMessage("remote.integration.action"));
    putValue(ToolbarAction.SHORT_DESCRIPTION, FrontendMessages.getMessage("remote.integration.description"));
  }

  @Override
  protected int getIntegrationCode() {
    return 101;
  }
}
