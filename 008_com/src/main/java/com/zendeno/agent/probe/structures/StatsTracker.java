/*
 * The constructor sizes values, samples and buckets from the tracking info and metadata.
 * recordSample and recordPayload add into values, and for TIMES also into samples. flush then
 * turns the totals into bucket entries, and write serializes the buckets.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.ProbeInterceptorContext;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Sums up the probe events and payloads of a single tracking info. Each value series
 * gets one bucket; flush(int) appends the accumulated value of each series to its
 * bucket and resets the sums.
 */
public class StatsTracker
{

  /**
   * Shared by all instances; ids run 1, 2, 3 and so on in order of construction.
   */
  private static int nextId = 0;

  private TrackingInfo info;
  private int id;
  private boolean written = false;
  /**
   * Timestamp of the first bucket, set by flush whenever bucket 0 is empty.
   */
  private int startIndex;
  private IntArrayList[] buckets;
  private int[] values;
  private int[] samples;

  public StatsTracker(TrackingInfo info, MetaDataImpl meta)
  {
    id = ++nextId;
    this.info = info;

    if (info.getObjectType() == ProbeObjectType.HOTSPOT)
    {
      if (info.getValueType() == ProbeValueType.TIMES)
      {
        values = new int[4]; // runnable, waiting, blocked, net I/O
      }
      else
      {
        values = new int[1];
      }
    }
    else
    {
      // Anything that is not a hotspot gets one series per custom type name of the metadata.
      values = new int[meta.getCustomTypeNames().length];
    }

    samples = new int[values.length];
    buckets = new IntArrayList[values.length];
    for (int i = 0; i < buckets.length; i++)
    {
      buckets[i] = new IntArrayList();
    }
  }

  /**
   * Only the id, info, startIndex and buckets are restored, so recording or flushing needs a
   * tracker built by the other constructor.
   */
  public StatsTracker(DataInput in, int version) throws IOException
  {
    id = in.readInt();
    info = new TrackingInfo();
    if (in.readBoolean())
    {
      info.read(in, version);
    }
    startIndex = in.readInt();
    buckets = ProbeInterceptorContext.readTelemetryBuckets(in);
  }

  public void write(DataOutput out, boolean onlyIfChanged) throws IOException
  {
    out.writeInt(id);
    // In incremental mode the tracking info goes out only once, with a false flag in its place
    // afterwards.
    if (onlyIfChanged && written)
    {
      out.writeBoolean(false);
    }
    else
    {
      written = true;

      out.writeBoolean(true);
      info.write(out);
    }
    out.writeInt(startIndex);

    ProbeInterceptorContext.writeTelemetryBuckets(out, buckets, onlyIfChanged);
    if (onlyIfChanged)
    {
      // After an incremental write the start index is zeroed.
      startIndex = 0;
    }
  }

  public void recordPayload(BasePayloadInfo basePayloadInfo)
  {
    // Each of the four series is weighted by the payload's primary count, so flush yields
    // microseconds per counted sample.
    if (info.getValueType() == ProbeValueType.TIMES)
    {
      values[0] += basePayloadInfo.getRunnableMicro();
      samples[0] += basePayloadInfo.getPrimaryCount();
      values[1] += basePayloadInfo.getWaitingMicro();
      samples[1] += basePayloadInfo.getPrimaryCount();
      values[2] += basePayloadInfo.getBlockedMicro();
      samples[2] += basePayloadInfo.getPrimaryCount();
      values[3] += basePayloadInfo.getNetioMicro();
      samples[3] += basePayloadInfo.getPrimaryCount();
    }
    else
    {
      values[0] += basePayloadInfo.getPrimaryCount();
    }
  }

  /**
   * index must be below the number of series. TIMES adds the duration and counts a sample,
   * THROUGHPUT adds the throughput, and any other type counts events.
   */
  public void recordSample(int index, BaseProbeEvent event)
  {
    if (info.getValueType() == ProbeValueType.TIMES)
    {
      samples[index]++;
      values[index] += event.getDuration();
    }
    else if (info.getValueType() == ProbeValueType.THROUGHPUT)
    {
      values[index] += event.getThroughput();
    }
    else
    {
      values[index]++;
    }
  }

  public void flush(int timestamp)
  {
    if (buckets[0].size() == 0)
    {
      startIndex = timestamp;
    }

    for (int i = 0; i < values.length; i++)
    {
      // calculate the bucket's value according to the value type
      if (info.getValueType() == ProbeValueType.TIMES)
      {
        if (samples[i] > 0)
        {
          // Integer division truncates: 300 over 3 samples gives 100, and 10 over 3 gives 3.
          buckets[i].add(values[i] / samples[i]);
        }
        else
        {
          buckets[i].add(0);
        }
        values[i] = 0;
        samples[i] = 0;
      }
      else
      {
        buckets[i].add(values[i]);
        values[i] = 0;
      }
    }
  }
}
