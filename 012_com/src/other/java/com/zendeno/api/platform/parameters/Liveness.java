package com.zendeno.api.platform.parameters;

import com.zendeno.core.comm.parameters.LivenessType;

/**
 * Objects in a heap snapshot can be found in different liveness stages.
 * This enum provides a typesafe way to identify these stages.
 *
 */
public enum Liveness {
  LIVE(LivenessType.LIVE),
  GCED(LivenessType.GCED),
  ALL(LivenessType.ALL)
  ;

  /**
   * Returns the name of this liveness type as a plain string.
   *
   * @return the name of this liveness type
   */
  public String getName() {
    // Name and string form come from the wrapped LivenessType, not from the enum constant name.
    return base.getName();
  }

  public String toString() {
    return base.toString();
  }

  private LivenessType base;

  private Liveness(LivenessType base) {
    this.base = base;
  }
}
