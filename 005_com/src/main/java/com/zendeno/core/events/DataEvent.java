/*
 * Event object that carries one received ProfilingData payload, set once at construction and read
 * back through getData.
 */
package com.zendeno.core.events;

import com.zendeno.core.snapshot.ProfilingData;

import java.util.EventObject;

/**
 * Packs profiling data that has been received.
 */
public class DataEvent extends EventObject {
  private ProfilingData data;

  public DataEvent(Object source, ProfilingData data) {
    super(source);
    this.data = data;
  }

  public ProfilingData getData() {
    return data;
  }
}
