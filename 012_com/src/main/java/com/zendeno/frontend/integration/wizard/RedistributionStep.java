/*
 * A wizard step with no inputs that explains the generated start script and redistributable
 * directory, and what offline profiling means. Like the other notice steps, it passes its fully
 * qualified class name as the step name and returns a shorter label. buildLayout adds the text and
 * then prepares the constraints one row below it.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;

import java.awt.GridBagConstraints;

@SuppressWarnings({"HardCodedStringLiteral"})
public class RedistributionStep extends IntegrationItem {

  private static final String className= RedistributionStep.class.getName();
  private static final String descriptionText =
          "The wizard generates a start script as well as a directory that contains all necessary files "
          + "to profile your deployed application. These files can be redistributed without any restriction.\n"
          + "\n"
          + "The start script starts the application in offline profiling mode. \"Offline profiling\" means "
          + "that the profiled application runs without the ZendeNo GUI. For offline profiling, you have "
          + "to use the offline profiling API to programmatically record and save profiling data. Please "
          + "see the API documentation for ZendeNo for more information.\n"
          + "\n"; // NON-NLS


  public RedistributionStep(WizardDialog dialog) {
    super(dialog, className);
    init();
  }

  @Override
  public String getLabel() {
    return "Redistribution";
  }

  @Override
  protected void buildLayout(GridBagConstraints c) {

    addText(descriptionText, c);

    // These settings affect only components added after the text; gridy advances so those
    // components start on the next row.
    c.weightx = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.gridy++;
  }

  @Override
  protected String getTitle() {
    return "Redistribution explained";
  }
}
