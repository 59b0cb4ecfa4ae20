package com.zendeno.agent.probe.structures;

/**
 * An object that holds a {@link ControlObjectInfo}.
 */
public interface StateHolder {
  /**
   * Implementations return the held info. ControlObjectInfo returns itself.
   */
  ControlObjectInfo getState();

  int getId();
}
