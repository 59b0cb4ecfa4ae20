/*
 * Instruments the JDK's internal RMI transport (StreamRemoteCall, UnicastRef, UnicastServerRef,
 * TCPConnection) to time client and server remote calls and to carry call-site data over the
 * connection. On the client, beforeInvoke pushes a CallState on the thread's callStack,
 * createOutputStream puts a replacement output stream into the call, writeCallHeader writes a
 * header through it and enters a call site, and afterInvoke pops the entry and records its
 * payload. On the server, handleNextCall2 pushes a CallRecord, enterFromInput reads splitting data
 * from the replacement input stream and enters an interception, recordMethod and recordException
 * fill in the record, and exitCall pops it. Each handler acts only when the head of callStack has
 * the type it expects, so entry and exit handlers must pair up on the same thread; reflected field
 * lookups are cached in static volatile fields shared by all instances.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.AbstractProbeRegistry;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.builtin.remote.RmiProbeConfiguration;
import com.zendeno.agent.probe.define.ClassDefiner;
import com.zendeno.agent.probe.define.DefinitionException;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.RemoteCallSite;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.FifoQueue;
import com.zendeno.agent.util.reflect.AccessUtil;
import com.zendeno.agent.util.reflect.FieldHandle;
import com.zendeno.agent.probe.structures.ProbeMetaData;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PushbackInputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.rmi.MarshalException;
import java.rmi.Remote;

import sun.rmi.transport.Connection;
import sun.rmi.transport.ZendeNoConnectionInputStream;
import sun.rmi.transport.ZendeNoConnectionOutputStream;
import sun.rmi.transport.StreamRemoteCall;
import sun.rmi.transport.tcp.TCPConnection;

public class RmiProbe extends AbstractProbe {
    private static final int      DEFAULT_QUEUE_ID                    = -24;
    public static final  int      HASH_CODE                           = -259487595;

    /**
     * Index 0 is the client side and 1 the server side; the telemetry, the label prefixes and
     * isAnnotatePayload all use them.
     */
    private static final int      CLIENT_INDEX                        = 0;
    private static final int      SERVER_INDEX                        = 1;

    /**
     * Internal class names with slashes, as the interception definitions expect.
     */
    private static final String   STREAM_REMOTE_CALL_CLASS   = "sun/rmi/transport/StreamRemoteCall";
    public static final  String UNICAST_REF_CLASS          = "sun/rmi/server/UnicastRef";
    private static final String   UNICAST_SERVER_REF_CLASS   = "sun/rmi/server/UnicastServerRef";
    private static final String   TCP_CONNECTION_CLASS       = "sun/rmi/transport/tcp/TCPConnection";

    public static final  String INVOKE_METHOD            = "invoke";

    /**
     * One state per thread, holding the mixed stack of client CallState and server CallRecord
     * entries.
     */
    final private ThreadLocal<RmiThreadState> stateHolder   = new ThreadLocal<RmiThreadState>() {
        protected RmiThreadState createState() {
            return new RmiThreadState(RmiProbe.this);
        }

        @Override
        protected RmiThreadState initialValue() {
            return createState();
        }
    };
    /**
     * Both recording flags stay off until setConfiguration receives an RmiProbeConfiguration.
     */
    private boolean                           recordClient  = false;
    private boolean                           recordServer  = false;
    private int                               splitMode     = RmiProbeConfig.SPLIT_ON;

    /**
     * Shared by all instances and built on first need; two threads may both build one, and the
     * last write wins with the same lookups.
     */
    private static volatile TcpConnectionFields   tcpFieldsCache    = null;
    private static volatile StreamRemoteCallFields streamFieldsCache = null;

    /**
     * Decides what happens when a server call is entered and exited; the default creates and
     * records server payloads.
     */
    private final CallSiteListener callSiteListener;
    private final int               protocolVersion;

    private Class outputStreamClass;
    private Class inputStreamClass;

    public RmiProbe() {
        callSiteListener = new DefaultCallSiteListener();
        // The default constructor passes DEFAULT_QUEUE_ID to the replacement streams as the
        // protocol version.
        protocolVersion = DEFAULT_QUEUE_ID;
    }

    public RmiProbe(CallSiteListener callSiteListener, int protocolVersion) {
        this.callSiteListener = callSiteListener;
        this.protocolVersion = protocolVersion;
    }


    /**
     * The StreamRemoteCall constructor hook forwards arguments 0 and 2 (the Connection and the
     * int); invoke forwards the proxy and the Method; dispatch forwards the remote object and the
     * call; logCall forwards argument 1; logCallException forwards the throwable.
     */
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[] {
                new InterceptionDefinition(STREAM_REMOTE_CALL_CLASS,
                        "<init>", "(Lsun/rmi/transport/Connection;Ljava/rmi/server/ObjID;IJ)V",
                        6144)
                .callback("init").arguments(0, 2),

                new InterceptionDefinition(STREAM_REMOTE_CALL_CLASS,
                        "getOutputStream", "(Z)Ljava/io/ObjectOutput;", 6144)
                .callback("getOutputStream").arguments(new int[] { 0 } ),

                new InterceptionDefinition(STREAM_REMOTE_CALL_CLASS,
                        "getInputStream", "()Ljava/io/ObjectInput;", 6144)
                .callback("getInputStream"),

                new InterceptionDefinition(STREAM_REMOTE_CALL_CLASS,
                        "releaseInputStream", "()V", 6146)
                .callback("releaseInputStream"),

                new InterceptionDefinition(STREAM_REMOTE_CALL_CLASS,
                        "executeCall", "()V", 6144)
                .callback("executeCall"),

                new InterceptionDefinition(UNICAST_REF_CLASS,
                        INVOKE_METHOD, "(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;",
                        16642)
                .callback("invoke").arguments(0, 1),

                new InterceptionDefinition(UNICAST_SERVER_REF_CLASS,
                        "dispatch", "(Ljava/rmi/Remote;Ljava/rmi/server/RemoteCall;)V",
                        16640)
                .callback("dispatch").arguments(0, 1),

                new InterceptionDefinition(TCP_CONNECTION_CLASS,
                        "getInputStream", "()Ljava/io/InputStream;", 6144)
                .callback("tcpGetInputStream"),

                new InterceptionDefinition(UNICAST_SERVER_REF_CLASS,
                        "logCall", "(Ljava/rmi/Remote;Ljava/lang/Object;)V", 6144)
                .callback("logCall").arguments(new int[] { 1 } ),

                new InterceptionDefinition(UNICAST_SERVER_REF_CLASS,
                        "logCallException", "(Ljava/lang/Throwable;)V", 6144)
                .callback("logCallException").arguments(new int[] { 0 } )
        };

    }

    @Override
    public ProbeMetaData getMetaData() {
        // One count and one average-duration telemetry for each side, each bound to its index,
        // with display names for the two call types.
        ProbeMetaData metaData = ProbeMetaData.create("RMI").payload(true).events(true).telemetry(true);
        metaData.addCountTelemetry("Client Calls", new int[] { CLIENT_INDEX }, "cc", true);
        metaData.addCountTelemetry("Server Calls", new int[] { SERVER_INDEX }, "sc", true);
        metaData.addAverageDurationTelemetry("Average Client Call Duration", new int[] { CLIENT_INDEX }, "cd", false);
        metaData.addAverageDurationTelemetry("Average Server Call Duration", new int[] { SERVER_INDEX }, "sd", false);
        metaData.customTypeNames("Client Call", "Server Call");
        metaData.formatPayloadOperation(true);
        return metaData;
    }


    /**
     * Only a handled CallRecord at the head takes the exception; a client CallState or an
     * unhandled record ignores it.
     */
    public void recordException(Class fromClass, Object fromObject, Throwable exception) {
        RmiThreadState state = getThreadState();
        FifoQueue<Object> stack = state.callStack;
        if (!stack.isEmpty() && stack.peek() instanceof CallRecord) {
            CallRecord record = (CallRecord)stack.peek();
            if (record.handled) {
                record.thrown = exception;
            }
        }
    }


    /**
     * Only Method arguments are kept; the stored Method later decides whether enterFromInput calls
     * onEnter and names the server payload.
     */
    public void recordMethod(Class fromClass, Object fromObject, Object arg) {
        if (arg instanceof Method) {
            RmiThreadState state = getThreadState();
            FifoQueue<Object> stack = state.callStack;
            if (!stack.isEmpty() && stack.peek() instanceof CallRecord) {
                CallRecord record = (CallRecord)stack.peek();
                if (record.handled) {
                    record.method = (Method)arg;
                }
            }
        }
    }

    public RmiThreadState getThreadState() {
        return stateHolder.get();
    }



    /**
     * Acts only on an exact TCPConnection with both fields resolvable and a reusable connection.
     */
    public void wrapInputStream(Class tcpConnectionClass, Object thiz) throws IOException {
        TcpConnectionFields fields = getTcpConnectionFields(thiz);
        if (null == fields || !((TCPConnection)thiz).isReusable()) {
            return;
        }
        InputStream in = (InputStream)fields.inField.get(thiz);
        // With no stream yet, one is built from the socket and buffered before wrapping.
        if (in == null) {
            Socket socket = (Socket)fields.socketField.get(thiz);
            in = new BufferedInputStream(socket.getInputStream());
        }
        // An existing PushbackInputStream is left in place, so repeated calls do not stack
        // wrappers.
        if (!(in instanceof PushbackInputStream)) {
            in = new PushbackInputStream(in);
            fields.inField.set(thiz, in);
        }
    }


    /**
     * The first time a proxy class is seen, it is stored with code 10; if it implements exactly
     * one interface besides Remote, that interface name becomes its display name. Example: a proxy
     * implementing Remote and Calc gets count 1 and the name Calc; one implementing two service
     * interfaces gets count 2 and no name.
     */
    public void beforeInvoke(Class unicastRefClass, Object thiz, Object proxy, Method method) {
        Class remoteClass = proxy.getClass();

        AbstractProbeRegistry registry = contextImpl.getRecorderEvents();
        if (registry.lookup(remoteClass) == null) {
            registry.store(remoteClass, 10);
            Class remoteInterface = null;
            int count = 0;
            for (Class remoteInterface1 : remoteClass.getInterfaces()) {
                // Compared by name rather than identity, so a Remote from another class loader is
                // still excluded.
                if (!remoteInterface1.getName().equals(Remote.class.getName())) {
                    remoteInterface = remoteInterface1;
                    count++;
                }
            }
            if (count == 1) {
                registry.registerDisplayName(remoteClass, remoteInterface.getName(), 10);
            }
        }

        // The CallState is pushed even without a payload, so afterInvoke always has an entry to
        // pop.
        CallState callState = new CallState();
        if (contextImpl.isEnabled() && recordClient) {
            callState.payload = new CallPayload(contextImpl,
                    metaData.getEventMetaData().getLabelPrefix(CLIENT_INDEX) + describeMethod(method));
        }
        getThreadState().callStack.add(callState);
    }

    /**
     * Pops one entry; the call site is exited only if writeCallHeader set one. A CallRecord found
     * at the head is popped and dropped.
     */
    public void afterInvoke(Class unicastRefClass) {
        RmiThreadState state = getThreadState();
        FifoQueue<Object> stack = state.callStack;
        if (!stack.isEmpty()) {
            Object top = stack.remove();
            if (top instanceof CallState) {
                CallState callState = (CallState)top;
                if (callState.callSite != null) {
                    state.threadManager.exitCallSite();
                }
                recordPayload(state.threadManager, callState.payload);
            }
        }
    }


    /**
     * Stores the remote object's class with code 11 before any stream handling.
     */
    public void handleNextCall2(Class unicastServerRefClass, Object thiz, Object obj, Object call) {
        contextImpl.getRecorderEvents().store(obj.getClass(), 11);

        // A CallRecord is pushed for every dispatch, even when the stream is not a ZendeNo
        // stream and handled stays false, so that exitCall stays balanced.
        CallRecord callRecord = new CallRecord();
        if (call instanceof StreamRemoteCall) {
            StreamRemoteCall remoteCall = (StreamRemoteCall)call;
            try {
                // The stream classes are loaded before the instanceof check below; an IOException
                // leaves handled false.
                loadStreamClasses();
                ObjectInput in = remoteCall.getInputStream();
                if (in instanceof ZendeNoConnectionInputStream) {
                    ((ZendeNoConnectionInputStream)in).handleNextCall();
                    callRecord.handled = true;
                }
            } catch (IOException e) {
                // Ignored
            }
        }

        getThreadState().callStack.add(callRecord);
    }

    /**
     * The listener's onExit runs before the interception is exited, and only a nonzero
     * interceptionId set by enterFromInput is exited. A CallState found at the head is popped and
     * dropped.
     */
    public void exitCall(Class unicastServerRefClass) {
        RmiThreadState state = getThreadState();
        FifoQueue<Object> stack = state.callStack;
        if (!stack.isEmpty()) {
            Object top = stack.remove();
            if (top instanceof CallRecord) {
                CallRecord record = (CallRecord)top;
                callSiteListener.onExit(state.threadManager, record);
                if (record.interceptionId != 0L) {
                    state.threadManager.exitInterceptionMethod(record.interceptionId, null);
                }
            }
        }
    }


    /**
     * Only client payloads are annotated.
     */
    protected boolean isAnnotatePayload(int index) {
        return index == CLIENT_INDEX;
    }


    public int getSplit() {
        return splitMode;
    }


    /**
     * One-shot flag: true only when the head is a CallState marked unidentified while tracking is
     * on, and the flag is cleared either way, so a second call returns false.
     */
    public boolean consumeRecordingFlag() {
        boolean result = false;
        RmiThreadState state = getThreadState();
        FifoQueue<Object> stack = state.callStack;
        if (!stack.isEmpty() && stack.peek() instanceof CallState) {
            CallState callState = (CallState)stack.peek();
            result = callState.unidentified && isTracking();
            callState.unidentified = false;
        }
        return result;
    }

    /**
     * Marks the call unidentified when readByte is -1, the end-of-stream value of
     * InputStream.read.
     */
    public void setConnection(Class tcpConnectionClass, Object thiz, Connection connection, int readByte) {
        RmiThreadState state = getThreadState();
        FifoQueue<Object> stack = state.callStack;
        if (!stack.isEmpty() && stack.peek() instanceof CallState) {
            CallState callState = (CallState)stack.peek();
            callState.connection = connection;
            callState.unidentified = readByte == -1;
        }
    }

    /**
     * Acts only on an exact StreamRemoteCall whose connection is a reusable TCPConnection, and
     * installs the replacement only while the out field is still null, so an existing stream is
     * never replaced. resultStream is passed through unchanged.
     */
    public void createOutputStream(Class streamRemoteCallClass, Object thiz, boolean resultStream) throws IOException {
        StreamRemoteCallFields fields = getStreamRemoteCallFields(thiz);
        if (null == fields) {
            return;
        }
        Object conn = getConnection(fields, thiz);
        if (null != conn) {
            DataOutput out = (DataOutput)fields.outField.get(thiz);
            if (null == out) {
                loadStreamClasses();
                ZendeNoConnectionOutputStream stream = new ZendeNoConnectionOutputStream(this, (Connection)conn, resultStream, protocolVersion);
                fields.outField.set(thiz, stream);
            }
        }
    }

    public void createInputStream(Class streamRemoteCallClass, Object thiz) throws IOException {
        StreamRemoteCallFields fields = getStreamRemoteCallFields(thiz);
        if (null == fields) {
            return;
        }

        Object conn = getConnection(fields, thiz);
        if (null != conn) {
            DataInput in = (DataInput)fields.inField.get(thiz);
            // Same rule as createOutputStream: the ZendeNo input stream is only put in place
            // while the "in" field is still null.
            if (null == in) {
                loadStreamClasses();
                // Argument order differs from the output stream: connection first, then the probe.
                ZendeNoConnectionInputStream stream = new ZendeNoConnectionInputStream((Connection)conn, this, protocolVersion);
                fields.inField.set(thiz, stream);
            }
        }
    }


    /**
     * Runs only for a handled CallRecord at the head of the stack.
     */
    public void enterFromInput(Class streamRemoteCallClass, Object thiz) throws IOException {
        RmiThreadState state = getThreadState();
        FifoQueue<Object> stack = state.callStack;
        if (!stack.isEmpty() && stack.peek() instanceof CallRecord) {
            CallRecord record = (CallRecord)stack.peek();

            if (record.handled) {
                StreamRemoteCallFields fields = state.streamFields;

                // the field accessors are cached per thread
                if (null == fields) {
                    fields = getStreamRemoteCallFields(thiz);
                    state.streamFields = fields;
                }

                // If the lookup failed, streamFields stays null and the lookup is tried again on
                // the next call.
                if (null != fields) {
                    loadStreamClasses();
                    ObjectInput in = (ObjectInput)fields.inField.get(thiz);
                    if (in instanceof ZendeNoConnectionInputStream) {
                        ZendeNoConnectionInputStream jpcis = (ZendeNoConnectionInputStream)in;
                        // Splitting data is read on every call, but an interception is entered
                        // only while interceptionId is still 0: a String enters with mode 2 when
                        // SplitDispatcher is enabled, a RemoteCallSite enters with mode 6 when
                        // tracking is on.
                        Object splitting = jpcis.readSplitting();
                        if (record.interceptionId == 0L) {
                            if (splitting instanceof String) {
                                if (SplitDispatcher.enabled) {
                                    record.interceptionId = state.threadManager.enterInterceptionMethod((String)splitting, 2, false);
                                }
                            } else if (splitting instanceof RemoteCallSite) {
                                if (isTracking()) {
                                    record.interceptionId = state.threadManager.enterInterceptionMethod((RemoteCallSite)splitting, 6, false);
                                }
                            }
                        }
                        // Without a Method already recorded by recordMethod, onEnter is skipped
                        // and no server payload is created.
                        if (record.method != null) {
                            callSiteListener.onEnter(state.threadManager, record);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies only when the head is a client CallState; the returned call site is stored so
     * afterInvoke can exit it.
     */
    public void writeCallHeader(Class streamRemoteCallClass, StreamRemoteCall call) throws IOException, DefinitionException {
        RmiThreadState state = getThreadState();
        FifoQueue<Object> stack = state.callStack;
        if (!stack.isEmpty() && stack.peek() instanceof CallState) {
            loadStreamClasses();
            ObjectOutput out = call.getOutputStream();
            if (out instanceof ZendeNoConnectionOutputStream) {
                try {
                    ((CallState)stack.peek()).callSite = ((ZendeNoConnectionOutputStream)out).writeAndEnterCallSite(state.threadManager);
                } catch (IOException e) {
                    // A header write failure reaches the caller as a MarshalException wrapped in
                    // DefinitionException.
                    throw new DefinitionException(new MarshalException("Error sending header", e));
                }
            }
        }
    }

    /**
     * Declaring class name, a dot and the method name: add declared in a.b.Calc gives
     * "a.b.Calc.add".
     */
    private String describeMethod(Method method) {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }


    /**
     * Returns null unless the conn field holds an exact, reusable TCPConnection, so other
     * transports keep their original streams.
     */
    private Connection getConnection(StreamRemoteCallFields fields, Object thiz) {
        Connection conn = (Connection)fields.connField.get(thiz);
        if (null != getTcpConnectionFields(conn) && conn.isReusable()) {
            return conn;
        }

        return null;
    }

    /**
     * Requires exact class equality, so subclasses get null. An unusable result is cached too, so
     * a failed lookup is not retried.
     */
    private StreamRemoteCallFields getStreamRemoteCallFields(Object thiz) {
        if (thiz != null && thiz.getClass().equals(StreamRemoteCall.class)) {
            StreamRemoteCallFields fields = streamFieldsCache;
            if (null == fields) {
                fields = new StreamRemoteCallFields();
                streamFieldsCache = fields;
            }
            if (fields.usable) {
                return fields;
            }
        }

        return null;
    }

    /**
     * Same caching rule as getStreamRemoteCallFields, applied to TCPConnection.
     */
    private TcpConnectionFields getTcpConnectionFields(Object thiz) {
        if (thiz != null && thiz.getClass().equals(TCPConnection.class)) {
            TcpConnectionFields fields = tcpFieldsCache;
            if (null == fields) {
                fields = new TcpConnectionFields();
                tcpFieldsCache = fields;
            }
            if (fields.usable) {
                return fields;
            }
        }

        return null;
    }

    @Override
    public void setConfiguration(ProbeConfiguration config, ToggleState toggleState, boolean flag) {
        super.setConfiguration(config, toggleState, flag);
        // Other configuration types leave the previous flags and split mode unchanged.
        if (config instanceof RmiProbeConfiguration) {
            RmiProbeConfiguration rmiConfig = (RmiProbeConfiguration) config;
            recordClient = rmiConfig.isRecordClient();
            recordServer = rmiConfig.isRecordServer();
            splitMode = rmiConfig.getSplit();
        }
    }

    // Loads the ZendeNo connection stream classes, defining them if they cannot be loaded
    private void loadStreamClasses() {
        // If Class.forName throws anything, the class is obtained through
        // ClassDefiner.loadClassFromAgent instead.
        if (outputStreamClass == null) {
            synchronized (RmiProbe.class) {
                try {
                    outputStreamClass = Class.forName("sun.rmi.transport.ZendeNoConnectionOutputStream");
                } catch (Throwable e) {
                    outputStreamClass = ClassDefiner.loadClassFromAgent("sun.rmi.transport.ZendeNoConnectionOutputStream", null);
                }
            }
        }
        if (inputStreamClass == null) {
            synchronized (RmiProbe.class) {
                try {
                    inputStreamClass = Class.forName("sun.rmi.transport.ZendeNoConnectionInputStream");
                } catch (Throwable e) {
                    inputStreamClass = ClassDefiner.loadClassFromAgent("sun.rmi.transport.ZendeNoConnectionInputStream", null);
                }
            }
        }
    }


    /**
     * onEnter creates a payload labelled with the server prefix and the method, only when
     * recording is enabled and recordServer is set; onExit records whatever payload the record
     * holds.
     */
    public class DefaultCallSiteListener implements CallSiteListener {
        public void onEnter(ProbeThreadManager probeThreadManager, CallRecord record) {
            if (contextImpl.isEnabled() && recordServer) {
                record.payload = new CallPayload(contextImpl,
                        metaData.getEventMetaData().getLabelPrefix(SERVER_INDEX) + describeMethod(record.method));
            }
        }

        public void onExit(ProbeThreadManager probeThreadManager, CallRecord record) {

            recordPayload(probeThreadManager, record.payload);
        }
    }

    /**
     * Supplied through the second constructor to replace the default server-side behaviour.
     */
    public interface CallSiteListener {

        void onEnter(ProbeThreadManager probeThreadManager, CallRecord record);

        void onExit(ProbeThreadManager probeThreadManager, CallRecord record);
    }

    private static class TcpConnectionFields {

        final FieldHandle inField = AccessUtil.field(TCPConnection.class, "in");
        final FieldHandle socketField = AccessUtil.field(TCPConnection.class, "socket");

        /**
         * Computed once at construction; false if either field lookup failed.
         */
        final boolean usable = inField.field != null && socketField.field != null;

    }

    private static class StreamRemoteCallFields {

        final FieldHandle inField = AccessUtil.field(StreamRemoteCall.class, "in");
        final FieldHandle outField = AccessUtil.field(StreamRemoteCall.class, "out");
        final FieldHandle connField = AccessUtil.field(StreamRemoteCall.class, "conn");

        final boolean usable = inField.field != null && outField.field != null && connField.field != null;

    }

    /**
     * callStack holds both client CallState and server CallRecord entries; each handler checks the
     * type at the head before acting.
     */
    public static class RmiThreadState extends AbstractProbe.ThreadManagerHolder {

        FifoQueue<Object>         callStack = new FifoQueue<Object>();
        StreamRemoteCallFields streamFields;

        public RmiThreadState(AbstractProbe probe) {
            super(probe);
        }
    }

    /**
     * A server call; handled is true only when the incoming stream was a ZendeNo stream at
     * dispatch time.
     */
    public static class CallRecord {

        public boolean handled;
        /**
         * 0 means no interception was entered for this call.
         */
        public long interceptionId;
        public long startTime;
        public Method method;
        public CallPayload payload;
        public Throwable  thrown;
    }

    public static class CallState {
        Connection connection;
        boolean  unidentified;
        CallPayload payload;
        /**
         * Non-null only after writeCallHeader got a call site from the replacement output stream.
         */
        public CallSite callSite;
    }

    private static class CallPayload extends BasePayloadInfo {

        public CallPayload(ProbeContext probeContext, String name) {
            super(probeContext, name);
            // Timing and id are filled in at construction, so each payload is stamped when it is
            // created.
            ProbeHandler.fillTimingAndId(probeContext, this);
        }

        @Override
        public int getType() {
            return -32;
        }
    }
}
