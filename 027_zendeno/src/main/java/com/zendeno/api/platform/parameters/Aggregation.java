package com.zendeno.api.platform.parameters;

import com.zendeno.core.comm.message.ProfileScope;

/**
 * Specifies how methods are aggregated in a call tree.
 */
public enum Aggregation {

  METHOD(ProfileScope.METHOD),

  CLASS(ProfileScope.CLASS),

  PACKAGE(ProfileScope.PACKAGE),

  J2EE_COMPONENTS(ProfileScope.J2EE_COMPONENTS);

  /**
   * Returns the name of this view aggregation.
   * 
   * @return the name of this view aggregation
   */
  public String getName() {
    // The name comes from the wrapped profile scope's key, so renaming a constant here does not
    // change it.
    return base.getKey();
  }

  /**
   * {@inheritDoc}
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return base.toString();
  }

  /**
   * Each constant wraps exactly one profile scope, fixed in its constructor.
   */
  private ProfileScope base;

  private Aggregation(ProfileScope base) {
    this.base = base;
  }
}
