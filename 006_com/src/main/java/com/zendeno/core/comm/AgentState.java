/*
 * Maps numeric agent state ids 1 and 2 to UNINITIALIZED and INITIALIZED; fromId scans all
 * constants and throws AssertionError for any other id.
 */
package com.zendeno.core.comm;

public enum AgentState {
  UNINITIALIZED(1), INITIALIZED(2);

  public static AgentState fromId(int dispatcher) {
    for (AgentState agentState : values()) {
      if (agentState.getId() == dispatcher) {
        return agentState;
      }
    }
    throw new AssertionError("no agent state with id " + dispatcher + " found");
  }

  AgentState(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  private int id;
}
