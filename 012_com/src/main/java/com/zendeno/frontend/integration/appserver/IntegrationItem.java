/*
 * Base class for the steps WizardDialog shows after an integration is chosen; it passes the dialog
 * and a step name to WizardStep and uses that name as the default label.
 */
package com.zendeno.frontend.integration.appserver;

import com.zendeno.frontend.setup.WizardStep;

public abstract class IntegrationItem extends WizardStep {

  public IntegrationItem(WizardDialog dialog, String name) {
    super(dialog, name);
  }

  protected WizardDialog getWizard() {
    return (WizardDialog) getDialog();
  }

  public String getLabel() {
    return getName();
  }
}
