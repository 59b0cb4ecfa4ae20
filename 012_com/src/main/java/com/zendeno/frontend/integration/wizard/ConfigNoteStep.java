/*
 * Supplies the three note texts that LocateConfigFilePage shows for a config-file step. They are a
 * prefix placed before the usual file name, a warning that the chosen file will be modified with a
 * backup kept in the same directory, and a recommendation to profile a separate server
 * configuration created from a template. The dialog and XmlConfigStep are passed straight to the
 * superclass.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard2.XmlConfigStep;

@SuppressWarnings({"HardCodedStringLiteral"})
public class ConfigNoteStep extends LocateConfigFilePage {

  private static final String CONFIG_NOTE_PREFIX =
          "Note: the name of the config file is ";

  private static final String MODIFY_WARNING = "\n" +
          "ATTENTION: The chosen config file will be modified. A backup copy will be created in the same directory.\n";

  private static final String RECOMMENDATION =
          "It is highly recommended to create a new server configuration in the Websphere administration " +
          "console using the server of interest as a template console and use that server for profiling.";

  public ConfigNoteStep(WizardDialog dialog, XmlConfigStep xmlStep) {
    super(dialog, xmlStep);
  }

  @Override
  protected String getUsualNameNote() {
    return CONFIG_NOTE_PREFIX;
  }

  @Override
  protected String getChosenFileNote() {
    return MODIFY_WARNING;
  }

  @Override
  protected String getExtraNote() {
    return RECOMMENDATION;
  }
}
