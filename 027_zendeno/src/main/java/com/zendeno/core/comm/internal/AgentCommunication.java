/*
 * Drives a request/response protocol with a remote agent, on a thread of its own, over streams
 * that a subclass supplies. run() connects, checks the protocol version, exchanges buffer
 * parameters and queues ATTACH. It then loops over a shared FIFO command queue. Each command is
 * either answered by an attached CommandSession or sent as a framed packet, whose reply
 * createResponse and readPacket decode, and each non-null result is posted to the listener. Other
 * threads enqueue through addCommand and its variants, and the queue object serves as both lock
 * and wait/notify monitor. Any IOException, including the one raised after a disconnect command,
 * ends the loop, releases the session and reports the end to the listener; weakly held Descriptor
 * registries by id and by name are kept alongside.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.NamedDescriptorLookup;
import com.zendeno.core.communication.AbortException;
import com.zendeno.core.io.stream.BufferedReaderIn;
import com.zendeno.core.io.stream.BufferedWriterOut;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.LoadState;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.event.AgentComEvent;
import com.zendeno.core.comm.event.AgentEventType;
import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.message.FlagAwareCommand;
import com.zendeno.core.comm.message.RecordingType;
import com.zendeno.core.comm.message.ValueArg;
import com.zendeno.core.comm.reply.AllocationReply;
import com.zendeno.core.comm.reply.ArrayResponse;
import com.zendeno.core.comm.reply.AttributeListResponse;
import com.zendeno.core.comm.reply.ClassLoadResponse;
import com.zendeno.core.comm.reply.ClassTreeReply;
import com.zendeno.core.comm.reply.CollectionsResponse;
import com.zendeno.core.comm.reply.CommandHeader;
import com.zendeno.core.comm.reply.ConfigResponse;
import com.zendeno.core.comm.reply.CpuHotspotsReply;
import com.zendeno.core.comm.reply.DataResponse;
import com.zendeno.core.comm.reply.EmptyResponse;
import com.zendeno.core.comm.reply.ErrorDetailResponse;
import com.zendeno.core.comm.reply.EventResponse;
import com.zendeno.core.comm.reply.ExtraResponse;
import com.zendeno.core.comm.reply.HeapDumpReply;
import com.zendeno.core.comm.reply.HeapUsageReply;
import com.zendeno.core.comm.reply.LogResponse;
import com.zendeno.core.comm.reply.LongValueResponse;
import com.zendeno.core.comm.reply.NamedFlagResponse;
import com.zendeno.core.comm.reply.ObjectListReply;
import com.zendeno.core.comm.reply.ProbeResponse;
import com.zendeno.core.comm.reply.Response;
import com.zendeno.core.comm.reply.ResponseValues;
import com.zendeno.core.comm.reply.RootNodeReply;
import com.zendeno.core.comm.reply.SessionStatusResponse;
import com.zendeno.core.comm.reply.SettingsResponse;
import com.zendeno.core.comm.reply.SimpleResponse;
import com.zendeno.core.comm.reply.SnapshotFileReply;
import com.zendeno.core.comm.reply.StatusReply;
import com.zendeno.core.comm.reply.StringResponse;
import com.zendeno.core.comm.reply.ThreadListReply;
import com.zendeno.core.comm.reply.ThreadSetResponse;
import com.zendeno.core.comm.reply.TimestampResponse;
import com.zendeno.core.comm.reply.WrapperResponse;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data2.CommandSession;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.SnapshotOptions;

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

public abstract class AgentCommunication extends Thread implements ChartHost, NamedDescriptorLookup
{
    /**
     * Compared with the version string the agent sends during sendHello; a value beginning with
     * "@" turns that comparison off entirely.
     */
    public static final String PROTOCOL_VERSION = "28";

    // Protocol tracing, switched on by the same property as the core communication's tracing.
    private static final boolean DEBUG = Boolean.getBoolean("zendeno.commDebug");

    /**
     * Marker that closes every response packet; skipToMagic reads up to and including it after
     * each packet so the reader is aligned on the next frame.
     */
    private static final byte[] magicBytes = { (byte)0xbc, (byte)0xc0, (byte)0x89, (byte)0x30, (byte)0x77, (byte)0x71, (byte)0x17, (byte)0xfa };

    /**
     * Receives every connection, data and progress event; resetConnection sets it to null, after
     * which postToListener silently drops events.
     */
    private AgentComListener listener;
    private BufferedReaderIn inputStream;
    private BufferedWriterOut outputStream;
    /**
     * Created together by setStreams, which must run before the handshake because sendHello writes
     * through dataOut and reads through dataIn.
     */
    private DataInput2 dataIn;
    private DataOutput2 dataOut;
    private boolean connected;
    /**
     * Replaced by the state carried in each SessionStatusResponse that passes through
     * processResponse.
     */
    protected LoadState protocolMode = LoadState.NOT_LOADED;
    /**
     * Shared objects that readExtras re-reads for every live or summary packet, so each such
     * packet overwrites the previous contents; the payload's loaded-class map is also what
     * releaseSession disposes and GET_LOADED_CLASSES wraps.
     */
    private final CommandHeader responseHeader = new CommandHeader();
    private final ClassTreeReply payload = new ClassTreeReply();
    /**
     * Reused for every GET_INTERCEPTORS reply and exposed through getInterceptors.
     */
    private final DataResponse interceptors = new DataResponse();
    /**
     * One instance is handed out for every EVENT packet and re-read each time, so listeners
     * receive the same object on each of those events.
     */
    private final HeapUsageReply eventResponse = new HeapUsageReply();
    private final EmptyResponse emptyResponse = new EmptyResponse();
    /**
     * Incremented only while holding the commandQueue lock, so event ids are unique and start at
     * 1.
     */
    private int commandCounter;
    private boolean verbose = false;
    private boolean extraFlag = false;
    /**
     * Stays null until an EventResponse that carries names arrives; while it is null, every pass
     * of the run loop asks for REQUEST_NAMES.
     */
    private Map<Integer, String> names;
    private CommandSession session;
    /**
     * FIFO of pending commands; the command being processed stays at the head until it has been
     * handled, so duplicate checks and waitForPendingEvents also see the one in flight.
     */
    private final LinkedList<Command> commandQueue = new LinkedList<Command>();
    /**
     * Set by recordError; run() checks it after every command and turns a non-null value into an
     * UNRECOVERABLE_ERROR event.
     */
    protected Throwable error;
    /**
     * Event id attached to progress events from fireEvent; runHandler sets it to the id of the
     * command being handled locally.
     */
    private int currentEventId;
    protected int bufferSize;
    /**
     * Non-null from startRecording until the START_RECORDING reply is decoded, which blocks a
     * second recording in the meantime.
     */
    private SnapshotFileReply snapshotCommand;
    /**
     * Becomes true when the handshake found and deleted the file named by the agent; it is then
     * sent with START_RECORDING and applied to every FlagAwareCommand payload.
     */
    private boolean fileCleanupDone = false;
    private List<ClassLoadResponse.SampleEntry> handlers;
    private long lastReceiveTime;
    private long startTime;
    private String vmName;
    private String vmVersion;
    /**
     * Set by requestCancel and consumed by checkCancelled at the next progress event.
     */
    private boolean cancelRequested = false;
    private boolean handshakeFlagA;
    private boolean handshakeFlagB;
    /**
     * Type and entry count of the last progress event posted; despite its name, lastEventId holds
     * the entry count, not an event id.
     */
    private ProgressState lastEventType;
    private int lastEventId;
    private RecordingType status;
    /**
     * Filled from the state id in the HELLO reply, or set to CONNECTED by connectSession.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * Both registries hold weak references so unused descriptors can be collected; both are
     * guarded by descriptorLock and swept by the purger.
     */
    private Map<Integer, WeakReference<Descriptor>> descriptorsById = new HashMap<Integer, WeakReference<Descriptor>>();
    private Map<String, WeakReference<Descriptor>> descriptorsByName = new HashMap<String, WeakReference<Descriptor>>();
    private final Object descriptorLock = new Object();
    /**
     * Created and started lazily by the first descriptor lookup.
     */
    private static DescriptorPurger purgerThread;
    /**
     * Source of ids for descriptors created by name; pre-incremented, so the first one gets 1.
     */
    private int nextDescriptorId = 0;

    /**
     * The daemon flag decides whether this communication thread keeps the JVM alive.
     */
    public AgentCommunication(AgentComListener listener, boolean daemon)
    {
        super("zendeno_AgentCommunication");
        this.listener = listener;
        setDaemon(daemon);
    }

    /**
     * Called once the agent connection is established, from readHandshake or connectSession; an
     * IOException here propagates into the run loop's cleanup path.
     */
    protected abstract void initialize() throws IOException;

    /**
     * Layers buffering and byte counting over the raw streams; the counts feed the debug traces of
     * packet sizes.
     */
    protected void setStreams(OutputStream outputStream, InputStream inputStream)
    {
        this.outputStream = new BufferedWriterOut(new BufferedOutputStream(outputStream));
        this.inputStream = new BufferedReaderIn(new BufferedInputStream(inputStream));
        dataIn = new DataInput2(this.inputStream);
        dataOut = new DataOutput2(this.outputStream);
    }

    /**
     * run() goes on to the handshake only when this returns true; on false the thread ends without
     * posting any event.
     */
    protected abstract boolean connect();
    protected abstract void closeStreams();
    protected abstract boolean isAttachAllowed();

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Thread.start may be called only once, so each instance makes at most one connection.
     */
    public void startCommunication()
    {
        start();
    }

    /**
     * The session is released at once on the caller's thread; the queued disconnect command later
     * ends the run loop after it has been sent.
     */
    public void sendDisconnect(boolean releaseSession)
    {
        releaseSession();
        if (releaseSession)
        {
            queueCommand(CommandType.DISCONNECT_SESSION);
        }
        else
        {
            queueCommand(CommandType.DISCONNECT);
        }
    }

    /**
     * Disposes the session and every ClassData in the shared loaded-class map, then asks for
     * garbage collection; it does nothing when no session is attached, so repeated calls are
     * harmless.
     */
    protected void releaseSession()
    {
        if (session != null)
        {
            session.dispose();

            for (ClassData classData : getPayloadReader().getLoadedClasses().values())
            {
                classData.dispose();
            }

            session = null;

            System.gc();
        }
    }

    /**
     * A locally handled command sees the request at its next progress event; checkCancelled then
     * throws AbortException, which handleCommand swallows, so that command yields no response.
     */
    public void requestCancel()
    {
        cancelRequested = true;
    }

    protected boolean isCancelRequested()
    {
        return cancelRequested;
    }

    public LoadState getProtocolMode()
    {
        return protocolMode;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getLastReceiveTime()
    {
        return lastReceiveTime;
    }
    public boolean isVerbose()
    {
        return verbose;
    }


    public boolean isExtraFlag()
    {
        return extraFlag;
  }

    /**
     * Returns false while an earlier recording is still waiting for its reply. The snapshot reply
     * object is built now and handed out later by createResponse when START_RECORDING is answered.
     */
    public boolean startRecording(File file, SnapshotOptions snapshotOptions)
    {
        if (snapshotCommand != null)
        {
            return false;
        }
        snapshotCommand = new SnapshotFileReply(this, file, snapshotOptions, session == null ? null : session.getFile());
        addCommand(CommandType.START_RECORDING, new ValueArg(fileCleanupDone));
        return true;
  }


    /**
     * Unwraps only one level of cause; the stored error makes run() abort after the current
     * command and report it to the listener.
     */
    public void recordError(Throwable throwable)
    {
        if (throwable.getCause() != null)
        {
            throwable = throwable.getCause();
        }
        throwable.printStackTrace();
        error = throwable;
    }


    public ClassTreeReply getPayloadReader()
    {
        return payload;
    }

    public CommandHeader getResponseHeader()
    {
        return responseHeader;
    }

    public Map<Integer, String> getNames()
    {
        return names;
    }

    /**
     * Picks the Response object that decodes the body of a packet of the given type. A null result
     * means the packet needs no further decoding here: either its contents were consumed in this
     * method (an extra long and int, plus any type-specific fields), or the type produces no
     * response. readPacket then goes straight to the end marker.
     */
    public Response createResponse(CommandType type, DataReader in) throws IOException
    {
        Response result = null;

        switch (type)
        {
            case EVENT:
                // shared response object, reused for every packet
                result = eventResponse;
                break;

            // EXCHANGE_PARAMS replies share one empty response instance.
            case EXCHANGE_PARAMS:
                result = emptyResponse;
                break;

            case GET_SAMPLE_DATA:
                result = new ThreadSetResponse();
                break;

            case GET_CPU_HOT_SPOTS:
                result = new CpuHotspotsReply();
                break;

            case GET_ALLOC_DATA:
                result = new AllocationReply();
                break;

            case GET_PROGRESS_MONITOR_STATUS:
                result = new StringResponse();
                break;

            // These four data kinds share the same tree-shaped reply decoder.
            case GET_CLASS_ALLOC_DATA:
            case GET_NATIVE_ALLOC_DATA:
            case GET_BLOCKING_EVENTS:
            case GET_MONITOR_DATA:
                result = new RootNodeReply();
                break;

            case GET_LOG_DATA:
                result = new LogResponse();
                break;

            case GET_STATUS:
                result = new StatusReply();
                break;

            case WRITE_HEAP_DUMP:
                result = new HeapDumpReply(this);
                break;

            case GET_OBJECTS_SPANNING_TIME:
                result = new ObjectListReply();
                break;

            case GET_GC_TIMESTAMPS:
                result = new TimestampResponse();
                break;

            case GET_CLASS_LOAD_DATA:
                result = new ClassLoadResponse(this);
                break;

            // No response object is produced; a false flag after the skipped fields posts
            // INVALID_LICENSE, and a true one posts PARAMETERS_SET.
            case SET_KEY:
                // skip info
                in.readLong();
                in.readInt();

                if (!in.readBoolean())
                {
                    postToListener(new AgentComEvent(this, AgentEventType.INVALID_LICENSE, null));
                }
                else
                {
                    postToListener(new AgentComEvent(this, AgentEventType.PARAMETERS_SET, null));
                }
                break;

            case GET_STATIC_DATA:
                result = new SettingsResponse();
                break;

            case GET_INTERCEPTORS:
                // Returns the shared interceptor list, configured with the negation of the first
                // handshake flag.
                result = interceptors.withSorted(!isHandshakeFlagA());
                break;

            case GET_PROPERTIES:
                result = new ExtraResponse();
                break;

            case GET_PROBE_DATA:
                result = new AttributeListResponse();
                break;

            case GET_CALL_DATA:
                result = new WrapperResponse();
                break;

            case GET_COLLECTION_DATA:
                result = new CollectionsResponse();
                break;

            case GET_PROBE_INFO:
                result = new ProbeResponse();
                break;

            case UNSET_ALL:
                result = new SimpleResponse();
                break;

            // Hands over the reply prepared by startRecording and clears the field so another
            // recording may start; if none was pending, the result is null and nothing more is
            // decoded.
            case START_RECORDING:
                result = snapshotCommand;
                snapshotCommand = null;
                break;

            // Reads the handshake fields and returns null, so readPacket skips directly to the
            // marker.
            case HELLO:
                readHandshake(in);
                break;

            case GET_SESSION_STATUS:
                result = new SessionStatusResponse();
                break;

            case SET_TIMER_FREQUENCY:
                result = new EventResponse();
                break;

            case GET_EVENT_NAME:
                result = new NamedFlagResponse();
                break;

            // Decodes into the shared loaded-class map of the payload reader instead of a fresh
            // container.
            case GET_LOADED_CLASSES:
                result = new ResponseValues(payload.getLoadedClasses());
                break;

            case GET_CLASSRELOADING_INFO:
                result = new ArrayResponse();
                break;

            case GET_COLLECTED_OBJECTS:
                result = new ThreadListReply();
                break;

            case SET_CONFIG:
                result = new ConfigResponse();
                break;

            case GET_UNIQUE_ID:
                result = new LongValueResponse();
                break;

            // Throws so that run() leaves through its IOException path, which releases the session
            // and closes the streams.
            case DISCONNECT:
                in.readLong();
                in.readInt();
                throw new IOException("disconnect");

            // Other types carry only the extra long and int, which are consumed and discarded.
            default:
                // skip info
                in.readLong();
                in.readInt();
                break;
        }

        return result;
    }

  /**
   * Gives subclasses the same initialize and CONNECTION_ESTABLISHED sequence that the HELLO reply
   * triggers, but sets the state to CONNECTED instead of reading it from the agent.
   */
  protected void connectSession() throws IOException
  {
      connectionState = ConnectionState.CONNECTED;
      initialize();
      postToListener(new AgentComEvent(this, AgentEventType.CONNECTION_ESTABLISHED, null));
  }

   /**
    * Fields must be read in the order the agent writes them: state id, two flags, VM name, VM
    * version, start time, recording type id, then a file name.
    */
   private void readHandshake(DataReader in) throws IOException
    {
        // skip info
        in.readLong();
        in.readInt();

        // header fields
        connectionState = ConnectionState.fromId(in.readInt());
        handshakeFlagA = in.readBoolean();
        handshakeFlagB = in.readBoolean();

        vmName = in.readUTF();
        vmVersion = in.readUTF();

        startTime = in.readLong();

        try
        {
            // RecordingType.fromId signals an unknown id with an AssertionError, which the catch
            // below turns into the default.
            status = RecordingType.fromId(in.readInt());
        }
        catch (AssertionError ex)
        {
            // unknown id, fall back to the default
            status = RecordingType.DYNAMIC_INSTRUMENTATION;
        }

        // An empty name means no file; a readable existing file is deleted, and fileCleanupDone
        // then accompanies later commands.
        String fileName = in.readUTF();
        if (!fileName.equals(""))
        {
            File file = new File(fileName);
            if (file.exists() && file.canRead())
            {
                fileCleanupDone = true;
                file.delete();
            }
        }

        initialize();
        postToListener(new AgentComEvent(this, AgentEventType.CONNECTION_ESTABLISHED, null));
    }

    /**
     * Reads one marker-sized window; if it does not match, the window is dumped to stderr and slid
     * forward one byte at a time. For example, with two stray bytes s1 s2 before the marker, the
     * first window holds s1 s2 m0..m5, the first slide gives s2 m0..m6, and the second gives
     * m0..m7, which matches.
     */
    private static void skipToMagic(DataInput2 in) throws IOException
    {
        byte[] matchBuffer = new byte[magicBytes.length];
        in.readFully(matchBuffer);

        if (Arrays.equals(matchBuffer, magicBytes))
        {
            return;
        }

        System.err.println("Magic number not found. Skipping til next one.");

        for (byte aBytch : matchBuffer)
        {
            System.err.print(Integer.toHexString(aBytch) + ", ");
        }
        System.err.println();

        while (!Arrays.equals(matchBuffer, magicBytes))
        {
            for (int i = 0; i < magicBytes.length - 1; i++)
            {
                matchBuffer[i] = matchBuffer[i + 1];
            }
            matchBuffer[magicBytes.length - 1] = in.readByte();
        }
    }

    /**
     * A packet is a long receive timestamp, an int command id, the type-specific body, optional
     * header and payload extras, an optional attached event, and finally the marker. A command id
     * of 0 returns null before any marker is searched for.
     */
    private Response readPacket(final DataInput2 in) throws IOException
    {
        // Resets the byte counter so the debug trace reports the size of this packet alone.
        inputStream.resetCount();
        lastReceiveTime = in.readLong();
        int commandIndex = in.readInt();

        if (commandIndex == 0)
        {
            return null;
        }

        CommandType type = CommandType.fromId(commandIndex);

        // May consume bytes itself and return null, in which case only the marker remains to be
        // read.
        Response result = createResponse(type, in);
        if (result != null)
        {
            result.setCommandType(type);
            result.read(in);

            if (DEBUG)
            {
                System.err.println("read " + result.getClass().getName() + " (" + inputStream.getCount() + " bytes )");
            }

            readExtras(in, result);

            // special case for data events
            if (result.hasAttachedEvent())
            {
                inputStream.resetCount();
                ThreadSetResponse attached = new ThreadSetResponse();
                attached.read(in);
                if (DEBUG)
                {
                    System.err.println("read " + attached.getClass().getName() + " (" + inputStream.getCount() + " bytes )");
                }

                readExtras(in, attached);

                if (DEBUG)
                {
                    System.err.println("raising event " + attached.getEventId());
                }
                postToListener(new AgentComEvent(this, AgentEventType.DATA_AVAILABLE, attached));
            }
        }

        skipToMagic(in);

        return result;
    }

    /**
     * Header first, if the response is live, then payload, if it is a summary; this order matches
     * the stream layout. Both are read into the shared objects, and the payload is then hung on
     * the header.
     */
    private void readExtras(DataInput2 in, Response result) throws IOException
    {
        if (result.isLive())
        {
            inputStream.resetCount();
            responseHeader.read(in);
            if (DEBUG)
            {
                System.err.println("read " + responseHeader.getClass().getName() + " (" + inputStream.getCount() + " bytes )");
            }
        }

        if (result.isSummary())
        {
            inputStream.resetCount();
            // Whether arrays are decoded depends on usesHandshakeFlag, which subclasses may
            // override.
            payload.setIncludeArrays(usesHandshakeFlag());
            payload.readFrom(in);
            responseHeader.setPayload(payload);
            if (DEBUG)
            {
                System.err.println("read " + payload.getClass().getName() + " (" + inputStream.getCount() + " bytes )");
            }
        }
    }

    protected boolean usesHandshakeFlag()
    {
        return isHandshakeFlagA();
    }

    /**
     * isVerbose reports the paused flag and isExtraFlag the finished flag of the latest session
     * status. Every response, of any type, then goes through the session's mark filter while a
     * session is attached.
     */
    protected Response processResponse(Response response) throws IOException
    {
        if (response instanceof SessionStatusResponse)
        {
            SessionStatusResponse sessionStatusResponse = (SessionStatusResponse)response;
            protocolMode = sessionStatusResponse.getState();
            extraFlag = sessionStatusResponse.isFinished();
            verbose = sessionStatusResponse.isPaused();
        }

        // Handler: process the data
        if (session != null)
        {
            session.applyMarkFilter(response);
        }

        return response;
    }

    /**
     * Only an EventResponse carrying names replaces the map; once it is non-null, run() stops
     * requesting names.
     */
    private void storeNames(Response result)
    {
        if (result instanceof EventResponse)
        {
            EventResponse eventResponse = (EventResponse)result;

            if (eventResponse.hasNames())
            {
                names = eventResponse.getNames();
            }
        }
    }

    /**
     * Connects, performs the handshake, then processes queued commands one at a time until a
     * disconnect or terminate command, or an error, ends the loop; every exit path posts at most
     * one terminal event.
     */
    public void run()
    {
        try
        {
            // Clears any cancel request made before the thread started, so it cannot abort the
            // first command.
            cancelRequested = false;

            // An error recorded before start is reported at once, without connecting.
            if (error != null)
            {
                postToListener(new AgentComEvent(this, AgentEventType.UNRECOVERABLE_ERROR, new ErrorDetailResponse(error)));
                return;
            }

            //
            // Connect
            //
            if (connect())
            {
                boolean handshake;
                try
                {
                    // A NullPointerException here is reported as a lost connection, or as
                    // unrecoverable when an error has been recorded.
                    handshake = handshake();
                }
                catch (NullPointerException e)
                {
                    closeStreams();
                    if (error != null)
                    {
                        postToListener(new AgentComEvent(this, AgentEventType.UNRECOVERABLE_ERROR, new ErrorDetailResponse(error)));
                    }
                    else
                    {
                        postToListener(new AgentComEvent(this, AgentEventType.CONNECTION_LOST, null));
                    }
                    return;
                }
                catch (IOException e)
                {
                    closeStreams();
                    postToListener(new AgentComEvent(this, AgentEventType.INVALID_LIBRARY_VERSION_ANSWER, null));
                    return;
                }

                // When this is false, handshake() has already closed the streams and sendHello has
                // posted the version event, so the thread just ends.
                if (handshake)
                {
                    // Must be set before the first command, because handleCommand returns null for
                    // every command while not connected.
                    connected = true;
                    // ATTACH is queued behind any commands that other threads added before the
                    // handshake finished.
                    addCommand(CommandType.ATTACH, new ValueArg(isAttachAllowed()));

                    while (true)
                    {
                        // Runs on every pass until names arrive; queueSingleCommand keeps a second
                        // REQUEST_NAMES out of the queue while one is pending.
                        if (names == null)
                        {
                            queueSingleCommand(CommandType.REQUEST_NAMES);
                        }

                        Command command;
                        synchronized (commandQueue)
                        {
                            // Waits for the notifyAll from addCommand; peek below leaves the
                            // command at the head of the queue while it is handled.
                            if (commandQueue.size() == 0)
                            {
                                try
                                {
                                    commandQueue.wait();
                                }
                                catch (InterruptedException e)
                                {
                                    // ignored
                                }
                            }

                            command = (Command)_LinkedList.peek(commandQueue);
                        }

                        // Handled outside the queue lock so other threads can keep enqueuing;
                        // handleCommand itself is synchronized on this object.
                        Response result = handleCommand(command);

                        // An error recorded while handling turns into an IOException, which
                        // reaches the cleanup path and reports UNRECOVERABLE_ERROR.
                        if (error != null)
                        {
                            throw new IOException();
                        }
                        if (result != null)
                        {
                            // translate the raw response into profiler data
                            result = processResponse(result);

                            if (error != null)
                            {
                                throw new IOException();
                            }

                            if (DEBUG)
                            {
                                System.err.println("raising event " + result.getEventId());
                            }

                            postToListener(new AgentComEvent(this, AgentEventType.DATA_AVAILABLE, result));

                            storeNames(result);
                        }

                        error = null;
                        synchronized (commandQueue)
                        {
                            // Removing the head only after handling, and then notifying, is what
                            // lets waitForPendingEvents return once the last command has really
                            // finished.
                            commandQueue.removeFirst();
                            commandQueue.notifyAll();
                        }

                        if (command.type == CommandType.DISCONNECT || command.type == CommandType.TERMINATE || command.type == CommandType.DISCONNECT_SESSION)
                        {
                            break;
                        }
                    }

                    // A normal end shares the error path, so the session is released, the streams
                    // are closed, and the listener gets CONNECTION_LOST.
                    throw new IOException("regular disconnect");
                }
            }

        }
        catch (IOException ex)
        {
            // release memory for this dead connection immediately
            releaseSession();
            // Streams are closed before the final event is posted.
            closeStreams();
            if (error != null)
            {
                postToListener(new AgentComEvent(this, AgentEventType.UNRECOVERABLE_ERROR, new ErrorDetailResponse(error)));
            }
            else
            {
                postToListener(new AgentComEvent(this, AgentEventType.CONNECTION_LOST, null));
            }
        }
        catch (NullPointerException ex)
        {
            // release memory for this dead connection immediately
            releaseSession();
            // This path releases the session but does not close the streams before reporting.
            if (error != null)
            {
                postToListener(new AgentComEvent(this, AgentEventType.UNRECOVERABLE_ERROR, new ErrorDetailResponse(error)));
            }
            else
            {
                postToListener(new AgentComEvent(this, AgentEventType.CONNECTION_LOST, null));
            }
        }
    }

    /**
     * Sends HELLO with event id 0, expects a fixed int marker, then the agent's protocol version
     * string. On a match the marker is echoed back. On a wrong marker or version, the matching
     * event is posted and false is returned.
     */
    protected boolean sendHello() throws IOException
    {
        // send hello header
        dataOut.writeInt(CommandType.HELLO.getId());
        dataOut.writeInt(0);
        dataOut.flush();

        int magic = dataIn.readInt();
        if (magic != 0xcafed00d)
        {
            System.err.println("protocol version: wrong magic number: " + Integer.toHexString(magic));
            postToListener(new AgentComEvent(this, AgentEventType.INVALID_LIBRARY_VERSION_ANSWER, null));
            return false;
        }

        String libraryProtocolVersion = dataIn.readUTF();
        boolean valid = PROTOCOL_VERSION.startsWith("@") || libraryProtocolVersion.equals(PROTOCOL_VERSION);
        if (!valid)
        {
            System.err.println("wrong protocol version: library: " + libraryProtocolVersion + " frontend: " + PROTOCOL_VERSION);
        }
        if (valid)
        {
            dataOut.writeInt(0xcafed00d);
            dataOut.flush();
        }
        else
        {
            postToListener(new AgentComEvent(this, AgentEventType.WRONG_LIBRARY_VERSION, null));
            return false;
        }
        return true;
    }

    /**
     * Sends EXCHANGE_PARAMS with event id 0; the reply carries a receive timestamp and int,
     * another long and int that are discarded, then the agent's buffer size. That size is applied
     * to both directions, and serializeCommand also writes it into each payload stream.
     */
    protected void exchangeParams() throws IOException
    {
        // send control block
        dataOut.writeInt(CommandType.EXCHANGE_PARAMS.getId());
        dataOut.writeInt(0);
        dataOut.flush();

        lastReceiveTime = dataIn.readLong();
        dataIn.readInt();

        dataIn.readLong();
        dataIn.readInt();

        bufferSize = dataIn.readInt();
        dataIn.setBufferSize(bufferSize);
        dataOut.writeBufferSize(bufferSize);

        long receiverPosition = dataIn.getPosition();
        dataIn.setPosition(receiverPosition);
        dataOut.writePosition(receiverPosition);
    }

    /**
     * A failed hello closes the streams here; an IOException from exchangeParams propagates to
     * run(), which reports an invalid library version answer.
     */
    private boolean handshake() throws IOException
    {
        if (!sendHello())
        {
            closeStreams();
            return false;
        }
        exchangeParams();

        return true;
    }

    /**
     * Afterwards postToListener drops events.
     */
    public void resetConnection()
    {
        // drop the listener reference
        listener = null;
    }


    /**
     * Returns the event id that will tag the command's response.
     */
    public int queueCommand(CommandType type)
    {
        return addCommand(type, null);
    }


    /**
     * Queues the command unless a command of the same type is already pending.
     *
     * @return the event id, or -1 if a command of this type was already queued
     */
    public int queueSingleCommand(CommandType type)
    {
        return queueUniqueCommand(type, null);
    }

    /**
     * The scan and the add happen inside one synchronized block, so two threads cannot both queue
     * the same type; a command of that type still being handled at the head also counts as
     * pending.
     */
    public int queueUniqueCommand(CommandType type, Streamable payload)
    {
        synchronized (commandQueue)
        {
            for (Command command : commandQueue)
            {
                if (command.type == type)
                {
                    return -1;
                }
            }

            return addCommand(type, payload);
        }
    }

    /**
     * A FlagAwareCommand payload receives the cleanup flag before queuing. The id is
     * pre-incremented under the lock, so the first command gets 1, and notifyAll wakes the run
     * loop.
     */
    public int addCommand(CommandType type, Streamable payload)
    {
        if (payload instanceof FlagAwareCommand)
        {
            ((FlagAwareCommand)payload).applyCleanupFlag(fileCleanupDone);
        }

        synchronized (commandQueue)
        {
            Command command = new Command(type, payload, ++commandCounter);
            commandQueue.add(command);
            if (DEBUG)
            {
                System.err.println("added command " + type + " to commandList, id " + command.eventId);
            }
            commandQueue.notifyAll();
            return command.eventId;
        }
    }


    /**
     * Sends the command directly while holding the queue lock
     * and returns the response.
     *
     * @return response
     */
    public Response sendAndWait(CommandType type, Streamable command) throws IOException
    {
        synchronized (commandQueue)
        {
            return handleCommand(new Command(type, command, ++commandCounter));
        }
    }


    /**
     * Synchronized on this object so the run loop and sendAndWait never interleave packets on the
     * stream. It returns null when not connected, when the command is aborted, or when nothing
     * answers; locally produced responses are stamped with the type, the event id and the current
     * time.
     */
    protected synchronized Response handleCommand(Command command) throws IOException
    {
        if (DEBUG)
        {
            System.err.println("executing command " + command.type + ", event id " + command.eventId + ", attached " + connected);
        }

        Response result = null;

        try
        {
            if (connected)
            {
                if (canHandleLocally(command))
                {
                    result = runHandler(command);

                    if (result != null)
                    {
                        result.setCommandType(command.type);
                        result.setEventId(command.eventId);
                        result.setTimestamp(System.currentTimeMillis());
                    }

                    if (DEBUG)
                    {
                        System.err.println("handled java command " + command.type + ", event id " + command.eventId);
                    }
                }
                else
                {
                    result = sendCommandPacket(command);
                }
            }
        }
        catch (AbortException ignored)
        {
        }

        return result;
    }

    /**
     * Frame: type id, event id, then three copies of the payload length, then a flush. The agent
     * answers true to reject the frame, and the whole frame is retried after padding. Otherwise a
     * CRC32 of the payload follows as an int, then the payload, and a second true reply restarts
     * the loop. Once both are accepted, the reply packet is read.
     */
    private Response sendCommandPacket(Command command) throws IOException
    {
        Response result = null;

        while (true)
        {
            outputStream.resetCount();
            dataOut.writeInt(command.type.getId());
            dataOut.writeInt(command.eventId);

            byte[] payloadData = serializeCommand(command);
            dataOut.writeInt(payloadData.length);
            dataOut.writeInt(payloadData.length);
            dataOut.writeInt(payloadData.length);
            dataOut.flush();

            boolean invalid = dataIn.readBoolean();
            if (invalid)
            {
                if (DEBUG)
                {
                    System.err.println("wrong length for command " + command.type + " (" + outputStream.getCount() + " bytes), event id " + command.eventId);
                }
                sendResyncPadding();
                continue;
            }

            CRC32 crc32 = new CRC32();
            crc32.reset();
            crc32.update(payloadData);
            dataOut.writeInt((int)crc32.getValue());

            dataOut.write(payloadData);
            dataOut.flush();

            invalid = dataIn.readBoolean();
            if (!invalid)
            {
                break;
            }
            if (DEBUG)
            {
                System.err.println("wrong crc for command " + command.type + " (" + outputStream.getCount() + " bytes), event id " + command.eventId);
            }
            sendResyncPadding();
        }

        if (DEBUG)
        {
            System.err.println("wrote command " + command.type + " (" + outputStream.getCount() + " bytes), event id " + command.eventId);
        }

        result = readPacket(dataIn);
        return result;
    }

    /**
     * Written without a flush; the next attempt's flush sends the padding ahead of the new frame
     * header.
     */
    private void sendResyncPadding() throws IOException
    {
        // padding: a run of zero bytes followed by a one
        for (int i = 0; i < 1000; i++)
        {
            dataOut.write(0);
        }
        dataOut.write(1);
    }

    /**
     * The buffer size is written into the temporary stream before the payload; a null payload
     * becomes an empty array, so the frame carries length 0 and the CRC of no bytes.
     */
    private byte[] serializeCommand(Command command) throws IOException
    {
        byte[] payloadData;

        if (command.payload != null)
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutput2 tmpOut = new DataOutput2(bout);
            tmpOut.writeBufferSize(bufferSize);
            command.payload.writeTo(tmpOut);
            tmpOut.flush();
            payloadData = bout.toByteArray();
        }
        else
        {
            payloadData = new byte[0];
        }

        return payloadData;
    }

    protected void setCurrentEventId(int eventId)
    {
        currentEventId = eventId;
    }

    /**
     * Sets currentEventId first so progress events fired during handling carry this command's id.
     * With no session the result is null. Failures are recorded and rethrown, and the recorded
     * error makes run() stop after this command.
     */
    protected Response runHandler(Command command) throws IOException
    {
        currentEventId = command.eventId;

        if (session == null)
        {
            return null;
        }

        try
        {
            return session.handleRequest(command.type, command.payload);
        }
        catch (RuntimeException e)
        {
            recordError(e);
            throw e;
        }
        catch (IOException e)
        {
            recordError(e);
            throw e;
        }
        catch (Error e)
        {
            recordError(e);
            throw e;
        }
    }

    /**
     * Clears the flag before throwing, so one request aborts only one operation.
     */
    public void checkCancelled()
    {
        if (cancelRequested)
        {
            cancelRequested = false;
            throw new AbortException();
        }
    }

    public void fireEvent(ProgressState type, int processedEntries)
    {
        fireEventWithId(type, processedEntries, currentEventId);
    }

    /**
     * Cancellation is checked even when the event is suppressed. An event is posted only when its
     * type or entry count differs from the last one: firing (X, 10) twice posts once, and (X, 11)
     * then posts again.
     */
    public void fireEventWithId(ProgressState type, int entries, int eventId)
    {
        checkCancelled();
        if (type != lastEventType || entries != lastEventId)
        {
            lastEventType = type;
            lastEventId = entries;
            listener.onAgentEvent(new AgentComEvent(this, type, entries, eventId));
        }
    }

    /**
     * The session decides per type and payload; with no session every command goes to the agent.
     */
    protected boolean canHandleLocally(Command command)
    {
        return session != null && session.acceptsRequest(command.type, command.payload);
    }

    protected void sleepQuietly(int time)
    {
        try
        {
            sleep(time);
        }
        catch (InterruptedException ex)
        {
            // ignored
        }
    }

    /**
     * Exceptions from the listener are printed and swallowed, so a failing listener cannot end the
     * communication thread.
     */
    protected void postToListener(AgentComEvent event)
    {
        if (listener != null)
        {
            try
            {
                listener.onAgentEvent(event);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public ConnectionState getConnectionState()
    {
        return connectionState;
    }

    public boolean isHandshakeFlagA()
    {
        return handshakeFlagA;
    }

    public boolean isHandshakeFlagB()
    {
        return handshakeFlagB;
    }

    /**
     * Valid only after the HELLO reply has filled vmName and vmVersion; the version is compared as
     * a string, so "1.7.0" compared with "1.6" gives a positive result.
     */
    public boolean isHotSpotAtLeast16()
    {
        return vmName.startsWith("Java HotSpot") && vmVersion.compareTo("1.6") >= 0;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    /**
     * Blocks until the run loop has removed the last queued command after handling it; interrupts
     * are printed and the wait continues.
     */
    public void waitForPendingEvents()
    {
        if (DEBUG)
        {
            System.err.println("wait for pending events");
        }
        synchronized (commandQueue)
        {
            while (!commandQueue.isEmpty())
            {
                try
                {
                    commandQueue.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (DEBUG)
        {
            System.err.println("no more pending events");
        }
  }

    public List<ClassLoadResponse.SampleEntry> getTelemetryInfos()
    {
        return handlers;
    }

    public void setTelemetryInfos(List<ClassLoadResponse.SampleEntry> handlers)
    {
        this.handlers = handlers;
    }

    public RecordingType getStatus()
    {
        return status;
    }

    public boolean isActive()
    {
        return true;
    }

    public boolean hasSession()
    {
        return session != null;
    }

    public boolean isRunning()
    {
        return session != null && session.isSessionRunning();
    }

    public DataResponse getInterceptors()
    {
        return interceptors;
    }

    /**
     * Once set, the session may answer commands locally through canHandleLocally and filters every
     * response in processResponse.
     */
    public void setSession(CommandSession session)
    {
        this.session = session;
    }

    protected CommandSession getSession()
    {
        return session;
    }

    /**
     * The handshake accepts only an agent of this protocol version, so a live agent is never a
     * legacy one; connectors that load older snapshots say otherwise.
     */
    protected boolean isLegacyAgent()
    {
        return false;
    }

    public boolean isFileCleanupDone()
    {
        return fileCleanupDone;
    }
    /**
     * Id 0 means no descriptor. A descriptor still strongly referenced elsewhere is returned
     * again; otherwise a new one with a null name is registered under the id.
     */
    public Descriptor getDescriptor(int id)
    {
        if (id == 0)
        {
            return null;
        }
        synchronized (descriptorLock)
        {
            if (purgerThread == null)
            {
                purgerThread = new DescriptorPurger();
                purgerThread.start();
            }
            WeakReference<Descriptor> ref = descriptorsById.get(id);
            Descriptor descriptor = ref == null ? null : ref.get();
            if (descriptor == null)
            {
                descriptor = new Descriptor(id, null);
                descriptorsById.put(id, new WeakReference<Descriptor>(descriptor));
            }
            return descriptor;
        }
    }

    /**
     * Creates descriptors with fresh ids from nextDescriptorId when the name has no live entry;
     * these are registered only in the name map.
     */
    public Descriptor findDescriptorByName(String name)
    {
        if (name == null)
        {
            return null;
        }
        synchronized (descriptorLock)
        {
            if (purgerThread == null)
            {
                purgerThread = new DescriptorPurger();
                purgerThread.start();
            }
            WeakReference<Descriptor> ref = descriptorsByName.get(name);
            Descriptor descriptor = ref == null ? null : ref.get();
            if (descriptor == null)
            {
                descriptor = new Descriptor(++nextDescriptorId, name);
                descriptorsByName.put(name, new WeakReference<Descriptor>(descriptor));
            }
            return descriptor;
        }
    }

    /**
     * Drops the registry entries whose descriptors have been collected, once a minute while the
     * communication thread lives.
     */
    public class DescriptorPurger extends Thread
    {
        /**
         * The purger keeps sweeping only while this owner's communication thread is alive.
         */
        final AgentCommunication owner = AgentCommunication.this;

        public DescriptorPurger()
        {
            super("descriptor_purger");
            setDaemon(true);
        }

        /**
         * Sleeps first, then sweeps both maps under descriptorLock. An interrupt is printed and
         * simply brings the next sweep forward.
         */
        public void run()
        {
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
                    Iterator<WeakReference<Descriptor>> iter = owner.descriptorsByName.values().iterator();
                    while (iter.hasNext())
                    {
                        if (iter.next().get() == null)
                        {
                            iter.remove();
                        }
                    }
                    iter = owner.descriptorsById.values().iterator();
                    while (iter.hasNext())
                    {
                        if (iter.next().get() == null)
                        {
                            iter.remove();
                        }
                    }
                }
            }
        }
    }
}
