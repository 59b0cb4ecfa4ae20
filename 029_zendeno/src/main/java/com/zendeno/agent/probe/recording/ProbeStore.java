/*
 * Keeps probe descriptors keyed by id and serializes them to a DataOutput as a sequence in which
 * each descriptor is preceded by true and the sequence ends with false. totalSize grows by a
 * descriptor's length only when its id is new, and clear resets it. writeActive emits only
 * descriptors whose flag is unset and then sets the flag, so repeated calls emit each descriptor
 * once until its flag is reset. writeAll ignores the flag.
 */
package com.zendeno.agent.probe.recording;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.zendeno.agent.probe.ProbeDescriptor;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class ProbeStore implements ProbeWriter {
  protected final Int2ObjectMap<ProbeDescriptor> entries = new Int2ObjectOpenHashMap<>();
  private long totalSize;

  @Override
  public void write(ProbeDescriptor e) throws IOException {
    // put returns null only for an id not yet stored, so a descriptor replacing an existing id
    // keeps the length already counted for that id.
    if (entries.put(e.getId(), e) == null) {
      addSize(e);
    }
  }

  protected void addSize(ProbeDescriptor e) throws IOException {
    totalSize += e.getLength();
  }

  public ProbeDescriptor remove(int probeId) {
    return entries.remove(probeId);
  }

  public void writeActive(DataOutput stream) throws IOException {
    for (Iterator iterator = entries.values().iterator(); iterator.hasNext(); ) {
      ProbeDescriptor descriptor = (ProbeDescriptor) iterator.next();
      if (!descriptor.isFlag()) {
        stream.writeBoolean(true);
        descriptor.write(stream);
        descriptor.setFlag(true);
      }
    }
    // The closing false lets a reader stop after a loop of boolean-prefixed records, and it is
    // written even when no descriptor is emitted.
    stream.writeBoolean(false);
  }

  public void writeAll(DataOutput stream) throws IOException {
    for (Iterator i = entries.values().iterator(); i.hasNext(); ) {
      ProbeDescriptor descriptor = (ProbeDescriptor) i.next();
      stream.writeBoolean(true);
      descriptor.write(stream);
    }
    stream.writeBoolean(false);
  }

  public void clear() {
    entries.clear();
    totalSize = 0L;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public boolean hasEntries() {
    return !entries.isEmpty();
  }

  public ProbeDescriptor get(int id) {
    return entries.get(id);
  }

  public Collection<ProbeDescriptor> values() {
    return entries.values();
  }
}
