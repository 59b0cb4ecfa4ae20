/*
 * Call-tree settings with a TimeUnit2 scale that defaults to AUTOMATIC and is saved as a "scale"
 * child through the custom hooks. The caller chooses the element name.
 */
package com.zendeno.ui.settings;

import com.zendeno.chart.options.TimeUnit2;

import org.jdom.Element;

public class TimeScaleSettings extends CalltreeSettingsBase {
  private static final String SCALE_TAG = "scale";

  private TimeUnit2 scale = TimeUnit2.AUTOMATIC;

  /**
   * Taking tagName from the caller lets several instances be stored under different elements of
   * one parent.
   */
  public TimeScaleSettings(String tagName) {
    super(tagName);
  }

  @Override
  public TimeUnit2 getScale() {
    return scale;
  }

  public void setScale(TimeUnit2 scale) {
    this.scale = scale;
  }

  @Override
  protected void writeCustomSettings(Element parent) {
    writeEnum(parent, SCALE_TAG, scale);
  }

  @Override
  protected void readCustomSettings(Element parent) {
    scale = readEnum(parent, SCALE_TAG, scale);
  }
}
