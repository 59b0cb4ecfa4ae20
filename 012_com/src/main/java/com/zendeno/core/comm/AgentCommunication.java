/*
 * Runs one connection to a remote agent over a pair of byte streams: this thread reads packets,
 * while a separate AgentComWriter thread writes queued commands. After setStreams and
 * startThreads, run does a handshake that checks the protocol version and adopts the remote
 * version and time base, then asks for session state and loops reading packets. Each incoming
 * packet is found by a magic marker, its command type picks a payload object in createPacket, and
 * the read payload goes to the listener as an event. A per-command pending count, raised when a
 * command is sent and lowered when a reply of that type arrives, lets callers skip duplicate
 * requests or wait for all replies, and any IO failure shuts the writer down and reports the
 * connection as lost.
 */
package com.zendeno.core.comm;

import com.zendeno.core.io.CountingInputStream;
import com.zendeno.core.io.CountingOutputStream;
import com.zendeno.core.common.EventHandler;
import com.zendeno.core.common.TraceStream;
import com.zendeno.core.comm.data.FlagCommand;
import com.zendeno.core.comm.data.SessionMode;
import com.zendeno.core.comm.messages.AllocationBatch;
import com.zendeno.core.comm.messages.AllocationHotspotsMessage;
import com.zendeno.core.comm.messages.AllocationTree;
import com.zendeno.core.comm.messages.AllocationUpdate;
import com.zendeno.core.comm.messages.CallTreeMessage;
import com.zendeno.core.comm.messages.CallTraceMessage;
import com.zendeno.core.comm.messages.ChronoUpdate;
import com.zendeno.core.comm.messages.ClassCommand;
import com.zendeno.core.comm.messages.ClassUpdate;
import com.zendeno.core.comm.messages.ClockCommand;
import com.zendeno.core.comm.messages.ContextCommand;
import com.zendeno.core.comm.messages.ContextHolder;
import com.zendeno.core.comm.messages.DataUpdate;
import com.zendeno.core.comm.messages.DumpCommand;
import com.zendeno.core.comm.messages.EntryListMessage;
import com.zendeno.core.comm.messages.ErrorCommand;
import com.zendeno.core.comm.messages.EventCommand;
import com.zendeno.core.comm.messages.FileOutput;
import com.zendeno.core.comm.messages.HeapCommand;
import com.zendeno.core.comm.messages.MarkerCommand;
import com.zendeno.core.comm.messages.MethodCommand;
import com.zendeno.core.comm.messages.ObjectCommand;
import com.zendeno.core.comm.messages.ObjectSetHandle;
import com.zendeno.core.comm.messages.PayloadCache;
import com.zendeno.core.comm.messages.PayloadHolder;
import com.zendeno.core.comm.messages.PingCommand;
import com.zendeno.core.comm.messages.ReferenceIndexMessage;
import com.zendeno.core.comm.messages.SessionCommand;
import com.zendeno.core.comm.messages.SessionInfo;
import com.zendeno.core.comm.messages.ShutdownCommand;
import com.zendeno.core.comm.messages.SnapshotCommand;
import com.zendeno.core.comm.messages.StatusCommand;
import com.zendeno.core.comm.messages.StatusMessage;
import com.zendeno.core.comm.messages.SymbolCommand;
import com.zendeno.core.comm.messages.ThreadDescriptionMessage;
import com.zendeno.core.comm.messages.UsageStatsMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the transport: they must call setStreams before the handshake starts, and they
 * implement isReady, getLoginInfo, initSession and onDisconnect.
 */
public abstract class AgentCommunication extends Thread implements EventHandler {
  public static final String PROTOCOL_VERSION = "24";
  public static final boolean COMM_DEBUG = Boolean.getBoolean("zendeno.commDebug");

  /**
   * Frame marker that skipToMagic expects in front of every incoming packet; its length also sets
   * the size of the scan window.
   */
  private static final byte MAGIC_NUMBER[] = new byte[] {
    (byte) 0xbc, (byte) 0xc0, (byte) 0x89, (byte) 0x30, (byte) 0x77, (byte) 0x71, (byte) 0x17, (byte) 0xfa
  };

  private AgentState agentState = AgentState.UNINITIALIZED;
  
  private boolean primaryFlag, secondaryFlag;

  private String vmName, vmVersion;
  private boolean connected; 
  private boolean stopRequested = false;
  private FileOutput pendingFileOutput;
  private AgentListener listener;
  private CountingInputStream countingInput;
  private CountingOutputStream countingOutput;
  private DataWriter2 protocolWriter;
  private ProtocolReader protocolReader;
  private SessionInfo sessionInfo;
  private ContextHolder context;
  private PayloadCache cachedPayload;
  private PayloadHolder handshakePayload;
  private List<EventCommand.Entry> pendingEvents;
  /**
   * Indexed by CommandType ordinal: the number of commands of that type sent but not yet answered.
   * All changes and waits synchronize on the array itself.
   */
  private final int[] pendingCounts = new int[CommandType.values().length];
  private int eventIdCounter;
  /**
   * Guards eventIdCounter so that ids handed out by nextEventId are unique across threads.
   */
  private final Object eventIdLock = new Object();
  private AgentComWriter writerThread;
  private int remoteVersion;
  /**
   * Set from the agent's reply to SET_VIEW_FILTER in createPacket.
   */
  protected Status status = Status.NOT_CONNECTED;
  private long startTime;
  /**
   * Timestamp of the most recent packet, updated by readTimestamp before each packet's type is
   * read.
   */
  private long serverTime;
  private Map<Integer, String> symbolTable;
  private SessionMode mode;
  /**
   * Set once readSessionInfo has deleted the file the agent named, and sent along with every later
   * FILE_OUTPUT request.
   */
  private boolean fileDeleted = false;

  public AgentCommunication(AgentListener listener, boolean daemon) {
    super("_zendeno_AgentCommunication");
    this.listener = listener;
    // The writer is created here but started only in startThreads, and it gets the same daemon
    // setting as this thread so neither keeps the JVM alive on its own when daemon is true.
    writerThread = new AgentComWriter(this);
    writerThread.setDaemon(daemon);
    setDaemon(daemon);
  }

  protected abstract boolean isReady();

  protected void setStreams(OutputStream out, InputStream in) {
    // Both directions are buffered and then wrapped in counters, so the debug byte counts measure
    // protocol bytes, not socket reads or writes.
    countingOutput = new CountingOutputStream(new BufferedOutputStream(out));
    countingInput = new CountingInputStream(new BufferedInputStream(in));
    protocolReader = new ProtocolReader(countingInput);
    protocolWriter = new DataWriter2(countingOutput);
  }

  public boolean isConnected() {
    return connected;
  }

  public void startThreads() {
    // The writer must be running before this thread starts, because run enqueues GET_STATE right
    // after the handshake and the writer is what drains the queue.
    writerThread.start();
    writerThread.awaitStart();
    this.start();
  }

  public synchronized void setSuspended(boolean suspended) {
    if (suspended) {
      // Suspending sends INTERRUPT and resuming sends DISCONNECT, both with no data and through
      // the normal pending count.
      send(CommandType.INTERRUPT);
    } else {
      send(CommandType.DISCONNECT);
    }
  }

  public void requestStop() {
    stopRequested = true;
  }

  protected boolean isStopRequested() {
    return stopRequested;
  }

  protected abstract void onDisconnect();

  public Status getStatus() {
    return status;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getServerTime() {
    return serverTime;
  }

  public boolean startFileOutput(File file, TraceStream traceStream) {
    // Only one file output can wait at a time; the reply to FILE_OUTPUT hands this object to
    // createPacket, which clears the field and lets the next request through.
    if (pendingFileOutput != null) {
      return false;
    }

    pendingFileOutput = new FileOutput(file, traceStream);
    enqueue(CommandType.FILE_OUTPUT, new FlagCommand(fileDeleted));
    return true;
  }

  public ContextHolder getContext() {
    return context;
  }

  public SessionInfo getSessionInfo() {
    return sessionInfo;
  }

  public Map<Integer, String> getSymbolTable() {
    return symbolTable;
  }

  public Streamable createPacket(CommandType kind, PacketReader reader) throws IOException {
    Streamable command = null;
    switch (kind) {
      // Most types map to a new payload object that processIncoming then fills. A null result
      // means the packet was fully consumed here, with no payload or listener event.
      case ALLOCATION_HOTSPOT_UPDATE:
        command = new AllocationHotspotsMessage();
        break;
      case ALLOCATION_UPDATE:
        command = new AllocationUpdate();
        break;
      case ANNOTATION_HOTSPOT_UPDATE:
        command = new ShutdownCommand();
        break;
      case EXPAND_ALLOCATION_HOTSPOT_NODE:
      case EXPAND_ALLOCATION_NODE:
      case EXPAND_HOTSPOT_NODE:
      case HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE:
        command = new MethodCommand();
        break;
      case EXPAND_INVOCATION_NODE:
        command = new ClassCommand();
        break;
      case FILE_OUTPUT:
        // The object stored by startFileOutput becomes the payload; if none is stored, the result
        // is null and the packet body is not read.
        command = pendingFileOutput;
        // the pending file output is handed over only once
        pendingFileOutput = null;
        break;
      case GET_INTERCEPTION_DESCRIPTIONS:
        command = new MarkerCommand();
        break;
      case GET_PARAMETER_DATA:
        command = new SessionCommand();
        break;
      case GET_TRACES:
        command = new CallTraceMessage();
        break;
      case HEAP_DUMP_CREATE_DATASET:
      case HEAP_DUMP:
        command = new ObjectSetHandle();
        break;
      case HEAP_DUMP_DATA_ALLOCATIONS:
        command = new ChronoUpdate();
        break;
      case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
        command = new AllocationBatch();
        break;
      case HEAP_DUMP_DATA_CLASSES:
        command = new ClassUpdate();
        break;
      case HEAP_DUMP_DATA_CLASS_DATA:
        // These payload types are built around the current context, which run creates after the
        // handshake; they cannot be read before that point.
        command = new DataUpdate(context.getContext());
        break;
      case HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES:
        command = new AllocationTree();
        break;
      case HEAP_DUMP_DATA_DEEP_SIZE_SET:
        command = new ClockCommand();
        break;
      case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
      case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
        command = new StatusMessage(context.getContext());
        break;
      case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
        command = new ContextCommand(context.getContext());
        break;
      case HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES:
        command = new SnapshotCommand(context.getContext());
        break;
      case HEAP_DUMP_PATH_TO_ROOT:
        command = new StatusCommand(context.getContext());
        break;
      case HPROF_DUMP:
        command = new ErrorCommand();
        break;
      case ALLOCATION_HOTSPOT_UPDATE_LIST:
        command = new EntryListMessage();
        break;
      case HANDSHAKE:
        // Unlike the other cases, HANDSHAKE and PAYLOAD_HOLDER reuse one long-lived object created
        // in run, so every such packet is read into the same instance.
        command = cachedPayload;
        break;
      case MONITOR_USAGE_CURRENT:
        command = new HeapCommand();
        break;
      case MONITOR_USAGE_STATS:
        command = new UsageStatsMessage();
        break;
      case GET_CLASSES:
        command = new DumpCommand();
        break;
      case INVOCATION_TREE_UPDATE:
        command = new CallTreeMessage();
        break;
      case HOTSPOT_TREE_UPDATE:
        command = new ObjectCommand();
        break;
      case THREAD_DESCRIPTIONS:
        command = new ThreadDescriptionMessage();
        break;
      case SYMBOL_UPDATE:
        command = new SymbolCommand();
        break;
      case PING:
        command = new PingCommand();
        break;
      case SESSION_ACK:
        // The long and int read here, and in the other inline cases, are fields that are skipped.
        // A false resync flag reports SESSION_REJECTED to the listener.
        reader.readLong();
        reader.readInt();
        boolean resync = reader.readBoolean();
        if (!resync) {
          notifyListener(new Event(this, Event.EventType.SESSION_REJECTED, null));
        }
        break;
      case SET_VIEW_FILTER:
        reader.readLong();
        reader.readInt();
        status = Status.fromId(reader.readInt());
        break;
      case GET_STATE:
        readSessionInfo(reader);
        break;
      case PAYLOAD_HOLDER:
        command = handshakePayload;
        break;
      case TELEMETRY_DATA:
        command = new EventCommand(this);
        break;
      case REFERENCE_INDEX:
        command = new ReferenceIndexMessage();
        break;
      case DISCONNECT:
        reader.readLong();
        reader.readInt();
        // The exception leaves the read loop in run, which shuts the writer down, calls
        // onDisconnect and reports CONNECTION_LOST.
        throw new IOException("disconnect");
      default:
        // Unlisted types are consumed by skipping the same long and int and produce no payload.
        reader.readLong();
        reader.readInt();
    }
    return command;
  }

  /**
   * Fills the agent and VM fields from a GET_STATE reply; isHotSpotJvm and getMode depend on these
   * fields being set first.
   */
  private void readSessionInfo(PacketReader reader) throws IOException {
    reader.readLong();
    reader.readInt();
    agentState = AgentState.fromId(reader.readInt());
    primaryFlag = reader.readBoolean();
    secondaryFlag = reader.readBoolean();
    vmName = reader.readUTF();
    vmVersion = reader.readUTF();
    startTime = reader.readLong();
    mode = SessionMode.fromId(reader.readInt());
    String fileName = reader.readUTF();
    // A non-empty name that points to an existing, readable file causes that file to be deleted
    // and fileDeleted to be set, which later FILE_OUTPUT requests carry.
    if (!fileName.equals("")) {
      File file = new File(fileName);
      if (file.exists() && file.canRead()) {
        fileDeleted = true;
        file.delete();
      }
    }
    // The subclass initializes its session only after all fields above are read, and listeners
    // hear SESSION_INITIALIZED only after that.
    initSession();
    notifyListener(new Event(this, Event.EventType.SESSION_INITIALIZED, null));
  }

  private static void skipToMagic(PacketReader reader) throws IOException {
    // Reads a full window first; in the normal case the stream is aligned and the first window
    // matches at once.
    byte buf[] = new byte[MAGIC_NUMBER.length];
    reader.readFully(buf);
    if (Arrays.equals(buf, MAGIC_NUMBER)) {
      return;
    }

    System.err.println("Magic number not found. Skipping til next one.");
    for (byte b : buf) {
      System.err.print(Integer.toHexString(b) + ", ");
    }
    System.err.println();

    // Slides the window one byte at a time. For example, if three stray bytes come before the
    // marker, the first window holds those three plus the first five marker bytes, and three
    // shifts line it up. A stream that ends before a match throws from readByte.
    while (!Arrays.equals(buf, MAGIC_NUMBER)) {
      for (int i = 0; i < MAGIC_NUMBER.length - 1; i++) {
        buf[i] = buf[i + 1];
      }

      buf[MAGIC_NUMBER.length - 1] = reader.readByte();
    }
  }

  private void processIncoming(PacketReader reader) throws IOException {
    skipToMagic(reader);
    // The byte count is restarted after the marker, so the debug output covers the packet body
    // only.
    countingInput.resetCount();
    readTimestamp(reader);
    CommandType result = CommandType.fromId(reader.readInt());
    Streamable payload = createPacket(result, reader);
    if (payload != null) {
      // The payload reads its own body first; the session info and context blocks, when the
      // payload announces them, follow in that order in the stream.
      payload.read(reader);
      if (COMM_DEBUG) {
        System.out.println("read " + payload.getClass().getName() + " (" + countingInput.getCount() + " bytes )");
      }

      if (payload.hasSessionInfo()) {
        countingInput.resetCount();
        sessionInfo.read(reader);
        if (COMM_DEBUG) {
          System.out.println("read " + sessionInfo.getClass().getName() + " (" + countingInput.getCount() + " bytes )");
        }
      }

      if (payload.hasContext()) {
        countingInput.resetCount();
        context.read(reader);
        // The freshly read context is attached to the shared session info after each context
        // block.
        sessionInfo.attachContext(context);
        if (COMM_DEBUG) {
          System.out.println("read " + context.getClass().getName() + " (" + countingInput.getCount() + " bytes )");
        }
      }

      notifyListener(new Event(this, Event.EventType.DATA_RECEIVED, payload));
    }

    // Runs for every packet, including those without a payload; only a SessionCommand that carries
    // a table replaces symbolTable.
    captureSymbols(payload);

    synchronized (pendingCounts) {
      int index = result.ordinal();
      // A reply without a matching request would drive the count negative, so it is kept at zero.
      // The notify wakes a thread blocked in waitForPending so it can check the counts again.
      pendingCounts[index]--;
      if (pendingCounts[index] < 0) {
        pendingCounts[index] = 0;
      }

      pendingCounts.notify();
    }
  }

  private void captureSymbols(Streamable payload) {
    if (payload instanceof SessionCommand) {
      SessionCommand sessionCommand = (SessionCommand) payload;
      if (sessionCommand.hasSymbolTable()) {
        symbolTable = sessionCommand.getSymbolTable();
      }
    }
  }

  protected abstract boolean getLoginInfo();
  
  protected abstract void initSession() throws IOException;

  private void readTimestamp(PacketReader reader) throws IOException {
    serverTime = reader.readLong();
  }

  /**
   * Reads on this thread until an IOException, such as the one thrown for a DISCONNECT packet,
   * ends the connection; stopRequested is reset here but not checked in the loop.
   */
  public void run() {
    try {
      stopRequested = false;
      if (!isReady()) {
        return;
      }

      boolean handshakeDone;
      try {
        handshakeDone = handshake();
      } catch (IOException iox) {
        writerThread.shutdown();
        onDisconnect();
        notifyListener(new Event(this, Event.EventType.CONNECTION_FAILED, null));
        return;
      }

      if (!handshakeDone) {
        return;
      }

      // Per-connection state is rebuilt before connected is set, because writeCommand writes
      // nothing while connected is false and createPacket needs these holders.
      Arrays.fill(pendingCounts, 0);
      sessionInfo = new SessionInfo();
      context = new ContextHolder();
      cachedPayload = new PayloadCache();
      handshakePayload = new PayloadHolder();
      connected = true;
      enqueue(CommandType.GET_STATE, new FlagCommand(getLoginInfo()));
      while (true) {
        // Asks for parameter data before each read until a symbol table has arrived, but never
        // while such a request is still pending, so at most one is open at a time.
        if (symbolTable == null && pendingCounts[CommandType.GET_PARAMETER_DATA.ordinal()] == 0) {
          send(CommandType.GET_PARAMETER_DATA);
        }

        processIncoming(protocolReader);
      }
    } catch (IOException iox) {
      writerThread.shutdown();
      onDisconnect();
      notifyListener(new Event(this, Event.EventType.CONNECTION_LOST, null));
    } catch (NullPointerException e) {
      e.printStackTrace();
      notifyListener(new Event(this, Event.EventType.CONNECTION_LOST, null));
    }
  }

  private boolean checkProtocolVersion() throws IOException {
    // Sent straight to the stream, not through the writer queue: the command id, then zero in the
    // place of the event id.
    protocolWriter.writeInt(CommandType.GET_LIBRARY_VERSION.getId());
    protocolWriter.writeInt(0);
    protocolWriter.flush();

    int magic = protocolReader.readInt();
    // The agent must answer with this fixed sentinel; on success the same value is written back to
    // confirm.
    if (magic != 0xcafed00d) {
      System.err.println("protocol version: wrong magic number: " + Integer.toHexString(magic));
      notifyListener(new Event(this, Event.EventType.CONNECTION_FAILED, null));
      return false;
    }

    String protocolVersion = protocolReader.readUTF();
    // Accepted only when the library's version string equals PROTOCOL_VERSION, since the literal
    // prefix test is false; a mismatch reports PROTOCOL_MISMATCH.
    boolean okay = "24".startsWith("@") || protocolVersion.equals(PROTOCOL_VERSION);
    if (!okay) {
      System.err.println("wrong protocol version: library: " + protocolVersion + " frontend: " + PROTOCOL_VERSION);
    }

    if (okay) {
      protocolWriter.writeInt(0xcafed00d);
      protocolWriter.flush();
      return true;
    } else {
      notifyListener(new Event(this, Event.EventType.PROTOCOL_MISMATCH, null));
      return false;
    }
  }

  private void negotiateParameters() throws IOException {
    protocolWriter.writeInt(CommandType.ID_SIZE.getId());
    protocolWriter.writeInt(0);
    protocolWriter.flush();

    // The fields of the ID_SIZE reply must be read in this order; only the timestamp, the remote
    // version and the time base are kept.
    readTimestamp(protocolReader);
    protocolReader.readInt();
    protocolReader.readLong();
    protocolReader.readInt();
    remoteVersion = protocolReader.readInt();
    // Reader and writer both take the remote version before the time base is read, and both share
    // the same time base.
    protocolReader.setVersion(remoteVersion);
    protocolWriter.setVersion(remoteVersion);
    long timeBase = protocolReader.readTimeBase();
    protocolReader.setTimeBase(timeBase);
    protocolWriter.setTimeBase(timeBase);
  }

  private boolean handshake() throws IOException {
    if (!checkProtocolVersion()) {
      onDisconnect();
      return false;
    }

    negotiateParameters();
    return true;
  }

  // wrapper for enqueue
  public int send(CommandType cmd) {
    return enqueue(cmd, null);
  }

  public int sendIfIdle(CommandType cmd) {
    return sendUnlessPending(cmd, null);
  }

  /**
   * Returns -1 when a command of this type already awaits a reply; otherwise returns the value
   * from the writer's addCommand.
   */
  public int sendUnlessPending(CommandType cmd, CommandData dataPacket) {
    if (!isPending(cmd)) {
      return enqueue(cmd, dataPacket);
    } else {
      if (COMM_DEBUG) {
        System.out.println("Command " + cmd + " was already pending");
      }
      return -1;
    }
  }

  public boolean isPending(CommandType cmd) {
    return pendingCounts[cmd.ordinal()] > 0;
  }

  public void detachListener() {
    listener = null;
  }

  public int enqueue(CommandType cmd, CommandData dataPacket) {
    synchronized (pendingCounts) {
      // The count is raised before the command reaches the writer, so a quick reply cannot be
      // counted first, clamped at zero and leave a count that never drops.
      pendingCounts[cmd.ordinal()]++;
    }

    if (COMM_DEBUG) {
      System.out.println("Passing command " + cmd + " to agentComWriter");
    }

    return writerThread.addCommand(cmd, dataPacket);
  }

  /**
   * Bypasses the writer queue: it counts the command and writes it at once on the calling thread,
   * under the same lock that writeCommand uses.
   */
  protected synchronized void queueAndWrite(AgentComWriter.QueuedCommand command) {
    synchronized (pendingCounts) {
      pendingCounts[command.type.ordinal()]++;
    }

    writeCommand(command);
  }

  protected synchronized void writeCommand(AgentComWriter.QueuedCommand command) {
    try {
      // While not connected nothing is written and no error is raised. Each frame is the command
      // id, the event id, then the optional data, flushed at once.
      if (connected) {
        countingOutput.resetCount();
        protocolWriter.writeInt(command.type.getId());
        protocolWriter.writeInt(command.id);
        if (command.data != null) {
          command.data.writeTo(protocolWriter);
        }

        if (COMM_DEBUG) {
          System.out.println("wrote command " + command.type + " (" + countingOutput.getCount() + " bytes), event id " + command.id);
        }

        protocolWriter.flush();
      }
    } catch (IOException iox) {
      writerThread.shutdown();
      onDisconnect();
      notifyListener(new Event(this, Event.EventType.CONNECTION_LOST, null));
    }
  }

  /**
   * An interrupt ends the pause early and is otherwise ignored.
   */
  protected void pauseFor(int millis) {
    try {
      sleep(millis);
    } catch (InterruptedException e) {
    }
  }

  protected void notifyListener(Event event) {
    // The listener may be cleared by detachListener. Any exception it throws is printed and
    // swallowed so the reading or writing thread keeps going.
    if (listener != null) {
      try {
        listener.onEvent(event);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  protected int nextEventId() {
    synchronized (eventIdLock) {
      // Pre-increment from an initial zero, so the first id is 1.
      return ++eventIdCounter; // >= 1
    }
  }

  public AgentState getAgentState() {
    return agentState;
  }

  public boolean isPrimaryFlag() {
    return primaryFlag;
  }

  public boolean isSecondaryFlag() {
    return secondaryFlag;
  }
    
  public boolean isHotSpotJvm() {
    // Needs readSessionInfo to have set vmName and vmVersion. The version test compares strings,
    // so "1.7" passes and "1.5.0" does not.
    return vmName.startsWith("Java HotSpot") && (vmVersion.compareTo("1.6") >= 0);
  }

  public int getRemoteVersion() {
    return remoteVersion;
  }

  public void waitForPending() {
    if (COMM_DEBUG) {
      System.out.println("wait for pending events");
    }

    // Blocks until every command type has a count of zero; only processIncoming notifies, and an
    // interrupt is printed and the wait goes on.
    synchronized (pendingCounts) {
      while (hasPending()) {
        try {
          pendingCounts.wait();
        } catch (InterruptedException iex) {
          iex.printStackTrace();
        }
      }
    }

    if (COMM_DEBUG) {
      System.out.println("no more pending events");
    }
  }

  private boolean hasPending() {
    for (int count : pendingCounts) {
      if (count > 0) {
        return true;
      }
    }
    return false;
  }

  public List<EventCommand.Entry> getPendingEvents() {
    return pendingEvents;
  }

  public void setPendingEvents(List<EventCommand.Entry> events) {
    this.pendingEvents = events;
  }

  public SessionMode getMode() {
    return mode;
  }

}
