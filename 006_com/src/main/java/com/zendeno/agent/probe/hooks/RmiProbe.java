/*
 * Instruments the JDK's RMI transport so each client invoke and each server dispatch becomes a
 * frame on a stack of call frames, optionally recorded as a payload, with an extra header
 * exchanged over reusable TCP connections. On the client side, beforeInvoke pushes a
 * ClientCallFrame; setConnection, enterRemoteCallSite, takeTrackingRequest and writeClientHeader
 * work on the top frame; afterInvoke pops it. On the server side, beforeDispatch pushes a
 * ServerCallFrame; captureMethod and readServerHeader fill it in; afterDispatch pops it. The wrap
 * methods use reflection to swap the private streams of StreamRemoteCall and TCPConnection for
 * wrapper streams that carry the header.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.probe.intercept.EventRecorder;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.support.ProbeConfiguration;
import com.zendeno.agent.probe.support.ProbeException;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.reflect.FieldAccessor;
import com.zendeno.agent.util.reflect.ReflectionUtil;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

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
    /**
     * Index 0 is the client side and 1 the server side, the same positions used by the telemetry
     * arrays, custom type names and getOperationName calls below.
     */
    private static final int CLIENT_OP_INDEX = 0;
    private static final int SERVER_OP_INDEX = 1;
    private static final String STREAM_CALL_CLASS = "sun/rmi/transport/StreamRemoteCall";
    private static final String UNICAST_REF_CLASS = "sun/rmi/server/UnicastRef";
    private static final String UNICAST_SERVER_REF_CLASS = "sun/rmi/server/UnicastServerRef";
    private static final String TCP_CONNECTION_CLASS = "sun/rmi/transport/tcp/TCPConnection";
    private static final String INVOKE_METHOD_NAME = "invoke";
    /**
     * Holds ClientCallFrame and ServerCallFrame objects. Every hook reads or pops only the top
     * entry, so each push in beforeInvoke or beforeDispatch must be matched by the pop in
     * afterInvoke or afterDispatch, or later hooks see the wrong frame.
     */
    private ThreadLocalStack callStack = new ThreadLocalStack();
    /**
     * These accessors are static and set on first use by hasTcpStreams or hasCallStreams. They
     * stay null until then, so they must not be used before one of those checks has returned true.
     */
    private static FieldAccessor tcpInputField;
    private static FieldAccessor tcpSocketField;
    private static FieldAccessor callInputField;
    private static FieldAccessor callOutputField;
    private static FieldAccessor callConnectionField;
    /**
     * Recording stays off until setConfiguration receives an RmiSettings that turns it on.
     */
    private boolean recordClient = false;
    private boolean recordServer = false;
    /**
     * Starts at 1 in the constructor, the same value as RmiSettings.SPLIT_BY_SIDE, and
     * setConfiguration may replace it.
     */
    private int splitMode;

    public RmiProbe() {
        this.splitMode = 1;
    }

    /**
     * The enter parameter indices select which arguments reach the hooks. For the StreamRemoteCall
     * constructor, indices 0 and 2 of (Connection, ObjID, int, long) give a Connection and an int,
     * the types setConnection takes. For invoke and dispatch, indices 0 and 1 give the remote
     * object and the Method or RemoteCall taken by beforeInvoke and beforeDispatch. For logCall,
     * index 1 gives the Object that captureMethod checks for a Method.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        // The transport hooks share this flag set. invoke and dispatch use their own values, and
        // releaseInputStream adds bit 2.
        int flags = 6144;
        return new InterceptionMethod[]{new InterceptionDefinition("sun/rmi/transport/StreamRemoteCall", "<init>", "(Lsun/rmi/transport/Connection;Ljava/rmi/server/ObjID;IJ)V", flags).setTag("init").setEnterParameterIndices(0, 2), new InterceptionDefinition("sun/rmi/transport/StreamRemoteCall", "getOutputStream", "(Z)Ljava/io/ObjectOutput;", flags).setTag("getOutputStream").setEnterParameterIndices(new int[]{0}), new InterceptionDefinition("sun/rmi/transport/StreamRemoteCall", "getInputStream", "()Ljava/io/ObjectInput;", flags).setTag("getInputStream"), (new InterceptionDefinition("sun/rmi/transport/StreamRemoteCall", "releaseInputStream", "()V", flags | 2)).setTag("releaseInputStream"), (new InterceptionDefinition("sun/rmi/transport/StreamRemoteCall", "executeCall", "()V", flags)).setTag("executeCall"), (new InterceptionDefinition("sun/rmi/server/UnicastRef", "invoke", "(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;", 16642)).setTag("invoke").setEnterParameterIndices(0, 1), (new InterceptionDefinition("sun/rmi/server/UnicastServerRef", "dispatch", "(Ljava/rmi/Remote;Ljava/rmi/server/RemoteCall;)V", 16640)).setTag("dispatch").setEnterParameterIndices(0, 1), (new InterceptionDefinition("sun/rmi/transport/tcp/TCPConnection", "getInputStream", "()Ljava/io/InputStream;", flags)).setTag("tcpGetInputStream"), (new InterceptionDefinition("sun/rmi/server/UnicastServerRef", "logCall", "(Ljava/rmi/Remote;Ljava/lang/Object;)V", flags)).setTag("logCall").setEnterParameterIndices(new int[]{1})};
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Client telemetry is bound to index 0 and server telemetry to index 1. Only the two
        // counts are flagged true in their last argument; the two average durations are flagged
        // false.
        MetaDataImpl impl = (MetaDataImpl) ProbeMetaData.create("RMI").payload(true).events(true).telemetry(true);
        impl.addCountTelemetry("Client Calls", new int[]{0}, "cc", true);
        impl.addCountTelemetry("Server Calls", new int[]{1}, "sc", true);
        impl.addAverageDurationTelemetry("Average Client Call Duration", new int[]{0}, "cd", false);
        impl.addAverageDurationTelemetry("Average Server Call Duration", new int[]{1}, "sd", false);
        impl.customTypeNames(new String[]{"Client Call", "Server Call"});
        impl.formatPayloadOperation(true);
        return impl;
    }

    /**
     * Stores the Method on the top server frame, but only after beforeDispatch has marked that
     * frame handled. Non-Method values, an empty stack or a client frame on top are ignored.
     * readServerHeader needs this method before it can build the server payload.
     */
    public void captureMethod(Class probeClass, Object target, Object value) {
        if (value instanceof Method) {
            if (!this.callStack.isEmpty() && this.callStack.peek() instanceof ServerCallFrame) {
                ServerCallFrame serverFrame = (ServerCallFrame) this.callStack.peek();
                if (serverFrame.handled) {
                    serverFrame.method = (Method) value;
                }
            }
        }

    }

    /**
     * Only a reusable TCPConnection whose private fields resolved is touched. Its input stream is
     * replaced once by a PushbackInputStream, and the instanceof check keeps repeated calls from
     * nesting wrappers.
     */
    public void wrapTcpInputStream(Class probeClass, Object connection) throws IOException {
        if (this.hasTcpStreams(connection)) {
            if (((TCPConnection) connection).isReusable()) {
                InputStream stream = (InputStream) tcpInputField.get(connection);
                // With no stream stored yet, a buffered stream over the socket is created so there
                // is something to wrap.
                if (stream == null) {
                    stream = new BufferedInputStream(((Socket) tcpSocketField.get(connection)).getInputStream());
                }

                // A pushback stream lets the agent's header be peeked at and pushed back when absent
                if (!(stream instanceof PushbackInputStream)) {
                    PushbackInputStream pushbackStream = new PushbackInputStream(stream);
                    tcpInputField.set(connection, pushbackStream);
                }
            }
        }
    }

    /**
     * Registers the remote object's class; when registerClass returns true, maps the class to its
     * one service interface. It then always pushes a client frame, so afterInvoke has a frame to
     * pop even when nothing is recorded.
     */
    public void beforeInvoke(Class probeClass, Object target, Object remote, Method method) {
        Class remoteClass = remote.getClass();
        if (this.contextImpl.getClassRegistry().registerClass(remoteClass, 10)) {
            Class singleInterface = null;
            int interfaceCount = 0;
            Class[] interfaces = remoteClass.getInterfaces();
            int length = interfaces.length;

            for (int index = 0; index < length; ++index) {
                Class iface = interfaces[index];
                // Compares by name rather than by Class identity, so a Remote loaded by another
                // class loader is still skipped. For example, a class implementing Remote and Calc
                // counts 1 and is mapped to Calc; one implementing Calc and Store counts 2 and is
                // not mapped.
                if (!iface.getName().equals(Remote.class.getName())) {
                    singleInterface = iface;
                    ++interfaceCount;
                }
            }

            if (interfaceCount == 1) {
                this.contextImpl.getClassRegistry().mapToInterface(remoteClass, remoteClass.getName(), singleInterface.getName(), 10);
            }
        }

        ClientCallFrame clientFrame = new ClientCallFrame();
        if (this.contextImpl.isRecording() && this.recordClient) {
            // The operation is the client operation name followed directly by describeMethod's
            // text, for example the client name plus "demo.Calc.add" for add declared in
            // demo.Calc.
            clientFrame.payload = new RmiPayloadInfo(this.contextImpl, metaData.getOperationName(0) + this.describeMethod(method));
        }

        this.callStack.push(clientFrame);
    }

    /**
     * If the popped frame is a server frame it is dropped without any exit or recording.
     * recordPayload receives the client frame's payload, which is null when recording was off at
     * beforeInvoke.
     */
    public void afterInvoke(Class probeClass, Object target) {
        if (!this.callStack.isEmpty()) {
            Object popped = this.callStack.pop();
            if (popped instanceof ClientCallFrame) {
                ClientCallFrame clientFrame = (ClientCallFrame) popped;
                // Only enterRemoteCallSite sets callSite, so exitCallSite runs only for calls that
                // entered one.
                if (clientFrame.callSite != null) {
                    this.contextImpl.getEventRecorder().getProbeHandler().exitCallSite();
                }

                this.recordPayload(clientFrame.payload);
            }
        }

    }

    /**
     * Always pushes a server frame. The frame is marked handled only when the call's input stream
     * is the wrapper connection input stream and handleNextCall succeeded. An IOException leaves
     * handled false, and then captureMethod and readServerHeader skip the frame.
     */
    public void beforeDispatch(Class probeClass, Object target, Object remote, Object streamCall) {
        this.contextImpl.getClassRegistry().registerClass(remote.getClass(), 11);
        ServerCallFrame serverFrame = new ServerCallFrame();
        if (streamCall instanceof StreamRemoteCall) {
            StreamRemoteCall call = (StreamRemoteCall) streamCall;

            try {
                ObjectInput inputStream = call.getInputStream();
                if (inputStream instanceof ZendeNoConnectionInputStream) {
                    ((ZendeNoConnectionInputStream) inputStream).handleNextCall();
                    serverFrame.handled = true;
                }
            } catch (IOException ignored) {
            }
        }

        this.callStack.push(serverFrame);
    }

    /**
     * Mirrors afterInvoke for dispatches: it leaves the interception method that readServerHeader
     * entered and then records the server payload, which may be null.
     */
    public void afterDispatch(Class probeClass, Object target) {
        if (!this.callStack.isEmpty()) {
            Object popped = this.callStack.pop();
            if (popped instanceof ServerCallFrame) {
                ServerCallFrame serverFrame = (ServerCallFrame) popped;
                // A value of zero means readServerHeader entered no interception method for this
                // dispatch.
                if (serverFrame.interceptionId != 0L) {
                    this.contextImpl.getEventRecorder().getProbeHandler().exitInterceptionMethod(serverFrame.interceptionId, null);
                }

                this.recordPayload(serverFrame.payload);
            }
        }

    }

    /**
     * Only client-side payloads (index 0) are annotated.
     */
    @Override
    protected boolean isAnnotatePayload(int index) {
        return index == 0;
    }

    public int getSplitMode() {
        return this.splitMode;
    }

    /**
     * A one-shot read: it returns the top client frame's request combined with isTracking() and
     * then clears the request. A second call returns false until setConnection sets it again. An
     * empty stack or a server frame on top gives false.
     */
    public boolean takeTrackingRequest() {
        boolean tracking = false;
        if (!this.callStack.isEmpty() && this.callStack.peek() instanceof ClientCallFrame) {
            ClientCallFrame clientFrame = (ClientCallFrame) this.callStack.peek();
            tracking = clientFrame.trackingRequested && this.isTracking();
            clientFrame.trackingRequested = false;
        }

        return tracking;
    }

    /**
     * Opens a call site named after UnicastRef.invoke and stores it on the top client frame, so
     * afterInvoke can close it. It returns null, and opens nothing, when no client frame is on
     * top.
     */
    public ProbeHandler.CallSite enterRemoteCallSite(EventRecorder recorder) {
        ProbeHandler.CallSite callSite = null;
        if (!this.callStack.isEmpty() && this.callStack.peek() instanceof ClientCallFrame) {
            ClientCallFrame clientFrame = (ClientCallFrame) this.callStack.peek();
            callSite = recorder.getProbeHandler().enterCallSite("sun/rmi/server/UnicastRef", "invoke");
            clientFrame.callSite = callSite;
        }

        return callSite;
    }

    /**
     * Tracking is requested only for the int value -1. For example, flag -1 sets trackingRequested
     * to true and flag 0 sets it to false.
     */
    public void setConnection(Class probeClass, Object target, Connection connection, int flag) {
        if (!this.callStack.isEmpty() && this.callStack.peek() instanceof ClientCallFrame) {
            ClientCallFrame clientFrame = (ClientCallFrame) this.callStack.peek();
            clientFrame.connection = connection;
            clientFrame.trackingRequested = flag == -1;
        }

    }

    /**
     * Installs the wrapper output stream only for an exact StreamRemoteCall on a reusable
     * TCPConnection whose out field is still null. A stream the call already created is never
     * replaced.
     */
    public void wrapOutputStream(Class probeClass, Object target, boolean flag) throws IOException {
        Connection connection;
        if (this.hasCallStreams(target)) {
            connection = this.getReusableConnection(target);
            if (connection != null) {
                DataOutput dataOutput = (DataOutput) callOutputField.get(target);
                if (dataOutput == null) {
                    ZendeNoConnectionOutputStream stream = new ZendeNoConnectionOutputStream(this.contextImpl.getEventRecorder(), this, connection, flag);
                    callOutputField.set(target, stream);
                }
            }
        }

    }

    /**
     * Same conditions as wrapOutputStream, but for the call's in field and the wrapper input
     * stream.
     */
    public void wrapInputStream(Class probeClass, Object target) throws IOException {
        Connection connection;
        if (this.hasCallStreams(target)) {
            connection = this.getReusableConnection(target);
            if (connection != null) {
                DataInput dataInput = (DataInput) callInputField.get(target);
                if (dataInput == null) {
                    ZendeNoConnectionInputStream stream = new ZendeNoConnectionInputStream(connection, this);
                    callInputField.set(target, stream);
                }
            }
        }

    }

    /**
     * Acts only on a handled server frame whose call input is the wrapper stream. It reads the
     * splitting value from the stream and may enter an interception method. A String is always
     * entered; a MethodRef is entered only while tracking.
     */
    public void readServerHeader(Class probeClass, Object target) throws IOException {
        if (!this.callStack.isEmpty() && this.callStack.peek() instanceof ServerCallFrame) {
            ServerCallFrame serverFrame = (ServerCallFrame) this.callStack.peek();
            if (serverFrame.handled && this.hasCallStreams(target)) {
                ObjectInput input = (ObjectInput) callInputField.get(target);
                if (input instanceof ZendeNoConnectionInputStream) {
                    Object splitting = ((ZendeNoConnectionInputStream) input).readSplitting();
                    // Entering only while the id is still zero keeps a later read from overwriting
                    // the id that afterDispatch has to exit.
                    if (serverFrame.interceptionId == 0L) {
                        if (splitting instanceof String) {
                            serverFrame.interceptionId = this.contextImpl.getEventRecorder().getProbeHandler().enterInterceptionMethod((String) splitting);
                        } else if (splitting instanceof com.zendeno.agent.probe.structures.MethodRef && this.isTracking()) {
                            serverFrame.interceptionId = this.contextImpl.getEventRecorder().getProbeHandler().enterInterceptionMethod((com.zendeno.agent.probe.structures.MethodRef) splitting);
                        }
                    }

                    // The server payload needs the Method captured by captureMethod, so without it
                    // no server payload is built even when recording is on.
                    if (serverFrame.method != null && this.contextImpl.isRecording() && this.recordServer) {
                        serverFrame.payload = new RmiPayloadInfo(this.contextImpl, this.metaData.getOperationName(1) + this.describeMethod(serverFrame.method));
                    }
                }
            }
        }

    }

    /**
     * Runs only with a client frame on top and a wrapper output stream. A write failure is
     * rethrown as a MarshalException, the RMI type for marshalling errors, inside a
     * ProbeException.
     */
    public void writeClientHeader(Class probeClass, StreamRemoteCall call) throws IOException, ProbeException {
        if (!this.callStack.isEmpty() && this.callStack.peek() instanceof ClientCallFrame) {
            ObjectOutput outputStream = call.getOutputStream();
            if (outputStream instanceof ZendeNoConnectionOutputStream) {
                try {
                    ((ZendeNoConnectionOutputStream) outputStream).writeCallSite();
                } catch (IOException ex) {
                    throw new ProbeException(new MarshalException("Error sending header", ex));
                }
            }
        }

    }

    /**
     * For example, add declared in demo.Calc gives "demo.Calc.add". Overloads of the same name
     * give the same text.
     */
    private String describeMethod(Method method) {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

    /**
     * Precondition: hasCallStreams(target) returned true, so callConnectionField is resolved. It
     * returns null unless the call's conn is a reusable TCPConnection.
     */
    private Connection getReusableConnection(Object target) {
        Connection connection = (Connection) callConnectionField.get(target);
        if (this.hasTcpStreams(connection) && connection.isReusable()) {
            return connection;
        } else {
            return null;
        }
    }

    // Lazily resolves the private stream and connection fields of StreamRemoteCall
    private boolean hasCallStreams(Object target) {
        // Requires the exact class, so subclasses are rejected. It returns true only when all
        // three fields resolved; a null field leaves the wrap and header methods doing nothing.
        if (target != null && target.getClass().equals(StreamRemoteCall.class)) {
            if (callInputField == null) {
                callInputField = ReflectionUtil.fieldAccessor(StreamRemoteCall.class, "in");
            }

            if (callOutputField == null) {
                callOutputField = ReflectionUtil.fieldAccessor(StreamRemoteCall.class, "out");
            }

            if (callConnectionField == null) {
                callConnectionField = ReflectionUtil.fieldAccessor(StreamRemoteCall.class, "conn");
            }

            return callInputField.field != null && callOutputField.field != null && callConnectionField.field != null;
        } else {
            return false;
        }
    }

    // Lazily resolves the private input stream and socket fields of TCPConnection
    private boolean hasTcpStreams(Object target) {
        // Requires the exact TCPConnection class and true only when both the in and socket fields
        // resolved.
        if (target != null && target.getClass().equals(TCPConnection.class)) {
            if (tcpInputField == null) {
                tcpInputField = ReflectionUtil.fieldAccessor(TCPConnection.class, "in");
            }

            if (tcpSocketField == null) {
                tcpSocketField = ReflectionUtil.fieldAccessor(TCPConnection.class, "socket");
            }

            return tcpInputField.field != null && tcpSocketField.field != null;
        } else {
            return false;
        }
    }

    @Override
    public void setConfiguration(ProbeSettings settings, ProbeConfiguration configuration, boolean flag) {
        super.setConfiguration(settings, configuration, flag);
        // Other settings types leave the RMI values unchanged: recording off and split mode 1, or
        // whatever an earlier RmiSettings set.
        if (settings instanceof RmiSettings) {
            RmiSettings rmiSettings = (RmiSettings) settings;
            this.recordClient = rmiSettings.isRecordClient();
            this.recordServer = rmiSettings.isRecordServer();
            this.splitMode = rmiSettings.getSplitMode();
        }

    }
}
