/*
 * Opens a snapshot file and turns the asynchronous exchange with its session state into blocking
 * calls. Each request gets a fresh one-count latch, sends the command through the state and waits
 * until onEvent passes a RESULT to handleResult, which stores the result in a shared field and
 * counts the latch down. Lazy loaders for classes, thread samples, telemetry groups and probe
 * telemetry each run once, guarded by flags, and fill the ThreadModel. Status events go to an
 * optional listener. The latch, result and current command are single fields, so requests must not
 * overlap.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.DescriptorRegistry;
import com.zendeno.agent.probe.structures.ProbeMeasurement;
import com.zendeno.agent.util.telemetry.data.TelemetryData;
import java.util.concurrent.CountDownLatch;
import com.zendeno.core.model.EventHandler;
import com.zendeno.core.model.ProbeData;
import com.zendeno.core.model.Series;
import com.zendeno.core.model.ThreadModel;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.ArchiveFormat;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.SnapshotSessionFactory;
import com.zendeno.core.comm.SnapshotState;
import com.zendeno.core.comm.data.AgentCommand;
import com.zendeno.core.comm.data.ClassTreeData;
import com.zendeno.core.comm.data.PayloadInfoData;
import com.zendeno.core.comm.data.ProbeTelemetryResponse;
import com.zendeno.core.comm.data.RootsResult;
import com.zendeno.core.comm.data.StatusResult;
import com.zendeno.core.comm.data.TelemetryArrayResponse;
import com.zendeno.core.comm.data.ThreadSamplesResult;
import com.zendeno.core.comm.events.AgentComEvent;
import com.zendeno.core.comm.events.EventListener;
import com.zendeno.core.comm.events.EventSource;
import com.zendeno.core.comm.events.StatusEvent;
import com.zendeno.core.comm.events.TelemetryLoader;
import com.zendeno.core.comm.internal.LoadPerformer;
import com.zendeno.core.heap.ProbeMetaData;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.core.metrics.ProbeStatistics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Snapshot implements EventSource, EventHandler, DescriptorRegistry {
  private File file;
  private ThreadModel threadModel;
  /**
   * Each of these once-only flags guards one lazy loader; threadsLoaded is also checked when
   * thread samples arrive without being asked for.
   */
  private boolean telemetryStarted = false;
  private boolean telemetryGroupsLoaded = false;
  private boolean fieldsLinked = false;
  private SnapshotState state;
  private boolean threadsLoaded = false;
  private EventListener listener;
  /**
   * Set from a StatusResult in handleResult and checked by initialize after the load completes.
   */
  private boolean loadFailed = false;
  /**
   * Replaced with a fresh one-count latch before every command; handleResult counts it down to
   * release the waiting caller.
   */
  private CountDownLatch completion;
  /**
   * Holds the last non-status result delivered; request clears it first so a previous command's
   * result is not returned.
   */
  private AgentCommand result;
  /**
   * Lets handleResult tell whether an incoming descriptions or thread-samples result answers the
   * pending request.
   */
  private CommandType currentCommand;

  private Snapshot(File file, EventListener listener) {
    this.file = file;
    this.listener = listener;
    threadModel = new ThreadModel(null, this);
  }

  public File getFile() {
    return file;
  }

  public ThreadModel getThreadModel() {
    return threadModel;
  }

  /**
   * The state is created in initialize, which open and openWith run before returning the instance,
   * so these delegating getters do not see a null state.
   */
  public AgentInterface getInfo() {
    return state.getInfo();
  }

  public ClassTreeData getClassTree() {
    return state.getClassTree();
  }

  public RootsResult getRoots() {
    return state.getRoots();
  }

  public Map<Integer, String> getClassNames() {
    return state.getClassNames();
  }

  public List<ProbeMetaData> getProbes() {
    return state.getProbes();
  }

  /**
   * Linear scan by exact probe name; returns the first match, or null when none matches, including
   * for a null name.
   */
  public ProbeMetaData findProbe(String probe) {
    List<ProbeMetaData> probes = getProbes();
    for (ProbeMetaData metaData : probes) {
      if (metaData.getProbeName().equals(probe)) {
        return metaData;
      }
    }
    return null;
  }

  public List<TelemetryArrayResponse.AdditionalTelemetryInfo> getThreads() {
    // Telemetry infos are fetched on first use with a blocking TELEMETRY_DATA request whose return
    // value is ignored; the state is then read again for them.
    if (state.getTelemetryInfos() == null) {
      request(CommandType.TELEMETRY_DATA, null);
    }
    return state.getTelemetryInfos();
  }

  public void reload() {
    try {
      // An IOException is printed and not rethrown, so the caller gets no sign that the reload
      // failed.
      state.reload(true);
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  public static Snapshot open(File file) throws SnapshotException {
    // Uses the fixed flags 31, no archive format and no listener, so status events from this
    // snapshot are dropped.
    return openWith(file, 31, ArchiveFormat.NONE, null);
  }

  public static Snapshot openWith(File file, int flags, ArchiveFormat archiveFormat, EventListener listener)
    throws SnapshotException {
    // The file is checked before any state is created, so a corrupted file fails without starting
    // a session.
    if (!LoadPerformer.checkSnapshot(file)) {
      throw new SnapshotException("The snapshot file\n\n" + file.getPath() +
                                  "\n\nis corrupted.");
    }

    Snapshot s = new Snapshot(file, listener);
    s.initialize(flags, archiveFormat);

    return s;
  }

  @SuppressWarnings({"ThrowableInstanceNeverThrown"})
  private void initialize(int flags, ArchiveFormat archiveFormat) throws SnapshotException {
    // The session gets this snapshot, the file and the thread model; its results and status come
    // back through onEvent.
    state = SnapshotSessionFactory.create(this,
                                                   archiveFormat,
                                                   file,
                                                   flags,
                                                   threadModel,
                                                   null);

    // The latch must exist before load starts, since a result may arrive and count it down before
    // awaitCompletion is reached.
    beginRequest();
    state.load();

    awaitCompletion();

    // Only a failed StatusResult turns the completed load into an exception.
    if (loadFailed) {
      throw new SnapshotException("The snapshot file\n\n" + file.getPath() +
                                  "\n\ncould not be loaded.");

    }
  }

  public void loadProbeData() {
    if (telemetryStarted) {
      return;
    }
    // The GET_CLASSES result is discarded; the flag is set only after the request returns.
    request(CommandType.GET_CLASSES, null);
    telemetryStarted = true;
  }

  public void loadThreadSamples() {
    if (threadsLoaded) {
      return;
    }

    // The requested result falls through handleResult to this caller, which merges it;
    // addThreadSamples then sets threadsLoaded.
    ThreadSamplesResult threads = (ThreadSamplesResult)request(CommandType.THREAD_DESCRIPTIONS, null);
    addThreadSamples(threads);
  }

  private void addThreadSamples(ThreadSamplesResult threads) {
    // Checked again because handleResult also calls this for samples that arrive without a pending
    // THREAD_DESCRIPTIONS request; once set, later samples are ignored.
    if (threadsLoaded) {
      return;
    }

    List<ThreadRecord> threadRecords = threadModel.getThreads();
    for (ThreadInfo2 threadInfo2 : threads.getThreads()) {
      Long threadId = threadInfo2.getThreadId();
      // Known thread ids update their existing record in place; unknown ids add a new record to
      // the list returned by getThreads.
      ThreadRecord thread = threadModel.findThread(threadId);
      if (thread != null) {
        thread.update(threadInfo2);
      }
      else {
        threadRecords.add(new ThreadRecord(threadInfo2));
      }
    }
    
    threadsLoaded = true;
  }

  public void loadTelemetryGroups() {
    if (telemetryGroupsLoaded) {
      return;
    }

    TelemetryArrayResponse response = (TelemetryArrayResponse)request(CommandType.TELEMETRY_DATA, null);
    // Every metric reads its samples from the same TelemetryLoader wrapping this response; the
    // response's hotspots are then appended to the model.
    MetricBase[] telemetries = threadModel.getMetrics();
    TelemetryLoader tsr = new TelemetryLoader(this, response);
    for (MetricBase telemetry : telemetries) {
      telemetry.processSample(tsr);
    }

    threadModel.getHotspots().addAll(Arrays.asList(response.getHotspots()));

    telemetryGroupsLoaded = true;
  }

  public void linkProbeTelemetry() {
    if (fieldsLinked) {
      return;
    }

    // The descriptions result is discarded; handleResult accepts a PayloadInfoData only while this
    // command is current.
    request(CommandType.GET_PROBE_DESCRIPTIONS, null);
    ProbeTelemetryResponse telemetryResponse = (ProbeTelemetryResponse)request(CommandType.GET_PROBE_TELEMETRIES_DATA, null);
    List<ProbeMetaData> probes = getProbes();
    for (ProbeMetaData metaData : probes) {
      String probeName = metaData.getProbeName();
      ProbeData storage = threadModel.getProbeData(probeName, metaData);
      // Probe data is matched to the probe by name; a probe absent from the response gets no
      // series data.
      ProbeTelemetryResponse.SingleProbeData group = findDescriptorGroup(probeName, telemetryResponse);
      if (group == null) {
        // a probe without probe data
        continue;
      }
      List<ProbeStatistics> telemetries = storage.getTelemetries();
      // Statistics are grouped only when the storage has none yet, so existing statistics are
      // reused.
      if (telemetries.isEmpty()) {
        groupTelemetries(telemetries, telemetriesOf(metaData));
      }

      // shift all sample times by the sample interval
      int absSampleInterval = (int)(getSampleInterval()/10000);
      int[] absSampleTimes = telemetryResponse.getTelemetryTimes().toArray();
      for (int i = 0; i < absSampleTimes.length; ++i) {
        absSampleTimes[i] += absSampleInterval;
      }

      // The group's data array is flat, statistic after statistic: statistics with 3 and 2 series
      // read entries 0-2 and 3-4, so baseIdx advances by each series count.
      int baseIdx = 0;
      for (ProbeStatistics desc : telemetries) {
        LinkedHashMap<Integer,Series> filter = desc.getSeries();
        TelemetryData[] cdResponse = group.getData();
        int size = filter.size();
        for (int i = 0; i < size; i++) {
          int pdIndex = baseIdx + i;
          TelemetryData pd = cdResponse[pdIndex];
          // Series are looked up by Integer key i, so each statistic's map keys must run from 0 to
          // size-1.
          filter.get(i).setData(pd.getValues(), absSampleTimes, group.getStartIndex());
        }
        baseIdx += size;
      }
    }

    fieldsLinked = true;
  }

  private List<ProbeMeasurement> telemetriesOf(ProbeMetaData metaData) {
    return metaData.getTelemetries();
  }

  /**
   * Type-0 measurements act as delimiters that open a new group and are not included themselves;
   * A, D, B, C, D, E with D of type 0 gives groups [A], [B, C] and [E]. A trailing or doubled
   * delimiter yields an empty group.
   */
  private void groupTelemetries(List<ProbeStatistics> storage, List<ProbeMeasurement> telemetries) {
    List<ProbeMeasurement> group = null;
    for (ProbeMeasurement delimiter : telemetries) {
      if (delimiter.getType() == 0) {
        flushGroup(group, storage);
        group = new ArrayList<ProbeMeasurement>();
      }
      else {
        if (group != null) {
          group.add(delimiter);
        }
        else {
          // a telemetry without a preceding delimiter forms a group of its own
          addGroup(storage, Collections.singletonList(delimiter));
        }
      }
    }
    // Flushes the last open group, which the loop only flushes when another delimiter follows.
    flushGroup(group, storage);
  }

  private void flushGroup(List<ProbeMeasurement> group, List<ProbeStatistics> storage) {
    if (group != null) {
      addGroup(storage, group);
    }
  }

  private void addGroup(List<ProbeStatistics> storage, List<ProbeMeasurement> group) {
    storage.add(
      new ProbeStatistics(
        group,
        getState()
      )
    );
  }

  private ProbeTelemetryResponse.SingleProbeData findDescriptorGroup(String groupId, ProbeTelemetryResponse telemetryResponse) {
    List<ProbeTelemetryResponse.SingleProbeData> groups = telemetryResponse.getProbeData();
    for (ProbeTelemetryResponse.SingleProbeData group : groups) {
      // The first probe data whose name equals the probe name wins; null when there is none.
      if (group.getName().equals(groupId)) {
        return group;
      }
    }
    return null;
  }

  public AgentCommand request(CommandType commandType, CommandArgs commandData) {
    // The result is cleared and the command recorded before sending, so handleResult filters
    // against this command.
    result = null;
    currentCommand = commandType;

    // send the request and wait for its result
    beginRequest();
    state.request(commandType, commandData);
    awaitCompletion();

    return result;
  }

  public long getSampleInterval() {
    return state.getSampleInterval();
  }

  public long getTotalSize() {
    return state.getTotalSize();
  }

  private void beginRequest() {
    completion = new CountDownLatch(1);
  }

  private void awaitCompletion() {
    try {
      // On interruption the trace is printed and the wait ends early, so request returns whatever
      // result holds at that moment, possibly null.
      completion.await();
    }
    catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public void onEvent(AgentComEvent event) {
    // Event types other than RESULT and STATUS are ignored.
    switch (event.getEventType()) {
      case RESULT:
        handleResult(event);
        break;
      case STATUS:
        handleStatus(event);
        break;
    }
  }

  private void handleResult(AgentComEvent event) {
    AgentCommand result = event.getData();

    if (result instanceof PayloadInfoData) {
      // only passed on to the thread that requested the probe descriptions
      if (currentCommand != CommandType.GET_PROBE_DESCRIPTIONS) {
        return;
      }
    }

    if (result instanceof ThreadSamplesResult) {
      // unless requested, thread samples are merged without completing the request
      if (currentCommand != CommandType.THREAD_DESCRIPTIONS) {
        addThreadSamples((ThreadSamplesResult)result);
        return;
      }
    }

    // A StatusResult only records failure and keeps the previous result; any other accepted result
    // becomes the request's return value, and either way the waiting caller is released.
    if (result instanceof StatusResult) {
      loadFailed = ((StatusResult)result).isFailed();
    }
    else {
      this.result = result;
    }
    completion.countDown();
  }

  private void handleStatus(AgentComEvent event) {
    // The listener is optional; open passes none, so status changes are then dropped.
    if (listener != null) {
      listener.statusChanged(new StatusEvent(this,
                                                 event.getTotal(),
                                                 event.getState(),
                                                 event.getProcessed(),
                                                 event.getMessage()));
    }
  }

  public boolean isLoaded() {
    return state.isLoaded();
  }

  public SnapshotState getState() {
    return state;
  }

  /*****************************************************************************************
   * DescriptorRegistry implementation
   *****************************************************************************************/

   public Descriptor getDescriptor(int id) {
    return state.getDescriptor(id);
  }

  public String getDescriptorText(int id) {
    Descriptor descriptor = state.getDescriptor(id);
    // Returns null instead of failing when the id has no descriptor.
    return descriptor == null ? null : descriptor.getText();
  }
}
