/*
 * Turns the asynchronous SnapshotConnection into blocking calls over a snapshot file. Each request
 * arms a one-count ResponseLatch, sends a command, and waits until comEventRaised delivers a
 * DATA_AVAILABLE event that stores the result and releases the latch. The load methods use these
 * requests to fill the shared AnalysisSettings with threads, telemetry metrics and per-probe
 * series, and a flag guards each so it runs once. Because result, command, failed and latch are
 * single fields, only one request can be in flight at a time.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.DescriptorLookup;
import com.zendeno.agent.probe.structures.ProbeEvent;
import com.zendeno.agent.util.data.telemetry.TelemetryValue;
import com.zendeno.core.concurrent.ResponseLatch;
import com.zendeno.core.comm.ConnectionFactory;
import com.zendeno.core.comm.CommandSink;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.JvmtiVersion;
import com.zendeno.core.comm.SnapshotConnection;
import com.zendeno.core.comm.event.CommEvent;
import com.zendeno.core.comm.event.CommEventListener;
import com.zendeno.core.comm.event.Message;
import com.zendeno.core.comm.event.RequestEvent;
import com.zendeno.core.comm.event.ResultListener;
import com.zendeno.core.comm.ResponseVisitor;
import com.zendeno.core.comm.response.ClassIdContext;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.ObjectTrackingData;
import com.zendeno.core.comm.response.PayloadInfoResponse;
import com.zendeno.core.comm.response.ProbeTelemetriesResponse;
import com.zendeno.core.comm.response.ProbeTelemetriesResponse.ProbeTelemetryItem;
import com.zendeno.core.comm.response.StatusResponse;
import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.comm.response.TelemetryResponse.TelemetryFilter;
import com.zendeno.core.comm.response.ThreadDescriptionsResponse;
import com.zendeno.core.comm.internal.LoadPerformer;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.core.statistics.ProbeStatistics;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics.SnapshotSource;
import com.zendeno.core.statistics.ThreadStats;
import com.zendeno.core.statistics2.Metric;
import com.zendeno.core.statistics2.ProbeTelemetry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SnapshotSession implements CommEventListener, SnapshotSource, DescriptorLookup
{
  /**
   * threadsApplied can also become true when thread descriptions arrive unrequested, through
   * onDataAvailable.
   */
  private boolean threadsApplied = false;
  private boolean classesLoaded = false;
  private boolean telemetryLoaded = false;
  private boolean probesLoaded = false;

  private ResultListener listener;
  private File file;
  private SnapshotConnection connection;
  private AnalysisSettings analysis;
  /**
   * Set from a StatusResponse and checked by initialize after its wait.
   */
  private boolean failed = false;
  private ResponseLatch latch;
  private CommResult result;
  /**
   * onDataAvailable compares incoming results against this to decide which events belong to the
   * current request.
   */
  private CommandType command;

  public static SnapshotSession open(File file) throws SnapshotException
  {
    return openWith(file,ConnectionFactory.ALL_FLAGS,CommandSink.NONE,null);
  }

  public static SnapshotSession openWith(File file, int flags, CommandSink sink, ResultListener listener)
    throws SnapshotException
  {
    // The file is checked before any connection is built, and the path is embedded in the error.
    if (!LoadPerformer.checkSnapshot(file))
      throw new SnapshotException("The snapshot file\n\n"+file.getPath()+"\n\nis corrupted.");

    SnapshotSession session = new SnapshotSession(file,listener);
    session.initialize(flags,sink);
    return session;
  }

  private SnapshotSession(File file, ResultListener listener)
  {
    this.file = file;
    this.listener = listener;
    // Built before the connection, so that create can receive it.
    analysis = new AnalysisSettings(null,this);
  }

  public File getFile()
  {
    return file;
  }

  public AnalysisSettings getAnalysis()
  {
    return analysis;
  }

  @Override
  public JvmtiVersion getStatus()
  {
    return connection.getStatus();
  }

  public ClassIdContext getTypeDescriptions()
  {
    return connection.getClassIds();
  }

  public ObjectTrackingData getTelemetryInfo()
  {
    return connection.getObjectTracking();
  }

  public Map<Integer,String> getIdNames()
  {
    return connection.getIdNames();
  }

  public List<PayloadEntry> getProbes()
  {
    return connection.getProbes();
  }

  public PayloadEntry findProbe(String name)
  {
    // Linear search by exact name that returns the first match, or null if none matches.
    for(PayloadEntry pe : getProbes())
      if (pe.getName().equals(name))
        return pe;
    return null;
  }

  public List<TelemetryFilter> getTelemetryEntries()
  {
    // The filters are only requested from the connection when absent, then read from it again.
    if (connection.getTelemetryFilters()==null)
      request(CommandType.TELEMETRY_DATA,null);
    return connection.getTelemetryFilters();
  }

  public void saveIndex()
  {
    try
    {
      connection.writeIndex(true);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  private void initialize(int flags, CommandSink sink) throws SnapshotException
  {
    // The latch must exist before initialize, because onDataAvailable calls latch.release() and
    // the event may arrive at any point after this call.
    connection = ConnectionFactory.create(this,sink,file,flags,analysis,null);
    startWait();
    connection.initialize();
    awaitResponse();
    if (failed)
      throw new SnapshotException("The snapshot file\n\n"+file.getPath()+"\n\ncould not be loaded.");
  }

  public void loadClasses()
  {
    if (classesLoaded)
      return;
    request(CommandType.GET_CLASSES,null);
    // The response is not used here; the flag just prevents a second GET_CLASSES request.
    classesLoaded = true;
  }

  public void loadThreads()
  {
    if (threadsApplied)
      return;
    ThreadDescriptionsResponse threads = (ThreadDescriptionsResponse)request(CommandType.THREAD_DESCRIPTIONS,null);
    // applyThreads re-checks the flag because unrequested thread descriptions may already have
    // been applied.
    applyThreads(threads);
  }

  private void applyThreads(ThreadDescriptionsResponse threads)
  {
    if (threadsApplied)
      return;
    List<ThreadStats> tl = analysis.getThreadList();
    for(ThreadRecord info : threads.getThreads())
    {
      // Threads are matched by id. Known ones are updated in place, and unknown ones are appended
      // to the analysis thread list.
      Long key = info.getThreadId();
      ThreadStats stats = analysis.findThread(key);
      if (stats!=null)
        stats.update(info);
      else
        tl.add(new ThreadStats(info));
    }
    threadsApplied = true;
  }

  public void loadTelemetry()
  {
    if (telemetryLoaded)
      return;

    TelemetryResponse data = (TelemetryResponse)request(CommandType.TELEMETRY_DATA,null);
    Metric[] metrics = analysis.getMetrics();
    Message msg = new Message(this,data);
    for(Metric metric : metrics)
      metric.onData(msg);
    analysis.getProbeTelemetries().addAll(Arrays.asList(data.getProbeTelemetries()));

    telemetryLoaded = true;
  }

  public void loadProbes()
  {
    if (probesLoaded)
      return;

    // The response is not used directly, but onDataAvailable only lets a PayloadInfoResponse
    // through while this command is current. getProbes below then reads from the connection.
    request(CommandType.GET_PROBE_DESCRIPTIONS,null);
    ProbeTelemetriesResponse probeData;
    probeData = (ProbeTelemetriesResponse)request(CommandType.GET_PROBE_TELEMETRIES_DATA,null);

    for(PayloadEntry payload : getProbes())
    {
      String probeName = payload.getName();
      ProbeStatistics stats = analysis.getStatistics(probeName,payload);

      ProbeTelemetryItem item = findTelemetry(probeName,probeData);
      // A probe with no item in the response keeps its statistics unchanged.
      if (item==null)
        continue;

      List<ProbeTelemetry> selections = stats.getSelectables();
      // Selectables are built only when empty, so a populated list is not rebuilt.
      if (selections.isEmpty())
      {
        List<ProbeEvent> telemetries = getTelemetries(payload);
        buildChunks(selections,telemetries);
      }

      // Example: a duration of 250000 adds 25 to every timeline offset.
      int offset = (int)(getDuration()/10000);
      int[] offsets = probeData.getTimeline().getOffsets();
      for(int i=0;i<offsets.length;i++)
        offsets[i] += offset;

      // x walks through item.getValues() as each telemetry consumes one value per entry. With
      // selections of 2 and 3 entries, the first reads values[0..1] and the second values[2..4].
      int x = 0;
      for(ProbeTelemetry telemetry : selections)
      {
        LinkedHashMap<Integer,SeriesEntry> entries = telemetry.getEntries();

        TelemetryValue[] values = item.getValues();
        int cc = entries.size();
        for(int i=0;i<cc;i++)
        {
          TelemetryValue value = values[x+i];
          // A map lookup by the Integer key i, not a positional index.
          SeriesEntry entry = entries.get(i);
          entry.accumulate(value.getValue(),offsets,item.getIndexes());
        }
        x += cc;
      }
    }
    probesLoaded = true;
  }

  private List<ProbeEvent> getTelemetries(PayloadEntry payload)
  {
    return payload.getTelemetries();
  }

  private void buildChunks(List<ProbeTelemetry> selections, List<ProbeEvent> telemetries)
  {
    List<ProbeEvent> chunk = null;
    for(ProbeEvent record : telemetries)
    {
      // a record of type 0 starts a new group of telemetries
      if (record.getType()==0)
      {
        // A type-0 record closes the previous chunk and opens an empty one, and is not itself
        // added. Records before the first type 0 each become their own singleton; types
        // 1,0,2,3,0,4 give [1], [2,3], [4].
        flushChunk(chunk,selections);
        chunk = new ArrayList<ProbeEvent>();
      }
      else
      {
        if (chunk!=null)
          chunk.add(record);
        else
          addChunk(selections,Collections.singletonList(record));
      }
    }
    // Adds the last open chunk, which is empty if the final record had type 0.
    flushChunk(chunk,selections);
  }

  private void flushChunk(List<ProbeEvent> chunk, List<ProbeTelemetry> selections)
  {
    if (chunk!=null)
      addChunk(selections,chunk);
  }

  private void addChunk(List<ProbeTelemetry> selections, List<ProbeEvent> chunk)
  {
    selections.add(new ProbeTelemetry(chunk,getConnection()));
  }

  private ProbeTelemetryItem findTelemetry(String probeName, ProbeTelemetriesResponse response)
  {
    for(ProbeTelemetryItem item : response.getItems())
      if (item.getProbeName().equals(probeName))
        return item;
    return null;
  }

  public CommResult request(CommandType command, ResponseVisitor loader)
  {
    // Cleared so a previous result is not returned. If the releasing event is a StatusResponse,
    // this stays null.
    result = null;
    this.command = command;
    startWait();
    connection.send(command,loader);
    awaitResponse();
    return result;
  }

  public long getDuration()
  {
    return connection.getDuration();
  }

  public long getTimeOffset()
  {
    return connection.getTimeOffset();
  }

  private void startWait()
  {
    latch = new ResponseLatch(1);
  }

  private void awaitResponse()
  {
    try
    {
      // On interruption the trace is printed and the caller continues with whatever result holds,
      // possibly null.
      latch.await();
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void comEventRaised(CommEvent event)
  {
    // Only two event types are handled, and all others are ignored.
    switch(event.getType())
    {
      case DATA_AVAILABLE: onDataAvailable(event); break;
      case PROGRESS_INFO: onProgress(event); break;
    }
  }

  private void onDataAvailable(CommEvent event)
  {
    CommResult r = event.getResult();
    // A PayloadInfoResponse outside a GET_PROBE_DESCRIPTIONS request is dropped without releasing
    // the latch.
    if (command!=CommandType.GET_PROBE_DESCRIPTIONS && r instanceof PayloadInfoResponse)
      return;
    if (command!=CommandType.THREAD_DESCRIPTIONS && r instanceof ThreadDescriptionsResponse)
    {
      // Thread descriptions that arrive while another command is current are applied at once and
      // do not release the latch.
      applyThreads((ThreadDescriptionsResponse)r);
      return;
    }
    // A StatusResponse sets failed instead of result, and both paths release the latch.
    if (r instanceof StatusResponse)
      failed = ((StatusResponse)r).isFailed();
    else
      result = r;
    latch.release();
  }

  private void onProgress(CommEvent event)
  {
    // Progress is forwarded only when open was given a listener.
    if (listener!=null)
      listener.onEvent(new RequestEvent(this,
                                        event.getCurrent(),
                                        event.getTotal(),
                                        event.getStep(),
                                        event.getText()));
  }

  public boolean isReady()
  {
    return connection.isReady();
  }

  public SnapshotConnection getConnection()
  {
    return connection;
  }

  public String getDescriptorText(int index)
  {
    Descriptor d = connection.getDescriptor(index);
    return d==null ? null : d.getText();
  }

  @Override
  public Descriptor getDescriptor(int index)
  {
    return connection.getDescriptor(index);
  }
}
