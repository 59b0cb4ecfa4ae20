/*
 * Extends the time view settings with a ScaleSettings object, written and read after the parent's
 * settings in the same XML root. getScales returns the held object itself, so changes to it are
 * saved.
 */
package com.zendeno.view.settings;

import org.jdom2.Element;

public class JfrHotspotsSettings extends TimeViewSettings {

  public static final String jfrHotspotsKey = "jfrHotspots";

  private ScaleSettings scales = new ScaleSettings();

  public JfrHotspotsSettings() {
    super(jfrHotspotsKey);
  }

  public ScaleSettings getScales() {
    return scales;
  }

  @Override
  protected void unwrapRoot(Element root) {
    super.unwrapRoot(root);
    scales.writeTo(root);
  }

  @Override
  protected void readSettings2(Element root) {
    super.readSettings2(root);
    scales.readFrom(root);
  }

}
