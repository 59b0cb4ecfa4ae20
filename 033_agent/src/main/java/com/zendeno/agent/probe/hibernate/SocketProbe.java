/*
 * Records socket activity from intercepted calls on java.net sockets, their streams and NIO socket
 * channels. For read and write calls, interceptionEnter stores a timed payload and a byte count in
 * a per-thread SocketState. interceptionExit takes that state out, clears it and turns it into a
 * Read or Write event with throughput. connect and accept produce open events, close produces
 * close events, and getInputStream/getOutputStream link the returned stream to its socket. Enter
 * and exit must pair on the same thread, and interceptionExceptionExit clears the state when the
 * call throws.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.AbstractAnnotationProbe;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.ProbeInterceptorContext;
import com.zendeno.agent.probe.event.CustomEvent;
import com.zendeno.agent.probe.event.EventType;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;

public class SocketProbe extends AbstractAnnotationProbe {
    /**
     * Class names use the internal slash form that the interception descriptors below also use.
     */
    public static final String SOCKET_CLASS = "java/net/Socket";
    public static final String SERVER_SOCKET_CLASS = "java/net/ServerSocket";
    public static final String SOCKET_INPUT_STREAM_CLASS = "java/net/SocketInputStream";
    public static final String SOCKET_OUTPUT_STREAM_CLASS = "java/net/SocketOutputStream";
    public static final String SERVER_SOCKET_CHANNEL_CLASS = "sun/nio/ch/ServerSocketChannelImpl";
    public static final String SOCKET_CHANNEL_CLASS = "sun/nio/ch/SocketChannelImpl";

    private static final String inputStreamMethodName = "getInputStream";
    private static final String outputStreamMethodName = "getOutputStream";
    private static final String connectMethodName = "connect";
    private static final String acceptMethodName = "accept";
    private static final String closeMethodName = "close";
    private static final String readMethodName = "read";
    private static final String writeMethodName = "write";
    private static final String socketWriteMethodName = "socketWrite";
    private static final String implCloseMethodName = "implCloseSelectableChannel";

    /**
     * These values index customTypeNames, where 0 is Read and 1 is Write. For open events the same
     * values pick Socket or SocketChannel from customOpenTypeNames.
     */
    public static final int KIND_READ = 0;
    public static final int KIND_WRITE = 1;

    /**
     * These direction values select events for the count, throughput and sum telemetry, and they
     * share values with the KIND constants.
     */
    public static final int DIRECTION_READ = 0;
    public static final int DIRECTION_WRITE = 1;

    /**
     * One SocketState per thread carries the payload and byte count from the enter of a call to
     * its exit.
     */
    private ThreadLocal stateLocal = new SocketStateLocal(this);

    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("Sockets").payload(true).events(true).telemetry(true).controlObjectView(true);
        metaData.openTypeName("Socket opened").closeTypeName("Socket closed");
        metaData.customTypeNames(new String[] { "Read", "Write" });
        metaData.customOpenTypeNames(new String[] { "Socket", "SocketChannel" });
        metaData.eventType(EventType.THROUGHPUT);

        // The single-element arrays pick which direction each telemetry line and sum group counts.
        int[] count_send = new int[] {DIRECTION_WRITE};
        int[] count_recv = new int[] {DIRECTION_READ};

        metaData.startTelemetryGroup("Invocation Count");
        metaData.addCountTelemetry("Write Operations", count_send);
        metaData.addCountTelemetry("Read Operations", count_recv);

        metaData.startTelemetryGroup("Throughput");
        metaData.addThroughputTelemetry("Write Throughput", count_send);
        metaData.addThroughputTelemetry("Read Throughput", count_recv);

        metaData.startTelemetryGroup("Open Sockets");
        metaData.addOpenControlObjectTelemetry("Recorded Open Sockets");

        metaData.addSumGroup("read", count_recv);
        metaData.addSumGroup("write", count_send);

        return metaData;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptionMethod(SOCKET_CLASS, inputStreamMethodName, "()Ljava/io/InputStream;"),
                new InterceptionMethod(SOCKET_CLASS, outputStreamMethodName, "()Ljava/io/OutputStream;"),
                new InterceptionMethod(SOCKET_CLASS, connectMethodName, "(Ljava/net/SocketAddress;I)V"),
                new InterceptionMethod(SOCKET_CLASS, closeMethodName, "()V"),
                new InterceptionMethod(SERVER_SOCKET_CLASS, acceptMethodName, "()Ljava/net/Socket;"),
                new InterceptionMethod(SERVER_SOCKET_CHANNEL_CLASS, acceptMethodName, "()Ljava/nio/channels/SocketChannel;"),
                new InterceptionMethod(SOCKET_CHANNEL_CLASS, connectMethodName, "(Ljava/net/SocketAddress;)Z"),
                new InterceptionMethod(SOCKET_CHANNEL_CLASS, implCloseMethodName, "()V"),
                new InterceptionMethod(SOCKET_INPUT_STREAM_CLASS, readMethodName, "([BII)I"),
                new InterceptionMethod(SOCKET_OUTPUT_STREAM_CLASS, socketWriteMethodName, "([BII)V"),
                new InterceptionMethod(SOCKET_CHANNEL_CLASS, writeMethodName, "(Ljava/nio/ByteBuffer;)I"),
                new InterceptionMethod(SOCKET_CHANNEL_CLASS, writeMethodName, "([Ljava/nio/ByteBuffer;II)J"),
                new InterceptionMethod(SOCKET_CHANNEL_CLASS, readMethodName, "(Ljava/nio/ByteBuffer;)I"),
                new InterceptionMethod(SOCKET_CHANNEL_CLASS, readMethodName, "([Ljava/nio/ByteBuffer;II)J")
        };
    }

    public void interceptionEnter(InterceptorContext interceptorContext, Object object, Class accessClass, String methodClass, String methodName, String methodDesc, Object[] parameters) {
        // the profiler's own threads are not recorded
        if (!interceptorContext.isRecording() || Thread.currentThread().getName().startsWith("_zendeno")) return;
        ProbeInterceptorContext context = (ProbeInterceptorContext)interceptorContext;

        // Both Socket.connect and SocketChannel.connect land here, and parameter 0 is the
        // SocketAddress in both descriptors.
        if (methodName.equals(connectMethodName)) {
            SocketAddress endpoint = (SocketAddress)parameters[0];
            String endpointString = null;
            if (endpoint != null) {
                endpointString = endpoint.toString();
            }
            // An open event is created only when the context has no open descriptor for this
            // object.
            Descriptor openSynchronized = context.getOpenEventDescriptor(object, -1, false);
            if (openSynchronized == null) {
                // A Socket gets kind 0 and a SocketChannel kind 1, matching the order of
                // customOpenTypeNames.
                context.addEvent(context.createOpenEventWithDescriptors(endpointString, object, methodClass.equals(SOCKET_CLASS) ? KIND_READ : KIND_WRITE, null));
            }
        } else if (methodName.equals(writeMethodName)) {
            Descriptor openSynchronized = context.getOpenEventDescriptor(object, DIRECTION_WRITE, true);
            SocketState socketState = (SocketState)stateLocal.get();
            socketState.payload = new SocketPayloadInfo(openSynchronized);
            AnnotationHandler.fillAnnotationInfo(socketState.payload, true);
            // Channel writes start at 0 because their byte count is the int or long return value,
            // which is read at exit.
            socketState.count = 0;
        } else if (methodName.equals(socketWriteMethodName)) {
            Descriptor openSynchronized = context.getOpenEventDescriptor(object, DIRECTION_WRITE, true);
            SocketState socketState = (SocketState)stateLocal.get();
            socketState.payload = new SocketPayloadInfo(openSynchronized);
            AnnotationHandler.fillAnnotationInfo(socketState.payload, true);
            // socketWrite returns void, so its length argument is the byte count; socketWrite(buf,
            // 0, 512) records 512.
            socketState.count = (Integer)parameters[2];
        } else if (methodName.startsWith(readMethodName)) {
            Descriptor openSynchronized = context.getOpenEventDescriptor(object, DIRECTION_READ, true);
            SocketState socketState = (SocketState)stateLocal.get();
            socketState.payload = new SocketPayloadInfo(openSynchronized);
            AnnotationHandler.fillAnnotationInfo(socketState.payload, true);
            socketState.count = 0;
        }
    }

    public void interceptionExit(InterceptorContext interceptorContext, Object object, Class accessClass, String methodClass, String methodName, String methodDesc, Object result) {
        // This is the same filter as on enter, so exits on skipped threads never touch the state.
        if (!interceptorContext.isRecording() || Thread.currentThread().getName().startsWith("_zendeno")) return;
        ProbeInterceptorContext context = (ProbeInterceptorContext)interceptorContext;
        // The state is read and reset before any event is built, so the next call on this thread
        // starts empty.
        SocketState socketState = (SocketState)stateLocal.get();
        BasePayloadInfo payload = socketState.payload;
        int socketCount = socketState.count;
        socketState.payload = null;
        socketState.count = 0;
        // A payload exists only after a read, write or socketWrite enter on this thread, so only
        // these branches can emit a Read or Write event.
        if (payload != null) {
            context.addPayloadInfo(payload.calculateTime());
            if (methodName.startsWith(socketWriteMethodName)) {
                CustomEvent customEvent = (CustomEvent)context.createCustomEvent(payload, KIND_WRITE, object);
                customEvent.setThroughput(socketCount);
                context.addEvent(customEvent);
            } else if (methodName.equals(readMethodName)) {
                CustomEvent customEvent = (CustomEvent)context.createCustomEvent(payload, KIND_READ, object);
                // The result is an Integer or a Long depending on the overload. A negative count,
                // such as -1 at end of stream, is recorded as 0 bytes.
                int count = ((Number)result).intValue();
                customEvent.setThroughput(count < 0 ? 0 : count);
                context.addEvent(customEvent);
            } else if (methodName.equals(writeMethodName)) {
                CustomEvent customEvent = (CustomEvent)context.createCustomEvent(payload, KIND_WRITE, object);
                int count = ((Number)result).intValue();
                customEvent.setThroughput(count < 0 ? 0 : count);
                context.addEvent(customEvent);
            }
        } else if (methodName.equals(acceptMethodName)) {
            if (methodClass.equals(SERVER_SOCKET_CLASS)) {
                // The accepted Socket in result becomes the opened object, labelled with the
                // server's local address.
                ServerSocket serverSocket = (ServerSocket)object;
                SocketAddress localEndpoint = serverSocket.getLocalSocketAddress();
                String localEndpointString = null;
                if (localEndpoint != null) {
                    localEndpointString = localEndpoint.toString();
                }
                context.addEvent(context.createOpenEventWithDescriptors(localEndpointString, result, KIND_READ, null));
            } else {
                // A channel's accept may return null, as it does in non-blocking mode with nothing
                // pending, so only a real channel is recorded.
                if (result != null) {
                    ServerSocketChannel serverSocketChannel = (ServerSocketChannel)object;
                    ServerSocket serverSocket = serverSocketChannel.socket();
                    String localEndpoint = null;
                    if (serverSocket != null && serverSocket.getLocalSocketAddress() != null) {
                        localEndpoint = serverSocket.getLocalSocketAddress().toString();
                    }
                    context.addEvent(context.createOpenEventWithDescriptors(localEndpoint, result, KIND_WRITE, null));
                }
            }
        } else if (methodName.equals(closeMethodName) || methodName.equals(implCloseMethodName)) {
            ProbeEvent closeEvent = context.createCloseEventForState(object);
            if (closeEvent.getControlObjectId() > 0) {
                context.addEvent(closeEvent);
            }
        } else if (methodName.equals(inputStreamMethodName) || methodName.equals(outputStreamMethodName)) {
            // The returned stream becomes an alias of the socket in the context. read and
            // socketWrite are intercepted on the stream classes, so their descriptor lookups in
            // enter can reach the socket's state.
            context.aliasState(result, object);
        }
    }

    /**
     * Clears the per-thread state so a failed read or write leaves no payload for a later exit to
     * turn into an event. No event is recorded for the failure itself.
     */
    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object object, Class accessClass, String methodClass, String methodName, String methodDesc, Throwable exception) {
        if (!interceptorContext.isRecording() || Thread.currentThread().getName().startsWith("_zendeno")) return;
        SocketState socketState = (SocketState)stateLocal.get();
        socketState.payload = null;
        socketState.count = 0;
    }

    /**
     * Wraps the descriptor found on enter, and getType reports the fixed code -11.
     */
    private static class SocketPayloadInfo extends BasePayloadInfo {
        private SocketPayloadInfo(Descriptor descriptor) {
            super(descriptor);
        }

        public int getType() {
            return -11;
        }
    }
}
