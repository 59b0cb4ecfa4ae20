/*
 * Mutable key pairing an event kind with a time; equality and hash code use both fields. Because
 * setKindAndTime changes the fields that hashCode and equals read, a key must not be changed while
 * it sits in a hashed collection.
 */
package com.zendeno.frontend.lockgraph;

/**
 * value based object
 */
public class EventKey {
  
  enum Kind {
    THREAD,
    MONITOR
  }
  
  private Kind kind;
  private long time;
  
  public EventKey() {
  }

  public EventKey(Kind kind, long time) {
    this.kind = kind;
    this.time = time;
  }

  public Kind getKind() {
    return kind;
  }
  
  public long getTime() {
    return time;
  }
  
  /**
   * Sets both fields in place and returns this, so calls can be chained.
   */
  public EventKey setKindAndTime(Kind newKind, long newTime) {
    this.kind = newKind;
    this.time = newTime;
    return this;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    EventKey that = (EventKey) object;

    if (time != that.time) return false;
    if (kind != that.kind) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = kind.hashCode();
    result = 31 * result + (int) (time ^ (time >>> 32));
    return result;
  }
}
