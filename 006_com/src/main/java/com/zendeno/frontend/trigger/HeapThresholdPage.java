package com.zendeno.frontend.trigger;

import com.zendeno.frontend.triggers.TriggerEditDialog;

/**
 * Threshold page of a heap usage trigger; the threshold is a percentage of the maximum heap size.
 */
public class HeapThresholdPage extends ThresholdEditor {
  private static final String className = HeapThresholdPage.class.getName();

  public HeapThresholdPage(TriggerEditDialog model) {
    super(model, className);
  }

  @Override
  protected String getThresholdUnit() {
    return "maximum heap size";
  }
}
