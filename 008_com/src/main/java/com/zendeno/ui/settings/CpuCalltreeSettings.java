package com.zendeno.ui.settings;

import com.zendeno.ui.options.DurationUnit;

/**
 * CPU call tree settings; they add only a default duration scale to the shared call tree settings.
 */
public class CpuCalltreeSettings extends CalltreeSettings<DurationUnit> {
  private static final String TAG_NAME = "cpuCalltree";

  public CpuCalltreeSettings() {
    super(TAG_NAME);
  }

  @Override
  protected DurationUnit getDefaultScale() {
    // Used as the scale until a stored value replaces it.
    return DurationUnit.AUTOMATIC;
  }
}
