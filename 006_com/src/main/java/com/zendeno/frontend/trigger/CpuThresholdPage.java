package com.zendeno.frontend.trigger;

import com.zendeno.frontend.triggers.TriggerEditDialog;

/**
 * Threshold page of a CPU load trigger.
 */
public class CpuThresholdPage extends ThresholdEditor {
  private static final String className = CpuThresholdPage.class.getName();

  public CpuThresholdPage(TriggerEditDialog model) {
    super(model, className);
  }

  @Override
  protected String getThresholdUnit() {
    return "CPU load";
  }
}
