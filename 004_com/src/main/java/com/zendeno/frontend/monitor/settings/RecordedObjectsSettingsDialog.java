/*
 * Object settings dialog that differs from its base only in the title shown for the recorded
 * objects view.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class RecordedObjectsSettingsDialog extends ObjectSettingsDialog {

  public RecordedObjectsSettingsDialog(MainWindow mainWindow) {
    super(mainWindow);
  }

  @Override
  protected String getViewTitle() {
    return FrontendMessages.getMessage("recorded.objects.view.settings.title");
  }

}
