/*
 * Reads a call tree followed by a total size, and exposes the tree's iterated elements as
 * profiling values for the AllocationHotspots interface.
 */
package com.zendeno.core.comm.D;

import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AllocationHotspotsResponse extends CallTreeResponse implements AllocationHotspots {
  private long totalSize;

  public long getTotalSize() {
    return totalSize;
  }

  public void read(com.zendeno.agent.util.CommandReader input) throws IOException {
    super.read(input);
    totalSize = input.readLong();
  }

  public boolean ˑ() {
    return true;
  }

  public boolean ˠ() {
    return true;
  }

  /**
   * Builds a new list on each call from the iterator returned by ŵ; each element is cast to the
   * tree type, which is a ProfilingValue, so the list can hold it.
   */
  public List<ProfilingValue> getAllocationHotspots() {
    List<ProfilingValue> result = new ArrayList<ProfilingValue>();
    getCallTree().ŵ();
    Iterator it = getCallTree().ŵ();
    while (it.hasNext()) {
      result.add((com.zendeno.core.C.z) it.next());
    }
    return result;
  }
}
