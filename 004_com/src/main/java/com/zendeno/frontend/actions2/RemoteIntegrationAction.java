/*
 * Integration action that sets only its labels and the integration type code IntegrationAction
 * passes to the wizard.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.windows.FrameSession;

public class RemoteIntegrationAction extends IntegrationAction {
  public RemoteIntegrationAction(FrameSession frontend) {
    super(frontend);
    putValue(NAME, FrontendMessages.getMessage("remote.integration.action"));
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("remote.integration.description"));
  }

  @Override
  protected int getIntegrationType() {
    // Passed by IntegrationAction to WizardContext to choose which wizard runs.
    return 101;
  }
}
