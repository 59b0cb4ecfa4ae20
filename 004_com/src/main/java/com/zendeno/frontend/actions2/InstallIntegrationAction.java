/*
 * Integration action whose only specific parts are its labels and the integration type code it
 * hands to the shared wizard flow in IntegrationAction.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.windows.FrameSession;

public class InstallIntegrationAction extends IntegrationAction {
  public InstallIntegrationAction(FrameSession frontend) {
    super(frontend);
    putValue(NAME, FrontendMessages.getMessage("install4j.integration.action"));
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("install4j.integration.description"));
  }

  @Override
  protected int getIntegrationType() {
    // IntegrationAction passes this value to WizardContext as the wizard's integration type.
    return 106;
  }
}
