/*
 * Maps numeric VM state ids 1 to 3 to LIVE, DEAD and UNKNOWN; fromId throws AssertionError for any
 * other id, such as 0.
 */
package com.zendeno.core.comm;

public enum VmState {
  LIVE(1), DEAD(2), UNKNOWN(3);

  public static VmState fromId(int vmState) {
    for (VmState state : values()) {
      if (state.getId() == vmState) {
        return state;
      }
    }
    throw new AssertionError("no VM state with id " + vmState + " found");
  }

  private VmState(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  private int id;
}
