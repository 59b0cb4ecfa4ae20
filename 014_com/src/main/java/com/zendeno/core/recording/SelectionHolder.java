package com.zendeno.core.recording;

/**
 * Provides access to a probe selection.
 */
public interface SelectionHolder {
  /**
   * May return a selection shared with other holders.
   */
  public ProbeSelection getSelection();
}
