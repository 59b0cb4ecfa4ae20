/*
 * A wizard step with no inputs that shows a fixed notice telling the user to deactivate the
 * Windows service for the server before profiling. Its step name is the class's fully qualified
 * name, which WizardDialog registers as the phase id. getLabel returns the shorter text shown for
 * the step.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;

import java.awt.GridBagConstraints;

@SuppressWarnings({"HardCodedStringLiteral"})
public class DeactivateServiceStep extends IntegrationItem {

  private static final String className = DeactivateServiceStep.class.getName();
private static final String attentionText =         "Attention: For profiling you must deactivate the Windows service for your server.\n" +
        "\n" +
        "Please open the Windows service manager, search for the appropriate " +
        "service starting with \"IBM Websphere Application Server\", " +
        "double click on it and set its status to \"Deactivated\".\n" +
        "\n" +
        "Without this change profiling will not work.\n"; // NON-NLS

  
  public DeactivateServiceStep(WizardDialog dialog) {
    super(dialog, className);
    init();
  }

  @Override
  public String getLabel() {
    return "Deactivate service";
  }

  @Override
  protected void buildLayout(GridBagConstraints c) {

    addText(attentionText, c);

    // These settings apply only to components added after the notice, and gridy moves them one row
    // below it.
    c.weightx = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.gridy++;
  }

  @Override
  protected String getTitle() {
    return "The Windows service must be deactivated";
  }
}
