/*
 * Liveness filters, each wrapping the LivenessType of the same name. getName and toString return
 * the wrapped type's text.
 */
package com.zendeno.api.platform.parameters;

import com.zendeno.core.comm.parameters.LivenessType;

public enum Liveness {

  LIVE(LivenessType.LIVE),
  GCED(LivenessType.GCED),
  ALL(LivenessType.ALL);

  private final LivenessType base;

  Liveness(LivenessType base) {
    this.base = base;
  }

  public String getName() {
    return base.getName();
  }

  @Override
  public String toString() {
    return base.toString();
  }

}
