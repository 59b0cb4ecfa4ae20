/*
 * Filter choices for alive and dead threads, each pairing a display text, returned by toString,
 * with the two inclusion flags: ALL sets both, ALIVE only the alive flag and DEAD only the dead
 * flag.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.frontend.stacktrace.filter.AliveDeadFilter;

public enum ThreadFilter implements AliveDeadFilter {
  ALL("Both alive and dead ", true, true),
  ALIVE("Alive only", true, false),
  DEAD("Dead only", false, true);

  private String description;
  private boolean includesAlive, includesDead;

  ThreadFilter(String description, boolean includesAlive, boolean includesDead) {
    this.description = description;
    this.includesAlive = includesAlive;
    this.includesDead = includesDead;
  }

  @Override
  public boolean includesAlive() {
    return includesAlive;
  }

  @Override
  public boolean includesDead() {
    return includesDead;
  }

  @Override
  public String toString() { return description; }
}
