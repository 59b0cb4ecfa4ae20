/*
 * Call-tree settings typed on TimeUnit2 and stored under the cpuCalltree element, with a scale
 * that defaults to AUTOMATIC.
 */
package com.zendeno.ui.settings;

import com.zendeno.chart.options.TimeUnit2;

public class CpuCalltreeSettings extends CalltreeSettings<TimeUnit2> {
  private static final String TAG_NAME = "cpuCalltree";

  public CpuCalltreeSettings() {
    super(TAG_NAME);
  }

  @Override
  protected TimeUnit2 getDefaultScale() {
    return TimeUnit2.AUTOMATIC;
  }
}
