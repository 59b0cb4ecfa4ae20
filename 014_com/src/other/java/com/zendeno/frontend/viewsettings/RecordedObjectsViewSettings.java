/*
 * Object view settings dialog whose title names the recorded objects view.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.SessionFrame;

public class RecordedObjectsViewSettings extends ObjectViewSettingsBase {
  public RecordedObjectsViewSettings(SessionFrame frame) {
    super(frame);
  }

  protected String getTitleText() {
    return "Recorded Objects View Settings";
  }
}
