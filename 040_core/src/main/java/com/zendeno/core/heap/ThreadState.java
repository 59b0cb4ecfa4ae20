/*
 * Lists thread states with a wire id, a label and a display color, and maps ids back to states by
 * linear search.
 */
package com.zendeno.core.heap;

import com.zendeno.core.model.ColorSource;

import java.awt.Color;

public enum ThreadState implements ColorSource, Named {

  DEAD(1, "Dead", DEAD_COLOR),
  RUNNABLE(63, "Runnable", RUNNABLE_COLOR),
  BLOCKED(64, "Blocked", BLOCKED_COLOR),
  WAITING(65, "Waiting", WAITING_COLOR),
  NET_IO(66, "Net I/O", NET_IO_COLOR);

  /**
   * An unknown id raises an AssertionError; for example, 2 matches nothing, since the ids jump
   * from 1 to 63.
   */
  public static ThreadState fromId(int id) {
    for (ThreadState base : values()) {
      if (base.getTypeId() == id) {
        return base;
      }
    }

    throw new AssertionError("no thread status type with id " + id + " found");
  }

  /**
   * Every state except DEAD, in the order runnable, waiting, blocked, net I/O, which differs from
   * the declaration order.
   */
  public static final ThreadState[] ACTIVE_STATES = new ThreadState[]
                                                  {RUNNABLE, WAITING, BLOCKED, NET_IO};

  private int typeId;
  private String label;
  private Color color;

  private ThreadState(int typeId, String label, Color color) {
    this.typeId = typeId;
    this.label = label;
    this.color = color;
  }

  public int getTypeId() {
    return typeId;
  }

  public Color getColor() {
    return color;
  }

  /**
   * Uses the declaration position, not the wire id: BLOCKED gives 2, not 64.
   */
  public int getIndex() {
    return ordinal();
  }

  public Color getDisplayColor() {
    return getColor();
  }

  public String getLabel() {
    return label;
  }

  public String toString() {
    return label;
  }

}
