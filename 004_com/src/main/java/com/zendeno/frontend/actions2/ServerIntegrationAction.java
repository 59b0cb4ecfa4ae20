/*
 * Integration action that sets only its labels and the integration type code IntegrationAction
 * passes to the wizard.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.windows.FrameSession;

public class ServerIntegrationAction extends IntegrationAction {
  public ServerIntegrationAction(FrameSession frontend) {
    super(frontend);
    putValue(NAME, FrontendMessages.getMessage("server.integration.action"));
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("server.integration.description"));
  }

  @Override
  protected int getIntegrationType() {
    // Passed by IntegrationAction to WizardContext to choose which wizard runs.
    return 0;
  }
}
