/*
 * Common base for telemetry charts that turn incoming samples into series. Construction, reading
 * and copying all pass through initialize, which clears the series and has the subclass rebuild
 * them in createEntries, so a model restarts from empty entries before data is loaded.
 * processSample hands each loader's data to the subclass accumulate and then fires a change event.
 * The child helpers serialize, deserialize and duplicate maps of nested metrics by reflection.
 */
package com.zendeno.core.metrics;

import com.zendeno.core.comm.data.TelemetryArrayResponse;
import com.zendeno.core.comm.events.TelemetryListener;
import com.zendeno.core.comm.events.TelemetryLoader;
import com.zendeno.core.telemetry.EventHandler;
import com.zendeno.core.telemetry.Statistic;
import com.zendeno.core.telemetry.TelemetryModel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.util.Map;

public abstract class MetricBase extends TelemetryModel
  implements TelemetryListener
{
  protected static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#0.0");

  private TelemetryType kind;

  public MetricBase(EventHandler eventHandler, TelemetryType kind)
  {
    super(eventHandler);
    this.kind = kind;
    // The series are built before the subclass constructor body runs, so createEntries sees
    // subclass fields still unset. A subclass that needs its own fields calls initialize again
    // after setting them.
    if (isAutoInitialized())
      initialize();
  }

  protected boolean isAutoInitialized()
  {
    return true;
  }

  public abstract StatisticKey getLabel();

  protected abstract void createEntries();

  public TelemetryType getKind()
  {
    return this.kind;
  }

  public void initialize()
  {
    clearSeries();
    createEntries();
  }

  public boolean readFrom(DataInput dataInput, int version) throws IOException
  {
    initialize();
    return super.readFrom(dataInput, version);
  }

  public void copyFrom(Statistic statistic)
  {
    initialize();
    super.copyFrom(statistic);
  }

  public synchronized void processSample(TelemetryLoader telemetryLoader)
  {
    accumulate((TelemetryArrayResponse)telemetryLoader.getData());

    // Listeners are notified only after the values are appended, while the same lock is still
    // held.
    fireDataChanged();
  }

  protected abstract void accumulate(TelemetryArrayResponse sample);

  public DecimalFormat getFormat(double number)
  {
    // The argument is ignored and every value uses one decimal digit, so 3.14159 shows as 3.1.
    return DECIMAL_FORMAT;
  }

  protected void writeChildren(DataOutput dataOutput, Map<String, ? extends MetricBase> children) throws IOException
  {
    dataOutput.writeInt(children.size());
    for (Map.Entry entry : children.entrySet()) {
      dataOutput.writeUTF((String)entry.getKey());
      ((MetricBase)entry.getValue()).writeTo(dataOutput);
    }
  }

  protected <T extends MetricBase> void readChildren(Map<String, T> children, DataInput dataInput, int version, Class<T> statisticsModuleSubclass)
    throws IOException
  {
    children.clear();

    // The map is cleared first, and entries read before a failure stay in it. Any exception while
    // creating or reading a child is rethrown as a RuntimeException. The subclass needs a public
    // constructor whose single parameter type is exactly EventHandler.
    int size = dataInput.readInt();
    for (int i = 0; i < size; i++) {
      String key = dataInput.readUTF();
      try {
        // each child is created through its (EventHandler) constructor
        Constructor constructor = statisticsModuleSubclass.getConstructor(new Class[] { EventHandler.class });
        MetricBase sub = (MetricBase)constructor.newInstance(new Object[] { getEventHandler() });
        sub.readFrom(dataInput, version);
        ((Map)children).put(key, sub);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  protected <T extends MetricBase> void copyChildren(Map<String, T> children, Map<String, T> origChildren, Class<T> statisticsModuleSubclass)
  {
    children.clear();

    for (Map.Entry entry : origChildren.entrySet()) {
      MetricBase orig = (MetricBase)entry.getValue();
      try {
        Constructor constructor = statisticsModuleSubclass.getConstructor(new Class[] { EventHandler.class });
        MetricBase metric = (MetricBase)constructor.newInstance(new Object[] { getEventHandler() });
        metric.copyFrom(orig);
        ((Map)children).put(entry.getKey(), metric);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  protected void addCounts(Map<StatisticKey, int[]> map, StatisticKey key, int[] counts)
  {
    // The first array for a key is stored as is, so later calls add into that same array in place.
    // A longer counts array contributes only its first accu.length entries: accu [1,2] plus counts
    // [3,4,5] gives [4,6].
    int[] accu = (int[])map.get(key);
    if (accu == null)
    {
      map.put(key, counts);
    } else {
      // counts shorter than the accumulated array are ignored
      if (counts.length < accu.length) {
        return;
      }
      for (int i = 0; i < accu.length; i++)
        accu[i] += counts[i];
    }
  }
}
