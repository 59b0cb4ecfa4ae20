/*
 * Three choices of which threads to include by liveness, each displayed by its label. isActive
 * reports whether alive threads are included and isReadOnly whether dead ones are, so ALL answers
 * true to both.
 */
package com.zendeno.frontend.i.threaddumps;

import com.zendeno.frontend.chart.bars.StateSource;

public enum ThreadFilter implements StateSource {

  ALL("Both alive and dead ", true, true), ALIVE("Alive only", true, false), DEAD(
      "Dead only", false, true);

  private String label;

  private boolean includesAlive;
  private boolean includesDead;

  private ThreadFilter(String label, boolean includesAlive,
      boolean includesDead) {
    this.label = label;
    this.includesAlive = includesAlive;
    this.includesDead = includesDead;
  }

  public boolean isActive() {
    return includesAlive;
  }

  public boolean isReadOnly() {
    return includesDead;
  }

  public String toString() {
    return label;
  }

}
