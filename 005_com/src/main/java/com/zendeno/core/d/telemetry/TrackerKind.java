/*
 * Maps each tracker kind to its class and stores the kind as its ordinal, so read can turn an int
 * back into a fresh, empty tracker of that class.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.model.ModelListener;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public enum TrackerKind
{
  CONTROL_OBJECTS(ProbeTracker.class),
  HOTSPOTS(HotspotStatistics.class),
  COUNT(CountTracker.class);


  private final Class<? extends TrackerStatistics> trackerType;

  TrackerKind(Class<? extends TrackerStatistics> trackerType)
  {
    this.trackerType = trackerType;
  }

  public void write(DataOutput out) throws IOException
  {
    // Ordinals are the stored form, so reordering or inserting constants changes which class an
    // existing stream yields. An out-of-range int makes read throw ArrayIndexOutOfBoundsException.
    out.writeInt(ordinal());
  }

  public TrackerStatistics create(ModelListener metaProvider)
  {
    try
    {
      // Each tracker class must have a public constructor taking only a ModelListener.
      return trackerType.getConstructor(ModelListener.class).newInstance(metaProvider);
    }
    catch (Throwable e)
    {
      throw new RuntimeException(e);
    }
  }

  public static TrackerStatistics read(DataInput in, ModelListener metaProvider) throws IOException
  {
    return TrackerKind.values()[in.readInt()].create(metaProvider);
  }
}
