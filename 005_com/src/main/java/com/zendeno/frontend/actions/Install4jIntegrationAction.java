/*
 * Toolbar action that runs the wizard flow inherited from IntegrationAction, with its name and
 * description from the install4j message keys, and passes integration code 106 to the
 * IntegrationWizard constructor.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;

public class Install4jIntegrationAction extends IntegrationAction {
  public Install4jIntegrationAction(ActiveViewHolder context) {
    super(context);
    setName(FrontendMessages.getMessage("install4j.integration.action"));
    putValue(ToolbarAction.SHORT_DESCRIPTION, FrontendMessages.getMessage("install4j.integration.description"));
  }

  @Override
  protected int getIntegrationCode() {
    return 106;
  }
}
