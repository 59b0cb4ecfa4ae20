package com.zendeno.core.events;

/**
 * How far a running task has come: its stage and percent, -1 while the percent is not known.
 */
public class ProgressEvent {
  private final ProgressState state;
  private final int percent;
  private final boolean cancelDisabled;

  public ProgressEvent(ProgressState state, int percent, boolean cancelDisabled) {
    this.state = state;
    this.percent = percent;
    this.cancelDisabled = cancelDisabled;
  }

  public ProgressState getState() {
    return state;
  }

  public int getPercent() {
    return percent;
  }

  public boolean isCancelDisabled() {
    return cancelDisabled;
  }
}
