/*
 * Runs the frontend side of a connection to a profiling agent on a dedicated thread. Subclasses
 * supply the transport and session hooks, and setStreams wraps the streams. run negotiates the
 * protocol version, exchanges id and snapshot sizes, then loops over a queue of pending commands.
 * Each command is handled either by an attached heap analysis backend or sent over the wire with
 * length and CRC checks. The response object is chosen by createResponse from the reply's type,
 * filled from the stream, filtered and posted to the event sink. Other threads queue commands with
 * enqueueCommand or sendOnce and can block in waitForPendingCommands, with the pendingCommands
 * list serving as both queue and monitor; descriptors are interned through weak references that a
 * daemon thread prunes each minute.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.Tracing;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.ProbeMetaData;
import com.zendeno.core.analysis.AnalysisBase;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.model.ThreadModel;
import com.zendeno.core.util.io.CountingInputStream;
import com.zendeno.core.util.io.CountingOutputStream;
import com.zendeno.core.util.collections.intmap.RecordIterator;
import com.zendeno.core.util.collections.intmap.TreeLoader;
import com.zendeno.core.util.collections.intmap.TreeLoaderImpl;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.AgentState;
import com.zendeno.core.comm.ArchiveFormat;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.ProfilingMode;
import com.zendeno.core.comm.SnapshotState;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.events.AgentComEvent;
import com.zendeno.core.comm.events.EventSource;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.protocol.ConfigData;
import com.zendeno.core.comm.commands.RecordingType;
import com.zendeno.core.comm.commands.SimpleRequest;
import com.zendeno.core.comm.protocol.command.CommandWithSnapshot;
import com.zendeno.core.comm.data.AckResponse;
import com.zendeno.core.comm.data.AgentCommand;
import com.zendeno.core.comm.data.AllocationData;
import com.zendeno.core.comm.data.ClassInfo;
import com.zendeno.core.comm.data.ClassTreeData;
import com.zendeno.core.comm.data.ConnectionRequest;
import com.zendeno.core.comm.data.CpuHotspotsData;
import com.zendeno.core.comm.data.FailureData;
import com.zendeno.core.comm.data.HeapDumpSetData;
import com.zendeno.core.comm.data.HeapDumpSetList;
import com.zendeno.core.comm.data.HeapRequest;
import com.zendeno.core.comm.data.IdRef;
import com.zendeno.core.comm.data.KillCommand;
import com.zendeno.core.comm.data.LibraryVersionResponse;
import com.zendeno.core.comm.data.ListResponse;
import com.zendeno.core.comm.data.MergeResponse;
import com.zendeno.core.comm.data.MonitorEventResponse;
import com.zendeno.core.comm.data.ObjectListResponse;
import com.zendeno.core.comm.data.ObjectType;
import com.zendeno.core.comm.data.PayloadInfoData;
import com.zendeno.core.comm.data.ProbeDataResponse;
import com.zendeno.core.comm.data.ProbeStatsResponse;
import com.zendeno.core.comm.data.ProbeTelemetryResponse;
import com.zendeno.core.comm.data.ExecutionSitesResponse;
import com.zendeno.core.comm.data.ProbeListRequest;
import com.zendeno.core.comm.data.ProcessedResponse;
import com.zendeno.core.comm.data.ProgressResponse;
import com.zendeno.core.comm.data.QueryResult;
import com.zendeno.core.comm.data.RecordedHeapUsageData;
import com.zendeno.core.comm.data.RequestResult;
import com.zendeno.core.comm.data.ResolvedReference;
import com.zendeno.core.comm.data.RootsResult;
import com.zendeno.core.comm.data.SessionFlagsData;
import com.zendeno.core.comm.data.SessionInfoResponse;
import com.zendeno.core.comm.data.SnapshotData;
import com.zendeno.core.comm.data.SortedRecordResponse;
import com.zendeno.core.comm.data.TelemetryArrayResponse;
import com.zendeno.core.comm.data.ThreadListRequest;
import com.zendeno.core.comm.data.ThreadSamplesResult;
import com.zendeno.core.comm.data.TreeResponse;
import com.zendeno.core.comm.data.ConfigResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import net.sf.retrotranslator.runtime.java.util._LinkedList;

/**
 * A subclass provides the connection: prepareConnection runs first in run, then setStreams must
 * already have supplied the streams used by initConnection. startSession is called again whenever
 * the agent reports its session info.
 */
public abstract class AgentCommThread extends Thread implements SnapshotState, Tracing
{
  /**
   * Eight-byte marker that ends every response read over the wire; skipToMagic consumes it and
   * resynchronizes on it when stray bytes come first.
   */
  private static final byte[] MAGIC_NUMBER = new byte[]
      { (byte) 0xbc, (byte) 0xc0, (byte) 0x89, (byte) 0x30,
        (byte) 0x77, (byte) 0x71, (byte) 0x17, (byte) 0xfa };

  /**
   * Starts UNINITIALIZED, becomes INITIALIZED in connectAndHandshake and is then replaced by the
   * state id the agent sends in its session info.
   */
  private AgentState state = AgentState.UNINITIALIZED;
  /**
   * Null until readSessionInfo runs; isFullMode and the GET_MONITOR_REGISTRY grouping both depend
   * on it.
   */
  private AgentInterface mode;
  private String vmName;
  private String vmVersion;
  private boolean tracingEnabled;
  private boolean attached;
  /**
   * Set by cancel from any thread and consumed by checkCancelled. run clears it before each
   * command, so a cancel only affects the command in progress.
   */
  private boolean cancelRequested = false;
  /**
   * A pending snapshot download; while non-null, startDownload refuses a second one until the
   * SAVE_SNAPSHOT reply hands it out and clears it.
   */
  private SnapshotData download;
  private EventSource eventSink;
  private CountingInputStream input;
  private CountingOutputStream output;
  private SnapshotWriter writer;
  private DataOutput2 reader;
  /**
   * These response objects are created once and reused for every matching reply, so each new read
   * overwrites the data of the previous one; readExtras fills roots and classTree, and
   * createResponse returns the others.
   */
  private final RootsResult roots = new RootsResult();
  private final ClassTreeData classTree = new ClassTreeData();
  private final MonitorEventResponse registry = new MonitorEventResponse();
  private final RecordedHeapUsageData recordedUsage = new RecordedHeapUsageData();
  private final ProgressResponse progressResponse = new ProgressResponse();
  private List<TelemetryArrayResponse.AdditionalTelemetryInfo> attributes;
  /**
   * Incremented under the pendingCommands lock by both enqueueCommand and executeCommand, so event
   * ids are unique across the two paths and the first one is 1.
   */
  private int nextEventId;
  /**
   * The id size read in exchangeParams; it sets the width of ids for the reader, the writer and
   * every serialized command body.
   */
  protected int streamId;
  protected ProfilingMode serverMode = ProfilingMode.C;
  private long startTime;
  private long endTime;
  private long lastTimestamp;
  private long serverTime;
  /**
   * Stays null until a probe-description reply carries payloads; while it is null, each pass of
   * the run loop queues GET_PROBE_DESCRIPTIONS again.
   */
  private Map<Integer,String> stringTable;
  List<ProbeMetaData> probeList;
  private RecordingType detailLevel;
  protected HeapAnalysis backend;
  private int currentEventId;
  private ArchiveFormat config;
  private File dumpFile;
  private boolean disconnectSeen;
  /**
   * Descriptors interned by agent id and, separately, by name; the weak values let unused
   * descriptors be collected, and DescriptorPurger later drops the cleared entries.
   */
  private TreeLoader<WeakReference<Descriptor>> descriptorsById = new TreeLoaderImpl<WeakReference<Descriptor>>();
  private Map<String, WeakReference<Descriptor>> descriptorsByName = new HashMap<String, WeakReference<Descriptor>>();
  private final Object descriptorLock = new Object();
  private int nextDescriptorId = 0;
  /**
   * Shared by all instances and started lazily by the first descriptor lookup, under that
   * instance's descriptorLock.
   */
  private static DescriptorPurger purgerThread;
  private CallTreeNode pendingStats = new CallTreeNode();
  private TreeLoader<CallTreeNode> statsSeries = new TreeLoaderImpl<CallTreeNode>();
  private TreeLoaderImpl<TrackingInfo> trackingInfos = new TreeLoaderImpl<TrackingInfo>();
  /**
   * Set when the session info names a readable snapshot file, which is then deleted; the flag is
   * passed on in SAVE_SNAPSHOT requests and in every queued CommandWithSnapshot.
   */
  private boolean fileConsumed = false;
  /**
   * Last progress state and step that were posted, so that repeated reports of the same pair are
   * dropped.
   */
  private ProgressState lastState;
  private int lastStateCode;
  /**
   * The head is the command currently being executed; run removes it only after its response has
   * been posted, so an empty list means all work is done.
   */
  private final LinkedList<PendingCommand> pendingCommands = new LinkedList<PendingCommand>();
  /**
   * Guards closing and clearing the backend.
   */
  private final Object ioLock = new Object();
  protected Throwable failure;
  /**
   * Read once from the system property of that name; when true, run prints the stack trace of
   * every exception that ends the session.
   */
  private static final boolean printAllExceptions = Boolean.getBoolean("zendeno.printAllCommExceptions");

  /**
   * prepareConnection returning false ends run quietly without any event. getSessionFlags supplies
   * the flag for the first queued GET_STATE request.
   */
  protected abstract boolean prepareConnection();
  protected abstract void closeConnection();
  protected abstract boolean startSession() throws IOException;
  protected abstract boolean getSessionFlags();

  /**
   * The thread is always named the same; the daemon flag decides whether it keeps the JVM alive.
   */
  protected AgentCommThread(EventSource eventSink, ArchiveFormat config, boolean daemon)
  {
    super("zendeno_AgentCommunication");
    this.eventSink = eventSink;
    this.config = config;
    setDaemon(daemon);
  }

  /**
   * Each stream is buffered and wrapped in a byte counter; the counters are reset per message so
   * TRACE output can report message sizes.
   */
  protected void setStreams(OutputStream out, InputStream in)
  {
    output = new CountingOutputStream(new BufferedOutputStream(out));
    input = new CountingInputStream(new BufferedInputStream(in));
    reader = new DataOutput2(input);
    writer = new SnapshotWriter(output);
  }

  public boolean isAttached()
  {
    return attached;
  }

  public void startCommunication()
  {
    start();
  }

  /**
   * The backend is released before the command is queued, so the final command always goes to the
   * agent. INTERRUPT, like DISCONNECT, makes the run loop end the session once the command has
   * executed.
   */
  public void stopSession(boolean withGC) throws IOException
  {
    releaseBackend();
    if (withGC)
    {
      sendCommand(CommandType.INTERRUPT);
    }
    else
    {
      sendCommand(CommandType.DISCONNECT);
    }
  }

  /**
   * After closing, the backend reference is cleared so isHandledByBackend sends later commands to
   * the agent, and System.gc is requested to reclaim the memory the backend used.
   */
  protected void releaseBackend() throws IOException
  {
    synchronized (ioLock)
    {
      if (backend != null)
      {
        backend.close();
        backend = null;
        System.gc();
      }
    }
  }

  public void cancel()
  {
    cancelRequested = true;
  }

  protected boolean isCancelled()
  {
    return cancelRequested;
  }

  public ProfilingMode getServerMode()
  {
    return serverMode;
  }

  public long getStartTime()
  {
    return startTime;
  }

  public long getEndTime()
  {
    return endTime;
  }

  public long getLastTimestamp()
  {
    return lastTimestamp;
  }

  public long getServerTime()
  {
    return serverTime;
  }

  public String getVmVersion()
  {
    return vmVersion;
  }

  /**
   * Returns false if a download is already pending. The backend's file, if any, is given to the
   * download, and the SAVE_SNAPSHOT request carries the current fileConsumed flag.
   */
  public boolean startDownload(File file, ThreadModel threadModel)
  {
    if (download != null)
    {
      return false;
    }
    download = new SnapshotData(this, file, threadModel, backend == null ? null : backend.getFile());
    enqueueCommand(CommandType.SAVE_SNAPSHOT, new SimpleRequest(fileConsumed));
    return true;
  }

  /**
   * Unwraps only one level of cause before storing it. While failure is set, the run loop and its
   * exit paths report FAILED with this throwable and the dump file.
   */
  public void recordFailure(Throwable t)
  {
    if (t.getCause() != null)
    {
      t = t.getCause();
    }
    t.printStackTrace();
    failure = t;
  }

  public void setDumpFile(File dumpFile)
  {
    this.dumpFile = dumpFile;
  }

  public ClassTreeData getClassTree()
  {
    return classTree;
  }

  public RootsResult getRoots()
  {
    return roots;
  }

  public Map<Integer, String> getStringTable()
  {
    return stringTable;
  }

  public List<ProbeMetaData> getProbeList()
  {
    return probeList;
  }

  /**
   * Maps the reply's command type to an empty response object that readResponse then fills with
   * readFrom. IS_RECORDING, CONSOLIDATE and GET_MONITOR_REGISTRY return the shared instances, and
   * any type not listed gets a ProcessedResponse. SESSION_INFO reads its fields here and returns
   * null, so readResponse reads nothing more for it.
   */
  public AgentCommand createResponse(CommandType type, CommandReader cmdStream) throws IOException
  {
    AgentCommand result = null;
    switch (type)
    {
      case IS_RECORDING:
        result = recordedUsage;
        break;
      case CONSOLIDATE:
        result = progressResponse;
        break;
      case GET_THREAD_SAMPLES:
        result = new ThreadSamplesResult();
        break;
      case CPU_HOTSPOTS:
        result = new CpuHotspotsData(this);
        break;
      case EXECUTE_ANALYZER:
        result = new ExecutionSitesResponse();
        break;
      case GET_DESCRIPTOR:
        result = new IdRef(this);
        break;
      case HEAP_PATH:
      case HEAP_PATH_TO_CLASS:
      case HEAP_REFERENCE_TREE:
      case CALL_TREE:
      case HOTSPOTS:
        result = new TreeResponse(this);
        break;
      case INIT:
        result = new ConnectionRequest(this);
        break;
      case GET_JVMTI_CAPABILITIES:
        result = new ProbeListRequest();
        break;
      case HEAP_RECORDS:
        result = new HeapRequest(this);
        break;
      case HEAP_DUMP_PROGRESS:
        result = new HeapDumpSetData();
        break;
      case ECHO:
        result = new AckResponse();
        break;
      case GET_TELEMETRIES:
        result = new TelemetryArrayResponse(this);
        break;
      case GET_ALLOCATION_TRACE:
        result = new AllocationData();
        break;
      case GET_MONITOR_REGISTRY:
        // Monitor events are grouped by monitor for every interface except JVMPI.
        result = registry.setGroupByMonitor(mode != AgentInterface.JVMPI);
        break;
      case GET_LIBRARY_VERSION:
        result = new LibraryVersionResponse();
        break;
      case SORTED_HEAP_RECORDS:
        result = new SortedRecordResponse();
        break;
      case GET_CONFIG:
        result = new ConfigData();
        break;
      case GET_STATE:
        result = new SessionFlagsData();
        break;
      case GET_REFERENCE_SOURCES:
        result = new ObjectType(this);
        break;
      case GET_CLASS_TREE:
        result = new ListResponse();
        break;
      // Hands out the pending download and clears it so a later startDownload can begin a new one.
      case SAVE_SNAPSHOT:
        result = download;
        download = null;
        break;
      case SESSION_INFO:
        readSessionInfo(cmdStream);
        break;
      case GET_SESSION_INFO:
        result = new SessionInfoResponse();
        break;
      case GET_PROBE_DESCRIPTIONS:
        result = new PayloadInfoData();
        break;
      case THREAD_LIST:
        result = new ThreadListRequest();
        break;
      case GET_OBJECT_LIST:
        result = new ObjectListResponse(classTree.getObjectCache());
        break;
      case GET_CLASS_INFO:
        result = new ClassInfo();
        break;
      case GET_HEAP_DUMP_SETS:
        result = new HeapDumpSetList();
        break;
      case HEAP_DUMP_SET_CONFIG:
        result = new ConfigResponse();
        break;
      case MERGE:
        result = new MergeResponse();
        break;
      case GET_PROBE_STATISTICS:
        result = new ProbeStatsResponse();
        break;
      case KILL:
        result = new KillCommand();
        break;
      case EXECUTE_QUERY:
      case EXECUTE_OQL:
      case ENUMERATE_METHODS:
        result = new QueryResult();
        break;
      case RESOLVE_REFERENCE:
        result = new ResolvedReference();
        break;
      case GET_PROBE_DATA:
        result = new ProbeDataResponse(this, pendingStats, statsSeries);
        break;
      case TRACKING_INFO:
        result = new ProbeTelemetryResponse(trackingInfos);
        break;
      // Consumes the long and int that follow, then throws to end the run loop. The loop then
      // releases the backend and posts DISCONNECTED, or FAILED if a failure is stored.
      case DISCONNECT:
        cmdStream.readLong();
        cmdStream.readInt();
        throw new DisconnectException();
      default:
        result = new ProcessedResponse();
        break;
    }
    return result;
  }

  /**
   * startSession decides whether CONNECTED is posted; a false result leaves the state at
   * INITIALIZED without an event.
   */
  protected void connectAndHandshake() throws IOException
  {
    state = AgentState.INITIALIZED;
    if (startSession())
    {
      fireEvent(new AgentComEvent(this, AgentComEvent.EventType.CONNECTED, null));
    }
  }

  /**
   * The leading long and int are read and discarded. The interface flags are checked in order, so
   * the first true one wins: false, true, true gives JVMTI11, and all false gives JVMTI10.
   */
  private void readSessionInfo(CommandReader in) throws IOException
  {
    in.readLong();
    in.readInt();
    state = AgentState.fromId(in.readInt());
    boolean jvmpi = in.readBoolean();
    boolean jvmti11 = in.readBoolean();
    boolean jvmti11Restricted = in.readBoolean();
    if (jvmpi)
    {
      mode = AgentInterface.JVMPI;
    }
    else if (jvmti11)
    {
      mode = AgentInterface.JVMTI11;
    }
    else if (jvmti11Restricted)
    {
      mode = AgentInterface.JVMTI11_RESTRICTED;
    }
    else
    {
      mode = AgentInterface.JVMTI10;
    }
    vmName = in.readUTF();
    vmVersion = in.readUTF();
    startTime = in.readLong();
    endTime = in.readLong();
    serverTime = in.readLong();
    // An unknown recording type id raises an AssertionError inside fromId; it is caught here and
    // DYNAMIC_INSTRUMENTATION is used instead.
    try
    {
      detailLevel = RecordingType.fromId(in.readInt());
    }
    catch (AssertionError e)
    {
      detailLevel = RecordingType.DYNAMIC_INSTRUMENTATION;
    }
    tracingEnabled = in.readBoolean();
    // An empty path means no snapshot file. A file that exists and can be read is deleted, and
    // fileConsumed is set so later requests report it.
    String snapshotPath = in.readUTF();
    if (!snapshotPath.equals(""))
    {
      File file = new File(snapshotPath);
      if (file.exists() && file.canRead())
      {
        fileConsumed = true;
        file.delete();
      }
    }
    if (startSession())
    {
      fireEvent(new AgentComEvent(this, AgentComEvent.EventType.CONNECTED, null));
    }
  }

  /**
   * Reads the first eight bytes and returns at once on an exact match. Otherwise it prints them
   * and slides a window one byte at a time until the window equals the marker. For example, two
   * stray bytes before the marker give a first read of 2 stray and 6 marker bytes, and two shifts
   * complete the match. The stream must contain a marker, or readByte eventually fails at end of
   * stream.
   */
  private static void skipToMagic(DataOutput2 in) throws IOException
  {
    byte[] data = new byte[MAGIC_NUMBER.length];
    in.readFully(data);
    if (Arrays.equals(data, MAGIC_NUMBER))
    {
      return;
    }
    System.err.println("Magic number not found. Skipping til next one.");
    for (byte b : data)
    {
      System.err.print(Integer.toHexString(b) + ", ");
    }
    System.err.println();
    while (!Arrays.equals(data, MAGIC_NUMBER))
    {
      for (int i = 0; i < MAGIC_NUMBER.length - 1; i++)
      {
        data[i] = data[i + 1];
      }
      data[MAGIC_NUMBER.length - 1] = in.readByte();
    }
  }

  /**
   * Reads one reply: a timestamp and a command type, then the response body, the optional roots
   * and class tree, an optional thread-sample follow-up and the end marker. The byte counter is
   * reset so TRACE can report the size of each part.
   */
  private AgentCommand readResponse(DataOutput2 in) throws IOException
  {
    input.resetCount();
    lastTimestamp = in.readLong();
    int rawCommandType = in.readInt();
    // A type of zero means the agent sent no response; null is returned before the marker is read.
    if (rawCommandType == 0)
    {
      return null;
    }
    CommandType commandType = CommandType.fromId(rawCommandType);
    AgentCommand response = createResponse(commandType, in);
    if (response != null)
    {
      response.setCommandType(commandType);
      response.readFrom(in);
      if (TRACE)
      {
        System.err.println("read " + response.getClass().getName() + " (" + input.getCount() + " bytes )");
      }
      readExtras(in, response);
      // The follow-up is read right after its parent and posted as its own EVENT at once, before
      // the parent response reaches run.
      if (response.hasFollowUp())
      {
        input.resetCount();
        ThreadSamplesResult followUp = new ThreadSamplesResult();
        followUp.readFrom(in);
        if (TRACE)
        {
          System.err.println("read " + followUp.getClass().getName() + " (" + input.getCount() + " bytes )");
        }
        readExtras(in, followUp);
        if (TRACE)
        {
          System.err.println("raising event " + followUp.getEventName());
        }
        fireEvent(new AgentComEvent(this, AgentComEvent.EventType.EVENT, followUp));
      }
    }
    skipToMagic(in);
    return response;
  }

  /**
   * Roots come before the class tree when both are flagged, and the stream order must match. The
   * class tree is read into the shared instance and attached to the shared roots; full tree data
   * is enabled only in JVMPI mode.
   */
  private void readExtras(DataOutput2 in, AgentCommand response)
    throws IOException
  {
    if (response.hasRoots())
    {
      input.resetCount();
      roots.readFrom(in);
      if (TRACE)
      {
        System.err.println("read " + roots.getClass().getName() + " (" + input.getCount() + " bytes )");
      }
      onHeader(roots);
    }
    if (response.hasClassTree())
    {
      input.resetCount();
      classTree.setTreeEnabled(isFullMode());
      classTree.readFrom(in);
      roots.setClassTree(classTree);
      if (TRACE)
      {
        System.err.println("read " + classTree.getClass().getName() + " (" + input.getCount() + " bytes )");
      }
    }
  }

  /**
   * Hook for subclasses, called each time fresh roots have been read; the default does nothing.
   */
  protected void onHeader(RootsResult roots)
  {
  }

  protected boolean isFullMode()
  {
    return mode == AgentInterface.JVMPI;
  }

  /**
   * Session info updates the server mode and time, and when a backend is attached every response
   * is passed through its filter. The same object is returned, and a subclass may return a
   * different one.
   */
  protected AgentCommand processResponse(AgentCommand response) throws IOException
  {
    if (response instanceof SessionInfoResponse)
    {
      SessionInfoResponse session = (SessionInfoResponse) response;
      serverMode = session.getProfilingMode();
      serverTime = session.getServerTime();
    }
    if (backend != null)
    {
      backend.applyFilter(response);
    }
    return response;
  }

  /**
   * Only a PayloadInfoData that has payloads replaces the tables; otherwise they keep their old
   * values, and a null stringTable keeps the run loop requesting descriptions.
   */
  private void captureTables(AgentCommand response)
  {
    if (response instanceof PayloadInfoData)
    {
      PayloadInfoData payloadInfo = (PayloadInfoData) response;
      if (payloadInfo.isPayloadsPresent())
      {
        stringTable = payloadInfo.getPayloadNames();
        probeList = payloadInfo.getPayloadEntries();
      }
    }
  }

  /**
   * Connects, queues GET_STATE, then executes queued commands one at a time until a terminating
   * command or an error ends the session. Every exit after a connection attempt posts exactly one
   * of FAILED, DISCONNECTED or IO_ERROR.
   */
  public void run()
  {
    try
    {
      cancelRequested = false;
      // A failure recorded before the thread started is reported at once without connecting.
      if (failure != null)
      {
        fireEvent(new AgentComEvent(this, AgentComEvent.EventType.FAILED, new FailureData(failure, dumpFile)));
        return;
      }
      if (!prepareConnection())
      {
        return;
      }
      boolean connected;
      try
      {
        connected = initConnection();
      }
      catch (NullPointerException e)
      {
        closeConnection();
        if (failure != null)
        {
          fireEvent(new AgentComEvent(this, AgentComEvent.EventType.FAILED, new FailureData(failure, dumpFile)));
        }
        else
        {
          fireEvent(new AgentComEvent(this, AgentComEvent.EventType.DISCONNECTED, null));
        }
        return;
      }
      catch (IOException e)
      {
        closeConnection();
        fireEvent(new AgentComEvent(this, AgentComEvent.EventType.IO_ERROR, null));
        return;
      }
      if (!connected)
      {
        return;
      }
      attached = true;
      // attached must be set before the first command, or dispatchCommand returns null for every
      // command.
      enqueueCommand(CommandType.GET_STATE, new SimpleRequest(getSessionFlags()));
      while (true)
      {
        // sendOnce adds the request only if none of that type is already queued, so repeated
        // passes do not pile up requests.
        if (stringTable == null)
        {
          sendOnce(CommandType.GET_PROBE_DESCRIPTIONS);
        }
        PendingCommand currentCommand;
        synchronized (pendingCommands)
        {
          if (pendingCommands.size() == 0)
          {
            try
            {
              pendingCommands.wait();
            }
            catch (InterruptedException ignored)
            {
            }
          }
          // The head is peeked rather than removed, so it stays in the list while it runs; this
          // keeps waitForPendingCommands blocked and lets sendCommandIfAbsent see it.
          currentCommand = (PendingCommand) _LinkedList.peek(pendingCommands);
        }
        cancelRequested = false;
        AgentCommand response = dispatchCommand(currentCommand);
        // A failure recorded while the command ran (by handleJavaCommand) is turned into an
        // IOException so the session ends through the failure path.
        if (failure != null)
        {
          throw new IOException();
        }
        if (response != null)
        {
          AgentCommand processed = processResponse(response);
          if (failure != null)
          {
            throw new IOException();
          }
          // A ProcessedResponse, the type used for any command type createResponse does not list,
          // is posted as PROCESSED; every other response is posted as EVENT.
          if (processed instanceof ProcessedResponse)
          {
            if (TRACE)
            {
              System.err.println("raising processed event " + processed.getEventName());
            }
            fireEvent(
                new AgentComEvent(this, AgentComEvent.EventType.PROCESSED, processed));
          }
          else
          {
            if (TRACE)
            {
              System.err.println("raising event " + processed.getEventName());
            }
            fireEvent(new AgentComEvent(this, AgentComEvent.EventType.EVENT, processed));
          }
          captureTables(processed);
        }
        // Cleared after each command so that a failure affects only the command that caused it.
        failure = null;
        synchronized (pendingCommands)
        {
          // The finished command leaves the queue only now, and notifyAll wakes threads in
          // waitForPendingCommands as well as producers.
          pendingCommands.removeFirst();
          pendingCommands.notifyAll();
        }
        // These three command types end the session only after they have been sent and their
        // response handled.
        if (currentCommand.type == CommandType.DISCONNECT
            || currentCommand.type == CommandType.KILL
            || currentCommand.type == CommandType.INTERRUPT)
        {
          throw new DisconnectException();
        }
      }
    }
    catch (IOException e)
    {
      if (printAllExceptions && !(e instanceof DisconnectException))
      {
        e.printStackTrace();
      }
      try
      {
        releaseBackend();
      }
      catch (Throwable ignored)
      {
      }
      closeConnection();
      if (failure != null)
      {
        fireEvent(new AgentComEvent(this, AgentComEvent.EventType.FAILED, new FailureData(failure, dumpFile)));
      }
      else
      {
        fireEvent(new AgentComEvent(this, AgentComEvent.EventType.DISCONNECTED, null));
      }
    }
    catch (Throwable t)
    {
      if (printAllExceptions || t instanceof Error)
      {
        t.printStackTrace();
      }
      try
      {
        releaseBackend();
      }
      catch (Throwable ignored)
      {
      }
      if (failure != null)
      {
        fireEvent(new AgentComEvent(this, AgentComEvent.EventType.FAILED, new FailureData(failure, dumpFile)));
      }
      else
      {
        fireEvent(new AgentComEvent(this, AgentComEvent.EventType.DISCONNECTED, null));
      }
      // After the events are posted, an OutOfMemoryError is thrown again, so the thread dies with
      // it instead of swallowing it.
      if (t instanceof OutOfMemoryError)
      {
        t.printStackTrace();
        throw(OutOfMemoryError) t;
      }
    }
  }

  /**
   * Sends GET_LIBRARY_VERSION with a zero argument and expects a fixed int back; any other value
   * posts IO_ERROR. The agent's version string must then equal "34". On a match the same fixed int
   * is sent back to confirm, and otherwise VERSION_MISMATCH is posted. Either false result makes
   * initConnection close the connection.
   */
  protected boolean negotiateProtocol() throws IOException
  {
    writer.writeInt(CommandType.GET_LIBRARY_VERSION.getId());
    writer.writeInt(0);
    writer.flush();
    int magic = reader.readInt();
    if (magic != -889270259)
    {
      System.err.println("protocol version: wrong magic number: " + Integer.toHexString(magic));
      fireEvent(new AgentComEvent(this, AgentComEvent.EventType.IO_ERROR, null));
      return false;
    }
    String agentLibraryVersion = reader.readUTF();
    String libraryVersion = "34";
    boolean versionsMatch =
        libraryVersion.startsWith("@") || agentLibraryVersion.equals(libraryVersion);
    if (!versionsMatch)
    {
      System.err.println("wrong protocol version: library: " + agentLibraryVersion + " frontend: " + libraryVersion);
    }
    if (versionsMatch)
    {
      writer.writeInt(-889270259);
      writer.flush();
      return true;
    }
    else
    {
      fireEvent(new AgentComEvent(this, AgentComEvent.EventType.VERSION_MISMATCH, null));
      return false;
    }
  }

  /**
   * Sends ID_SIZE and reads the reply header: a timestamp, then an int, a long and an int that are
   * discarded, then the id size. The id size is applied to both reader and writer before the
   * snapshot size is read, and the snapshot size is echoed back to the agent. All later id-bearing
   * reads and writes depend on these settings.
   */
  protected void exchangeParams() throws IOException
  {
    writer.writeInt(CommandType.ID_SIZE.getId());
    writer.writeInt(0);
    writer.flush();
    lastTimestamp = reader.readLong();
    reader.readInt();
    reader.readLong();
    reader.readInt();
    streamId = reader.readInt();
    reader.setIdSize(streamId);
    writer.setIdSize(streamId);
    long snapshotSize = reader.readSnapshotSize();
    reader.setSnapshotSize(snapshotSize);
    writer.writeSnapshotSize(snapshotSize);
  }

  /**
   * Version check, then parameter exchange, then the subclass check, in that order; a failure at
   * any step closes the connection and returns false.
   */
  private boolean initConnection() throws IOException
  {
    if (!negotiateProtocol())
    {
      closeConnection();
      return false;
    }
    exchangeParams();
    if (!verifyConnection(writer, reader))
    {
      closeConnection();
      return false;
    }
    return true;
  }

  /**
   * Subclass hook run after the parameter exchange; returning false closes the connection. The
   * default accepts every connection.
   */
  protected boolean verifyConnection(SnapshotWriter writer, DataOutput2 reader) throws IOException
  {
    return true;
  }

  public void clearEventSink()
  {
    eventSink = null;
  }

  public int sendCommand(CommandType type)
  {
    return enqueueCommand(type, null);
  }

  public int sendOnce(CommandType type)
  {
    return sendCommandIfAbsent(type, null);
  }

  /**
   * The check and the add happen under one lock, so two callers cannot both add the same type. A
   * match includes the command currently executing at the head, and -1 is returned instead of an
   * event id.
   */
  public int sendCommandIfAbsent(CommandType type, Streamable request)
  {
    synchronized (pendingCommands)
    {
      for (PendingCommand command : pendingCommands)
      {
        if (command.type == type)
        {
          return -1;
        }
      }
      return enqueueCommand(type, request);
    }
  }

  /**
   * A CommandWithSnapshot request gets the fileConsumed flag as it is when queued. The returned id
   * is the event id that responses and progress reports for this command carry.
   */
  public int enqueueCommand(CommandType type, Streamable request)
  {
    if (request instanceof CommandWithSnapshot)
    {
      ((CommandWithSnapshot) request).setFileConsumed(fileConsumed);
    }
    int myID;
    synchronized (pendingCommands)
    {
      PendingCommand command = new PendingCommand(type, request, ++nextEventId);
      pendingCommands.add(command);
      if (TRACE)
      {
        System.err.println(
            "added command " + type + " to commandList, id " + command.eventId);
      }
      pendingCommands.notifyAll();
      myID = command.eventId;
    }
    return myID;
  }

  /**
   * Runs the command on the caller's thread and skips the queue. The pendingCommands lock is held
   * for the whole exchange, so other threads cannot queue or wait until it completes; the event id
   * comes from the same counter.
   */
  public AgentCommand executeCommand(CommandType type, Streamable request) throws IOException
  {
    AgentCommand result;
    synchronized (pendingCommands)
    {
      result = dispatchCommand(new PendingCommand(type, request, ++nextEventId));
    }
    return result;
  }

  /**
   * Synchronized on this object, so the run loop and executeCommand never interleave messages on
   * the stream. It returns null when not attached or when the command is cancelled through
   * CancelledException.
   */
  protected synchronized AgentCommand dispatchCommand(PendingCommand command) throws IOException
  {
    if (TRACE)
    {
      System.err.println("executing command " + command.type + ", event id " + command.eventId + ", attached " + attached);
    }
    AgentCommand result = null;
    try
    {
      if (attached)
      {
        if (isHandledByBackend(command))
        {
          result = handleJavaCommand(command);
          if (TRACE)
          {
            System.err.println("handled java command " + command.type + ", event id " + command.eventId);
          }
        }
        else
        {
          result = sendRawCommand(command);
        }
      }
    }
    catch (CancelledException ignored)
    {
    }
    return result;
  }

  /**
   * Sends the command type, the event id and the body length three times, then reads one boolean
   * that is true if the agent rejects the length. Next come the CRC32 of the body as an int and
   * the body itself, followed by a second boolean for a CRC mismatch. After either rejection,
   * padding is written and the whole exchange starts again. For a 12-byte body the header is 20
   * bytes and the second part is 16 bytes.
   */
  private AgentCommand sendRawCommand(PendingCommand command) throws IOException
  {
    while (true)
    {
      output.resetCount();
      writer.writeInt(command.type.getId());
      writer.writeInt(command.eventId);
      byte[] serializedCommand = serializeCommand(command);
      writer.writeInt(serializedCommand.length);
      writer.writeInt(serializedCommand.length);
      writer.writeInt(serializedCommand.length);
      writer.flush();
      boolean wrongLength = reader.readBoolean();
      if (wrongLength)
      {
        if (TRACE)
        {
          System.err.println("wrong length for command " + command.type + " (" + output.getCount() + " bytes), event id " + command.eventId);
        }
        sendResyncPadding();
        continue;
      }

      CRC32 crc = new CRC32();
      crc.reset();
      crc.update(serializedCommand);
      writer.writeInt((int) crc.getValue());
      writer.write(serializedCommand);
      writer.flush();
      boolean wrongCRC = reader.readBoolean();
      if (wrongCRC)
      {
        if (TRACE)
        {
          System.err.println("wrong crc for command " + command.type + " (" + output.getCount() + " bytes), event id " + command.eventId);
        }
        sendResyncPadding();
      }
      else
      {
        break;
      }
    }
    if (TRACE)
    {
      System.err.println("wrote command " + command.type + " (" + output.getCount() + " bytes), event id " + command.eventId);
    }
    return readResponse(reader);
  }

  /**
   * Writes 1000 zero bytes and then a single byte of 1 without flushing; they go out together with
   * the header of the retry.
   */
  private void sendResyncPadding() throws IOException
  {
    for (int i = 0; i < 1000; i++)
    {
      writer.write(0);
    }
    writer.write(1);
  }

  /**
   * A command without arguments gets an empty body. Otherwise the arguments are written to memory
   * using the current id size, so the CRC and the length can be computed before anything is sent.
   */
  private byte[] serializeCommand(PendingCommand command) throws IOException
  {
    byte[] serializedCommand;
    if (command.args != null)
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      SnapshotWriter bufferedWriter = new SnapshotWriter(baos);
      bufferedWriter.setIdSize(streamId);
      command.args.write(bufferedWriter);
      bufferedWriter.flush();
      serializedCommand = baos.toByteArray();
    }
    else
    {
      serializedCommand = new byte[0];
    }
    return serializedCommand;
  }

  protected void setCurrentEventId(int id)
  {
    currentEventId = id;
  }

  /**
   * Stores the event id so progress reports made by the backend carry this command's id. The
   * response is stamped with the type, the id and local time. When the result carries an event,
   * the response is posted here and the result released. A CancelledException passes through
   * unrecorded, while other failures are recorded before being thrown again.
   */
  protected AgentCommand handleJavaCommand(PendingCommand command)
      throws IOException
  {
    currentEventId = command.eventId;
    if (backend == null)
    {
      return null;
    }
    try
    {
      RequestResult result = backend.handleRequest(command.type, command.args);
      if (result.getResponse() != null)
      {
        result.getResponse().setCommandType(command.type);
        result.getResponse().setEventId(command.eventId);
        result.getResponse().setTimestamp(System.currentTimeMillis());
      }
      if (result.getEvent() != null)
      {
        if (result.getResponse() != null)
        {
          fireEvent(new AgentComEvent(this, AgentComEvent.EventType.EVENT, result.getResponse()));
        }
        result.release();
      }
      return result.getResponse();
    }
    catch (CancelledException e)
    {
      throw e;
    }
    catch (RuntimeException e)
    {
      recordFailure(e);
      throw e;
    }
    catch (IOException e)
    {
      recordFailure(e);
      throw e;
    }
    catch (Error e)
    {
      recordFailure(e);
      throw e;
    }
  }

  /**
   * Clears the flag before throwing, so one cancel aborts only one operation.
   */
  public void checkCancelled()
  {
    if (cancelRequested)
    {
      cancelRequested = false;
      throw(new CancelledException());
    }
  }

  public void reportState(ProgressState state, int step, String label)
  {
    reportStateWithId(state, step, currentEventId, label);
  }

  /**
   * Checks for cancellation first, which makes every progress report a point where long work can
   * be cancelled. An event is posted only when the state or the step changes; reporting the same
   * state with step 3 twice posts once.
   */
  public void reportStateWithId(ProgressState state, int step, int id, String label)
  {
    checkCancelled();
    if (state != lastState || step != lastStateCode)
    {
      lastState = state;
      lastStateCode = step;
      eventSink.post(new AgentComEvent(this, state, step, id, label));
    }
  }

  /**
   * Commands go to the backend only while one is attached and it accepts the type and arguments.
   */
  protected boolean isHandledByBackend(PendingCommand command)
  {
    return backend != null && backend.handleCommand(command.type, command.args);
  }

  protected void sleepMillis(int millis)
  {
    try
    {
      sleep(millis);
    }
    catch (InterruptedException ignored)
    {
    }
  }

  /**
   * Errors thrown by the sink are printed and swallowed so that a failing listener does not end
   * the communication thread; after clearEventSink, events are dropped.
   */
  protected void fireEvent(AgentComEvent event)
  {
    if (event.getEventType() == AgentComEvent.EventType.CONNECTED)
    {
      disconnectSeen = true;
    }
    if (eventSink != null)
    {
      try
      {
        eventSink.post(event);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public AgentState getCommState()
  {
    return state;
  }

  public AgentInterface getMode()
  {
    return mode;
  }

  public boolean isTracingEnabled()
  {
    return tracingEnabled;
  }

  /**
   * Needs the VM name and version from the session info. The version is compared as a string, so
   * "1.6.0_20" counts as 1.6 or later.
   */
  public boolean isHotSpot16Plus()
  {
    return vmName.startsWith("Java HotSpot") && vmVersion.compareTo("1.6") >= 0;
  }

  public int getStreamId()
  {
    return streamId;
  }

  /**
   * Returns once the queue is empty. Because run removes a command only after its response is
   * posted, this means every command queued before the call has finished. Interrupts are printed
   * and the wait continues.
   */
  public void waitForPendingCommands()
  {
    if (TRACE)
    {
      System.err.println("wait for pending events");
    }
    synchronized (pendingCommands)
    {
      while (!pendingCommands.isEmpty())
      {
        try
        {
          pendingCommands.wait();
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
    }
    if (TRACE)
    {
      System.err.println("no more pending events");
    }
  }

  public List<TelemetryArrayResponse.AdditionalTelemetryInfo> getAttributes()
  {
    return attributes;
  }

  public void setAttributes(List<TelemetryArrayResponse.AdditionalTelemetryInfo> attributes)
  {
    this.attributes = attributes;
  }

  public RecordingType getDetailLevel()
  {
    return detailLevel;
  }

  public boolean isReady()
  {
    return true;
  }

  public boolean isBackendAttached()
  {
    return backend != null;
  }

  public boolean isRecording()
  {
    return backend != null && backend.hasDominatorTree();
  }

  public boolean isSampling()
  {
    return backend != null && backend.isEager();
  }

  public MonitorEventResponse getRegistry()
  {
    return registry;
  }

  public boolean isDisconnectEventSeen()
  {
    return disconnectSeen;
  }

  public void setBackend(HeapAnalysis backend)
  {
    this.backend = backend;
  }

  protected AnalysisBase getBackend()
  {
    return backend;
  }

  /**
   * With no backend, no limit applies and Integer.MAX_VALUE is returned.
   */
  public int getSessionLimit()
  {
    return backend == null ? Integer.MAX_VALUE : backend.getStoredVersion();
  }

  public boolean isFileConsumed()
  {
    return fileConsumed;
  }

  protected ArchiveFormat getConfig()
  {
    return config;
  }

  /**
   * Id 0 has no descriptor. Otherwise the same live descriptor is returned for an id, and one that
   * was collected is recreated with the same id and no name.
   */
  public Descriptor getDescriptor(int id)
  {
    if (id == 0)
    {
      return null;
    }
    else
    {
      synchronized (descriptorLock)
      {
        Descriptor gdo;
        WeakReference<Descriptor> ref;
        if (purgerThread == null)
        {
          purgerThread = new DescriptorPurger();
          purgerThread.start();
        }
        ref = descriptorsById.get(id);
        if (ref == null)
        {
          gdo = new Descriptor(id, null);
          ref = new WeakReference<Descriptor>(gdo);
          descriptorsById.put(id, ref);
        }
        else
        {
          gdo = ref.get();
          if (gdo == null)
          {
            gdo = new Descriptor(id, null);
            ref = new WeakReference<Descriptor>(gdo);
            descriptorsById.put(id, ref);
          }
        }
        return gdo;
      }
    }
  }

  /**
   * Name descriptors get their own ids from nextDescriptorId, starting at 1 and separate from
   * descriptorsById. A collected one is recreated with a new id: if "a" got 1 and "b" 2, and "a"
   * was collected, asking for "a" again gives 3.
   */
  public Descriptor getDescriptorByName(String name)
  {
    if (name == null)
    {
      return null;
    }
    else
    {
      synchronized (descriptorLock)
      {
        Descriptor gdo;
        WeakReference<Descriptor> ref;
        if (purgerThread == null)
        {
          purgerThread = new DescriptorPurger();
          purgerThread.start();
        }
        ref = descriptorsByName.get(name);
        if (ref == null)
        {
          gdo = new Descriptor(++nextDescriptorId, name);
          ref = new WeakReference<Descriptor>(gdo);
          descriptorsByName.put(name, ref);
        }
        else
        {
          gdo = ref.get();
          if (gdo == null)
          {
            gdo = new Descriptor(++nextDescriptorId, name);
            ref = new WeakReference<Descriptor>(gdo);
            descriptorsByName.put(name, ref);
          }
        }
        return gdo;
      }
    }
  }

  /**
   * Every 60 seconds it removes the entries whose referents have been collected from both maps of
   * the instance that created it, holding that instance's descriptorLock.
   */
  public class DescriptorPurger extends Thread
  {
    final AgentCommThread owner = AgentCommThread.this;

    public DescriptorPurger()
    {
      super("descriptor_purger");
      this.setDaemon(true);
    }

    public void run()
    {
      // Aliveness is checked only after each sleep, so the thread ends up to a minute after its
      // owner thread has finished.
      while (owner.isAlive())
      {
        try
        {
          Thread.sleep(60000);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
        synchronized (owner.descriptorLock)
        {
          Iterator iter = owner.descriptorsByName.entrySet().iterator();
          while (iter.hasNext())
          {
            Map.Entry entry = (Map.Entry) iter.next();
            WeakReference ref = (WeakReference) entry.getValue();
            if (ref.get() == null)
            {
              iter.remove();
            }
          }
          RecordIterator it = owner.descriptorsById.iterator();
          while (it.hasNext())
          {
            it.next();
            WeakReference ref = (WeakReference) it.getValue();
            if (ref.get() == null)
            {
              it.remove();
            }
          }
        }
      }
    }
  }
}
