/*
 * Holds one profiling hotspot read from the wire: a probe descriptor looked up in a
 * DescriptorRegistry, a count, a raw value and an optional list of secondary hotspots. Only
 * readWithSecondaries fills it, because the CommandArgs read and write methods throw. As a
 * ProfilingValue it orders by value with the largest first, and it fetches its string descriptor
 * from the connection by the descriptor's id.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.DescriptorRegistry;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.comm.connection.ServerConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class Hotspot implements CommandArgs, ProfilingValue {
  private Descriptor descriptor;
  private int count;
  private long rawValue;
  private List<SecondaryHotspot> secondaries;

  public void read(CommandReader reader) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Reads the primary fields, then a run of secondaries, each preceded by a true flag. Each
   * secondary reads only its own fields, so secondaries never carry nested secondaries. The list
   * is created on the first true flag, so it stays null when no secondary follows.
   */
  public void readWithSecondaries(CommandReader reader, DescriptorRegistry registry) throws IOException {
    readHotspot(reader, registry);
    while (reader.readBoolean()) {
      if (secondaries == null) {
        secondaries = new ArrayList<SecondaryHotspot>();
      }
      Hotspot.SecondaryHotspot hotspot = new SecondaryHotspot();
      hotspot.readHotspot(reader, registry);
      secondaries.add(hotspot);
    }
  }

  /**
   * Wire order: int descriptor id, int count, long raw value.
   */
  protected void readHotspot(CommandReader reader, DescriptorRegistry registry) throws IOException {
    descriptor = registry.getDescriptor(reader.readInt());
    count = reader.readInt();
    rawValue = reader.readLong();
  }

  public void write(CommandWriter writer) throws IOException {
    throw new UnsupportedOperationException();
  }

  public Descriptor getProbeDescriptor() {
    return descriptor;
  }

  public Integer getDescriptorId() {
    return _Integer.valueOf(descriptor.getId());
  }

  public List<SecondaryHotspot> getSecondaries() {
    return secondaries == null ? Collections.<SecondaryHotspot>emptyList() : secondaries;
  }

  /* ================================ ProfilingValue ================================= */

  public com.zendeno.api.platform.descriptors.Descriptor getDescriptor(Connection connection) {
    // The connection must be a ServerConnection; any other kind fails the cast.
    return ((ServerConnection) connection).stringDescriptor(descriptor.getId());
  }

  public short getLineNumber() {
    return 0;
  }

  public long getValue() {
    return getRawValue();
  }

  public int getCount() {
    return count;
  }

  public long getRawValue() {
    return rawValue;
  }

  public String toString() {
    return descriptor + ": " + rawValue + ", " + count;
  }

  /**
   * Sorts by descending value: with this at 5 and the other at 9 it returns 1, which places this
   * after the other.
   */
  public int compareValue(ProfilingValue the) {
    long x = the.getValue();
    return getValue() < x ? 1 : getValue() > x ? -1 : 0;
  }

  public int compareTo(Object o) {
    return compareValue((ProfilingValue) o);
  }

  /* ================================ Secondary Hotspot ================================= */

  public static class SecondaryHotspot extends Hotspot {
    private int type;

    public int getType() {
      return type;
    }

    /**
     * A secondary's int type comes first on the wire, ahead of the shared fields.
     */
    protected void readHotspot(CommandReader reader, DescriptorRegistry registry) throws IOException {
      type = reader.readInt();
      super.readHotspot(reader, registry);
    }

    public String toString() {
      return "SecondaryHotspot{" +
          "type=" + type +
          "} " + super.toString();
    }

    public int compareTo(Object o) {
      return super.compareValue((ProfilingValue) o);
    }

  }
}
