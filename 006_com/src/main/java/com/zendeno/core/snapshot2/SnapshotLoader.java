/*
 * Loads a snapshot file through a SnapshotReader and turns the reader's event callbacks into
 * blocking calls. Each request clears result, records the command, installs a fresh one-count
 * gate, sends, and waits until onAgentEvent receives data or an unrecoverable error and counts the
 * gate down. The loadX methods fetch classes, threads, telemetry and probe telemetry on demand,
 * each at most once, into the shared ProfileData store. Since command, result and gate hold one
 * outstanding request, requests have to be issued one after another.
 */
package com.zendeno.core.snapshot2;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.ProbeHost;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.serial.Message;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.CommunicationFactory;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.SnapshotReader;
import com.zendeno.core.comm.event.AgentComEvent;
import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.event.ProgressAvailableEvent;
import com.zendeno.core.comm.event.ProgressAvailableListener;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.internal.SnapshotLoadPerformer;
import com.zendeno.core.comm.response.CallTreeReader;
import com.zendeno.core.comm.response.ObjectTable;
import com.zendeno.core.comm.response.ProbeInfoResponse;
import com.zendeno.core.comm.response.ProbeTelemetryResponse;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.SessionStatusMessage;
import com.zendeno.core.comm.response.SingleProbeData;
import com.zendeno.core.comm.response.SnapshotLoadResponse;
import com.zendeno.core.comm.response.ThreadInfoResponse;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.model2.ProbeData;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.model2.ThreadHistoryEntry;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.stats.Event;
import com.zendeno.core.util.CountGate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SnapshotLoader implements ProbeHost, SessionOwner, AgentComListener {
  /**
   * Shortcut with every default: ALL_FLAGS, CommConfig.NONE and no progress listener, so progress
   * events are dropped.
   */
  public static SnapshotLoader open(File file) throws SnapshotException {
    return open(file, CommunicationFactory.ALL_FLAGS, CommConfig.NONE, null);
  }

  public static SnapshotLoader open(
   File file, int flags, CommConfig config, ProgressAvailableListener eventListener)
   throws SnapshotException {
    // The file must pass checkSnapshot before any reader exists; load can still throw afterwards
    // for an unknown format or a failed load.
    if (SnapshotLoadPerformer.checkSnapshot(file)) {
      SnapshotLoader snapshotLoader = new SnapshotLoader(file, eventListener);
      snapshotLoader.load(flags, config);
      return snapshotLoader;
    }
    throw new SnapshotException(
     "The snapshot file\n\n"+file.getPath()+"\n\nis corrupted.");
  }

  public File getFile() {
    return file;
  }

  public ProfileData getDataStore() {
    return dataStore;
  }

  @Override
  public com.zendeno.core.comm.AgentInterface getConnection() {
    return reader.getProtocol();
  }

  public CallTreeReader getHeapData() {
    return reader.getCounters();
  }

  public ObjectTable getAllocations() {
    return reader.getThreadDescriptions();
  }

  public Map getIndexMap() {
    return reader.getProbeDescriptions();
  }

  public Collection getProbes() {
    return reader.getProbeTags().values();
  }

  public Probe3 getProbe(String description) {
    return (Probe3)reader.getProbeTags().get(description);
  }

  /**
   * A null payload list means telemetry has not been fetched; the TELEMETRY_DATA reply itself is
   * discarded and the list is read from the reader again afterwards.
   */
  public List getTelemetryList() {
    if (reader.getPendingPayloads()==null) {
      request(EvalRequestType.TELEMETRY_DATA, null);
    }
    return reader.getPendingPayloads();
  }

  public void refresh() {
    try {
      reader.disconnect(true);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Stops the reader; the loader cannot send requests afterwards.
   */
  public void close() {
    reader.requestInterrupt();
  }

  private SnapshotLoader(File file, ProgressAvailableListener eventListener) {
    this.file = file;
    this.listener = eventListener;
    dataStore = new ProfileData(null, this);
  }
  private void load(int flags, CommConfig config) throws SnapshotException {
    // The loader passes itself as listener, so every reply and progress event of the load arrives
    // in onAgentEvent.
    reader = CommunicationFactory.open(this, config, file, flags, dataStore, null);
    if (reader==null) {
      throw new SnapshotException(
       "The file + \n\n"+file.getPath()+"\n\ndoes not have a valid snapshot file format.");
    }
    // start the load process and wait until it has finished
    startWaiting();
    reader.start2();
    awaitResponse();
    if (loadFailed) {
      throw new SnapshotException(
       "The snapshot file\n\n"+file.getPath()+"\n\ncould not be loaded.");
    }
  }

  /**
   * The GET_CLASSES reply is discarded; the flag is set after the request returns, so later calls
   * send nothing.
   */
  public void loadClasses() {
    if (classesLoaded) {
      return;
    }
    request(EvalRequestType.GET_CLASSES, null);
    classesLoaded = true;
  }

  public void loadThreads() {
    // Thread data can also arrive unrequested during another command, in which case
    // handleDataAvailable applies it and this flag short-circuits.
    if (threadDescriptionsLoaded) {
      return;
    }
    // request thread information
    applyThreadDescriptions(
     (ThreadInfoResponse)request(EvalRequestType.THREAD_DESCRIPTIONS, null));
  }

  /**
   * Guarded again because both loadThreads and unsolicited events reach it, so the first response
   * applied wins. Threads match by id: with id 5 tracked and a reply for 5 and 7, entry 5 gets the
   * new sample and 7 is appended.
   */
  private void applyThreadDescriptions(ThreadInfoResponse response) {
    if (threadDescriptionsLoaded) {
      return;
    }
    addDataItems(response.getData());

    // update thread statistics
    List threadList = dataStore.getThreadStats();
    for (ThreadInfo2 threadInfo2 : (Set<ThreadInfo2>)response.getThreads()) {
      Long threadId = threadInfo2.getThreadId();
      ThreadHistoryEntry entry = dataStore.findThreadStats(threadId);
      if (entry != null) {
        entry.setSample(threadInfo2);
      }
      else {
        threadList.add(new ThreadHistoryEntry(threadInfo2));
      }
    }
    threadDescriptionsLoaded = true;
  }

  /**
   * Every statistic feed receives the same ResponseEvent wrapping the telemetry reply, then the
   * reply's bookmarks join the store's entries.
   */
  public void loadTelemetry() {
    if (telemetryLoaded) {
      return;
    }
    SessionStatusMessage message = (SessionStatusMessage)request(EvalRequestType.TELEMETRY_DATA, null);
    AbstractStatistic[] feeds = dataStore.getFeeds();
    ResponseEvent responseEvent = new ResponseEvent(this, message);
    for (AbstractStatistic statistic : feeds) {
      statistic.onResponse(responseEvent);
    }

    addDataItems(message.getProbeData());
    telemetryLoaded = true;
  }

  private void addDataItems(Bookmark[] items) {
    dataStore.getEntries().addAll(Arrays.asList(items));
  }

  public void loadProbeTelemetry() {
    if (probeDescriptionsLoaded) {
      return;
    }

    // Sent first because handleDataAvailable drops a ProbeInfoResponse under any other command;
    // its reply is discarded here.
    request(EvalRequestType.GET_PROBE_DESCRIPTIONS, null);
    ProbeTelemetryResponse probeTelemetryResponse =
     (ProbeTelemetryResponse)request(EvalRequestType.GET_PROBE_TELEMETRIES_DATA, null);

    for (Probe3 probe3 : (Collection<Probe3>)getProbes()) {
      String key = probe3.getName();
      ProbeData probeData = dataStore.getProbeData(key, probe3);
      // create and add the telemetry recorder objects
      SingleProbeData singleProbeData = findProbeTelemetry(key, probeTelemetryResponse);
      if (singleProbeData != null) {
        List<Event> events =
         probeData.getEvents();
        // Events are grouped only when the probe has none yet, so existing events and their
        // recorders are reused.
        if (events.isEmpty()) {
          groupTelemetries(events, telemetriesOf(probe3));
        }

        // store telemetry times plus offset
        int offset = (int)(getDuration()/10000);
        int[] telemetryTimes = probeTelemetryResponse.getTelemetryTimes().toIntArray();
        for (int i=0; i<telemetryTimes.length; ++i) {
          telemetryTimes[i] += offset;
        }

        // dataIndex walks the response's series across events in order: an event with 2 recorders
        // takes data[0] and data[1], the next with 3 takes data[2] to data[4].
        int dataIndex = 0;
        for (Event event : events) {
          LinkedHashMap map = event.getRecorders();
          IntArrayList[] data = singleProbeData.getData();
          int telemetryCount = map.size();
          // load the telemetryTimes and data into this event
          for (int i=0; i<telemetryCount; ++i) {
            IntArrayList times = data[dataIndex+i];
            // Recorders are looked up by boxed index, so the map has to be keyed by Integer 0 to
            // size-1.
            SeriesData recorder = (SeriesData)map.get(i);
            recorder.load(times.toIntArray(), telemetryTimes,
             singleProbeData.getStartIndex());
          }

          dataIndex += telemetryCount;
        }
      }
    }
    probeDescriptionsLoaded = true;
  }

  private List telemetriesOf(Probe3 probe3) {
    return probe3.getTelemetries();
  }

  /**
   * Splits telemetries into events at each group-start marker, whose stacked flag becomes that
   * group's doubleDuration. For A, START(stacked), B, C, START, D the events are [A] false, [B, C]
   * true and [D] false; a marker followed directly by another marker or the end still yields an
   * event with an empty list.
   */
  private void groupTelemetries(List events, List telemetries) {
    List telemetryList = null;
    boolean doubleDuration = false;
    for (Object o2 : telemetries) {
      TelemetryDescriptor telemetry = (TelemetryDescriptor)o2;

      // start a new event if we catch an event marker
      if (telemetry.getType()==TelemetryDescriptor.TYPE_GROUP_START) {
        // create a new event
        addGroup(telemetryList, events, doubleDuration);
        telemetryList = new ArrayList();
        doubleDuration = telemetry.isStacked();
      }
      else {
        if (telemetryList!=null) {
          telemetryList.add(telemetry);
        }
        // this is not part of a group of telemetries, so directly add
        // it to the event list
        else {
          appendGroup(events, Collections.singletonList(telemetry), doubleDuration);
          doubleDuration = false;
        }
      }
    }
    // Flushes the group still open after the last telemetry; nothing is added when no marker was
    // seen.
    addGroup(telemetryList, events, doubleDuration);
  }

  private void addGroup(List telemetryList, List events, boolean doubleDuration) {
    if (telemetryList!=null) {
      appendGroup(events, telemetryList, doubleDuration);
    }
  }

  private void appendGroup(List events, List telemetryList, boolean doubleDuration) {
    events.add(
     new Event(telemetryList, doubleDuration, getReader()));
  }

  private SingleProbeData findProbeTelemetry(
   String description, ProbeTelemetryResponse probeTelemetryResponse) {
    for (SingleProbeData singleProbeData : (List<SingleProbeData>)probeTelemetryResponse.getData()) {
      if (singleProbeData.getName().equals(description)) {
        return singleProbeData;
      }
    }
    return null;
  }

  /**
   * Because result is cleared first, a wait ended by an unrecoverable error or a load response
   * returns null. Command and gate are set before send since the reply may be delivered before
   * send returns.
   */
  public ProfilingData request(EvalRequestType requestType, Message evalRequestMessage) {
    result = null;

    command = requestType;
    startWaiting();
    reader.send(requestType, evalRequestMessage);
    awaitResponse();
    return result;
  }

  public long getDuration() {
    return reader.getStartTime();
  }

  public long getEntryCount() {
    return reader.getHeapSize();
  }

  /**
   * True when the snapshot brings a heap dump, that is when its reader has a heap analysis backend.
   */
  public boolean isHeapDumpAvailable() {
    return reader.hasBackend();
  }

  private void startWaiting() {
    gate = new CountGate(1);
  }
  /**
   * An interrupt only prints the trace and returns, so the caller goes on with whatever result
   * holds, possibly null.
   */
  private void awaitResponse() {
    try {
      gate.await();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onAgentEvent(AgentComEvent event) {
    // Event types other than these three are ignored and do not end a wait.
    switch (event.getType()) {
      case DATA_AVAILABLE:
        handleDataAvailable(event);
        break;
      case PROGRESS_INFO:
        handleProgress(event);
        break;
      case UNRECOVERABLE_ERROR:
        // a load that failed (the reader has printed why) ends the wait; load() then throws
        loadFailed = true;
        gate.countDown();
        break;
    }
  }

  private void handleDataAvailable(AgentComEvent event) {
    ProfilingData eventData =
     event.getData();
    // A probe info reply outside GET_PROBE_DESCRIPTIONS is dropped without counting down, so the
    // waiter keeps waiting for the reply to its own command.
    if (!(command == EvalRequestType.GET_PROBE_DESCRIPTIONS)) {
      if (eventData instanceof ProbeInfoResponse) {
        // we don't want to handle this data, so return immediately
        return;
      }
    }

    // A thread info reply outside THREAD_DESCRIPTIONS is applied at once but likewise does not
    // release the waiter.
    if (!(command == EvalRequestType.THREAD_DESCRIPTIONS)) {
      if (eventData instanceof ThreadInfoResponse) {
        applyThreadDescriptions(
         (ThreadInfoResponse)eventData);
        // we don't want to handle this data, so return immediately
        return;
      }
    }

    // A load response only updates loadFailed and releases the wait; result is left untouched.
    if (eventData instanceof SnapshotLoadResponse) {
      loadFailed = ((SnapshotLoadResponse)eventData).isComplete();
    }
    else {
      result = eventData;
    }

    gate.countDown();
  }

  private void handleProgress(AgentComEvent event) {
    if (listener != null) {
      listener.onProgressAvailable(
       new ProgressAvailableEvent(
        this, event.getEventId(), event.getState(), event.getProgress(), event.getMessage()));
    }
  }

  public boolean isCompressed() {
    return reader.isCompact();
  }

  public SnapshotReader getReader() {
    return reader;
  }

  public String getProbeName(int probeId) {
    ProbeDescriptor descriptor =
     reader.getNode(probeId);
    return descriptor == null ? null : descriptor.getName();
  }

  @Override
  public ProbeDescriptor getProbeById(int profilerId) {
    return reader.getNode(profilerId);
  }

  private File file;
  private SnapshotReader reader;
  private ProfileData dataStore;
  private ProgressAvailableListener listener;
  /**
   * Last requested type; handleDataAvailable reads it to decide which unsolicited replies to drop
   * or apply.
   */
  private EvalRequestType command;
  private ProfilingData result;
  private CountGate gate;
  /**
   * This and the classes, telemetry and probe flags only ever go from false to true, so each lazy
   * load runs once per loader.
   */
  private boolean threadDescriptionsLoaded = false;
  private boolean classesLoaded = false;
  private boolean loadFailed = false;
  private boolean telemetryLoaded = false;
  private boolean probeDescriptionsLoaded = false;
}
