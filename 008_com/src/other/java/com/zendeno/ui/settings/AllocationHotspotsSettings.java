/*
 * Hotspot settings stored under allocationHotspots that add a memory scale to the call-tree base.
 * The scale defaults to AUTOMATIC and is saved as a "scale" child through the custom-settings
 * hooks.
 */
package com.zendeno.ui.settings;

import com.zendeno.chart.options.MemoryUnit;

import org.jdom.Element;

public class AllocationHotspotsSettings extends CalltreeSettingsBase {
  private static final String TAG_NAME = "allocationHotspots";

  private static final String SCALE_TAG = "scale";

  private MemoryUnit scale = MemoryUnit.AUTOMATIC;

  public AllocationHotspotsSettings() {
    super(TAG_NAME);
  }

  /**
   * This is a covariant override of the abstract getScale, so the MemoryUnit type used here must
   * be a UnitFamily.
   */
  @Override
  public MemoryUnit getScale() {
    return scale;
  }

  public void setMemoryScale(MemoryUnit scale) {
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
