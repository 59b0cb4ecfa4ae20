/*
 * Base for telemetry-driven metrics: subclasses declare their series in createSeries and turn each
 * TelemetryResponse into samples in applyResult. initialize clears the entries and recreates the
 * series. It runs at construction unless a subclass opts out, and again before read and copyFrom
 * so that restored data lands in fresh entries. Helpers serialize, rebuild and copy name-keyed
 * maps of child metrics and sum sample arrays per series.
 */
package com.zendeno.core.statistics2;

import com.zendeno.core.comm.message.Message;
import com.zendeno.core.comm.message.MessageListener;
import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.statistics.SelectableSeries;
import com.zendeno.core.statistics.SnapshotSource;
import com.zendeno.core.statistics.StatisticsModel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;

public abstract class Metric extends SelectableSeries implements MessageListener
{
  protected static final DecimalFormat format = new DecimalFormat("#0.0");
  private SnapshotSession kind;

  public Metric(SnapshotSource host, SnapshotSession kind) {
    super(host);
    this.kind = kind;
    // This runs before subclass fields are assigned, so a createSeries that depends on them sees
    // their default values here.
    if (isInitializedOnConstruct())
    {
      initialize();
    }
  }
  
  protected boolean isInitializedOnConstruct() {
    return true;
  }

  public abstract Series getSeries();

  protected abstract void createSeries();

  public SnapshotSession getKind() {
    return kind;
  }

  public void initialize() {
    clearEntries();
    createSeries();
  }

  @Override
  public boolean read(DataInput in, int version) throws IOException {
    initialize();
    return super.read(in, version);
  }
  
  @Override
  public void copyFrom(StatisticsModel model)
  {
    initialize();
    super.copyFrom(model);
  }

  /**
   * Synchronized, so one response is fully applied before the next begins; listeners are told only
   * after applyResult returns.
   */
  @Override
  public synchronized void onData(Message message) {
    applyResult((TelemetryResponse)message.getData());
    notifyListeners();
  }

  protected abstract void applyResult(TelemetryResponse response);

  /**
   * The value is not inspected; every number gets the one-decimal pattern, e.g. 12.345 formats as
   * "12.3".
   */
  public DecimalFormat formatValue(double value) {
    return format;
  }

  /**
   * Layout is the entry count, then for each entry its key in modified UTF-8 followed by the
   * child's own data; readMap reads the same layout back.
   */
  protected void writeMap(DataOutput out, Map<String, ? extends Metric> map) throws IOException {
    out.writeInt(map.size());
    Iterator iterator = map.entrySet().iterator(); 
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      out.writeUTF((String)entry.getKey());
      ((Metric)entry.getValue()).write(out);
    }
  }

  protected <T extends Metric> void readMap(Map<String, T> map, DataInput in, int version, Class<T> clazz)
    throws IOException
  {
    map.clear();

    int n = in.readInt();
    for (int i = 0; i < n; i++) {
      String key = in.readUTF();
      try
      {
        // Needs a public constructor taking only a SnapshotSource. Any failure here, including an
        // IOException from the child's read, is rethrown as a RuntimeException.
        Metric entry = (Metric)clazz.getConstructor(new Class[] { SnapshotSource.class }).newInstance(new Object[] { getHost() });
        entry.read(in, version);        
        ((Map) map).put(key, entry);
      }
      catch (Exception ex)
      {
        throw new RuntimeException(ex);
      }
    }
  }

  protected <T extends Metric> void copyMap(Map<String, T> target, Map<String, T> source, Class<T> clazz)
  {
    target.clear();
    for (Map.Entry sourceEntry : source.entrySet())
    {
      Metric sourceValue = (Metric)sourceEntry.getValue();
      
      try
      {
        // A new child is built for each source entry, so target never holds the source's Metric
        // objects.
        Metric targetValue = (Metric)clazz.getConstructor(new Class[] { SnapshotSource.class }).newInstance(new Object[] { getHost() });
        targetValue.copyFrom(sourceValue);
        ((Map) target).put(sourceEntry.getKey(), targetValue);
      }
      catch (Exception ex)
      {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * e.g. stored [1, 2] plus [3, 4, 5] gives [4, 6], while a following [7] is ignored as too short.
   */
  protected void accumulate(Map<Series, int[]> totals, Series key, int[] values) {
    int[] totalValues = (int[])totals.get(key);
    if (totalValues == null) {
      totals.put(key, values);
    } else {
      if (values.length < totalValues.length)
        return;
      for (int i = 0; i < totalValues.length; i++)
        totalValues[i] += values[i];
    }
  }
}
