/*
 * Wraps a given ControlObjectInfo as a StateHolder, returning it from getState and forwarding
 * getId to it.
 */
package com.zendeno.agent.probe.structures;

public class DefaultStateHolder implements StateHolder {
  private final ControlObjectInfo state;

  public DefaultStateHolder(ControlObjectInfo state) {
    this.state = state;
  }

  @Override
  public ControlObjectInfo getState() {
    return state;
  }

  @Override
  public int getId() {
    return state.getId();
  }
}
