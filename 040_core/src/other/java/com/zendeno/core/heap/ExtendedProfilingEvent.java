/*
 * Extends a heap profiling event with a HeapItem, which takes part in equality, hashing and the
 * string form. Reading and writing are inherited, so only the event type, id and index are sent,
 * and the HeapItem is never written or read.
 */
package com.zendeno.core.heap;

import com.zendeno.core.comm.CommandArgs;

/**
 * Profiling event that also carries a heap item.
 */
public class ExtendedProfilingEvent extends ProfilingEvent implements CommandArgs, ExtraCarrier {

  private HeapItem extra;

  public ExtendedProfilingEvent() {
  }

  public ExtendedProfilingEvent(HeapItem extra, HeapTag eventType, int index) {
    super(eventType, index);
    this.extra = extra;
  }

  public ExtendedProfilingEvent(HeapTag eventType, Long id, int index, HeapItem extra) {
    super(eventType, id, index);
    this.extra = extra;
  }

  public HeapItem getExtra() {
    return extra;
  }

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

/* =========================== equals and hashCode ======================= */

  public boolean equals(Object o) {
    if (!super.equals(o))
      return false;

    // super.equals already rejects a different runtime class, so this cast holds here.
    ExtendedProfilingEvent that = (ExtendedProfilingEvent) o;

    if (extra != null ? !extra.equals(that.extra) : that.extra != null)
      return false;

    return true;
  }

  public int hashCode() {
    int result;
    result = super.hashCode();
    result = 29 * result + (extra != null ? extra.hashCode() : 0);
    return result;
  }

  public String toString() {
    // Appends ", hi: " followed by the item's class name and a comma when that name is known, then
    // the item's id.
    return super.toString() +
        (extra == null ? "" : (", hi: " + (extra.getClassDesc() == null ? "" : extra.getClassDesc().getName() + ", ") + extra.getId()));
  }
}
