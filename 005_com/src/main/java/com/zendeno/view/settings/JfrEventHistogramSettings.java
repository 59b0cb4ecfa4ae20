/*
 * Persists JFR event histogram settings by writing the base settings and then the per-event
 * logarithmic flags of one EventLogarithmicSettings into the same XML root. readSettings2 keeps
 * that order, and getEventSettings returns the held object itself, so changes made through it are
 * saved.
 */
package com.zendeno.view.settings;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.jdom2.Element;

public class JfrEventHistogramSettings extends ViewSettingsBase {

  private static final String jfrEventHistogramKey = "jfrEventHistogram";

  private EventLogarithmicSettings eventSettings = new EventLogarithmicSettings();

  public JfrEventHistogramSettings() {
    super(jfrEventHistogramKey);
  }

  public EventLogarithmicSettings getEventSettings() {
    return eventSettings;
  }

  @Override
  @OverridingMethodsMustInvokeSuper
  public void unwrapRoot(Element root) {
    super.unwrapRoot(root);
    eventSettings.writeTo(root);
  }

  @Override
  @OverridingMethodsMustInvokeSuper
  public void readSettings2(Element root) {
    super.readSettings2(root);
    eventSettings.readFrom(root);
  }

}
