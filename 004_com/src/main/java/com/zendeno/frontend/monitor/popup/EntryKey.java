/*
 * A mutable key that pairs an entry type, thread or monitor, with a numeric id and compares by
 * value, so it works as a hash map key. setKey changes both fields in place and returns the same
 * instance, so a key must not be changed while it is stored in a hash collection.
 */
package com.zendeno.frontend.monitor.popup;

public class EntryKey {
  private EntryType type;
  private long entryId;

  public EntryKey() {
  }

  public EntryKey(EntryType type, long entryId) {
    this.type = type;
    this.entryId = entryId;
  }

  public EntryType getType() {
    return type;
  }

  public long getEntryId() {
    return entryId;
  }

  public EntryKey setKey(EntryType type, long entryId) {
    this.type = type;
    this.entryId = entryId;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    EntryKey entryKey = (EntryKey)o;

    if (entryId != entryKey.entryId) return false;
    if (type != entryKey.type) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = type.hashCode();
    // The 64-bit id is folded into 32 bits by XOR of its high and low halves. For example, id
    // 0x0000000100000001 gives 0x0000000100000000, which casts to int 0.
    result = 31 * result + (int)(entryId ^ (entryId >>> 32));
    return result;
  }

  enum EntryType {
    THREAD,
    MONITOR
  }
}
