/*
 * Call-tree settings typed on MemoryUnit and stored under the allocationCalltree element, with a
 * scale that defaults to AUTOMATIC. They add a cumulate flag, which is written and read through
 * the extra-settings hooks inside that same element.
 */
package com.zendeno.ui.settings;

import com.zendeno.chart.options.MemoryUnit;

import org.jdom.Element;

public class AllocationCalltreeSettings extends CalltreeSettings<MemoryUnit> {
  private static final String TAG_NAME = "allocationCalltree";

  private static final String CUMULATE_TAG = "cumulate";

  /**
   * Starts true, and the flag is saved as the "cumulate" child of the call-tree element.
   */
  private boolean cumulate = true;

  public AllocationCalltreeSettings() {
    super(TAG_NAME);
  }

  @Override
  protected MemoryUnit getDefaultScale() {
    return MemoryUnit.AUTOMATIC;
  }

  public boolean isCumulate() {
    return cumulate;
  }

  public void setCumulate(boolean cumulate) {
    this.cumulate = cumulate;
  }

  @Override
  protected void writeExtraSettings(Element parent) {
    // Chaining to super first keeps any base extra settings in the same element ahead of cumulate,
    // and readExtraSettings mirrors that order.
    super.writeExtraSettings(parent);
    writeBoolean(parent, CUMULATE_TAG, cumulate);
  }

  @Override
  protected void readExtraSettings(Element parent) {
    super.readExtraSettings(parent);
    cumulate = readBoolean(parent, CUMULATE_TAG, cumulate);
  }
}
