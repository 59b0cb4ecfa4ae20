/*
 * Monitors socket and socket-channel traffic: it declares the probe's metadata and telemetry,
 * lists the JDK socket methods to intercept, and receives the hook calls for them. Hooks that call
 * recordOpenEvent push a timed payload onto payloadQueue. Hooks that call recordEvent pop that
 * payload and turn it into a read or write event carrying a byte count as throughput. Error hooks
 * pop and drop it, so each push must be balanced by exactly one pop. Accept, connect and close
 * hooks emit open and close events for the socket objects, and every hook does nothing when
 * shouldRecord is false.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.BaseInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.EventKind;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.support.ThreadLocalHandle;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;

public class SocketProbe extends BaseInterceptorProbe {

    /**
     * Class names use internal slash form, as the interception definitions below require.
     */
    public static final String SOCKET_CLASS = "java/net/Socket";
    public static final String SERVER_SOCKET_CLASS = "java/net/ServerSocket";
    public static final String SOCKET_INPUT_STREAM = "java/net/SocketInputStream";
    public static final String SOCKET_OUTPUT_STREAM = "java/net/SocketOutputStream";
    public static final String  SERVER_SOCKET_CHANNEL_IMPL = "sun/nio/ch/ServerSocketChannelImpl";
    public static final String SOCKET_CHANNEL_IMPL = "sun/nio/ch/SocketChannelImpl";

    /**
     * READ_INDEX and WRITE_INDEX are event type indices; they line up with customTypeNames, so 0
     * is "Read" and 1 is "Write".
     */
    public static final int READ_INDEX = 0;
    public static final int WRITE_INDEX = 1;
    /**
     * These values are passed as open event types; by position in customOpenTypeNames, 0 is
     * "Socket" and 1 is "SocketChannel".
     */
    public static final int READ_EVENT_TYPE = 0;
    public static final int WRITE_EVENT_TYPE = 1;

    /**
     * Holds payloads pushed by recordOpenEvent until recordEvent or finishPending pops them.
     */
    private ThreadLocalHandle payloadQueue = new ThreadLocalHandle();

    @Override
    public ProbeMetaData getMetaData() {
        // The create call returns the interface type, so the cast is needed to reach the
        // MetaDataImpl configuration methods below.
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Sockets")
                .payload(true)
                .events(true)
                .telemetry(true)
                .controlObjectView(true);

        metaData.openTypeName("Socket opened").closeTypeName("Socket closed");

        metaData.customTypeNames(new String[] { "Read", "Write"});
        metaData.customOpenTypeNames(new String[] { "Socket", "SocketChannel"});
        metaData.eventType(EventKind.IO);

        // Each one-element array is shared by the count telemetry, the throughput telemetry and
        // the sum group, so all three aggregate the same event type.
        final int[] writeIndex = new int[]{WRITE_INDEX};
        final int[] readIndex = new int[]{READ_INDEX};

        metaData.startTelemetryGroup("Invocation Count");
        metaData.addCountTelemetry("Write Operations", writeIndex, "wo", false);
        metaData.addCountTelemetry("Read Operations", readIndex, "ro", false);

        metaData.startTelemetryGroup("Throughput");
        metaData.addThroughputTelemetry("Write Throughput", writeIndex, "wt", false);
        metaData.addThroughputTelemetry("Read Throughput", readIndex, "rt", false);

        metaData.startTelemetryGroup("Open Sockets");
        metaData.addOpenControlObjectTelemetry("Recorded Open Sockets", "os");

        metaData.addSumGroup("read", readIndex);
        metaData.addSumGroup("write", writeIndex);

        return metaData;
    }

    /**
     * The getStream, connect, close and accept entries use different flag values from the read and
     * write entries, which use 0. The classic and NIO close methods share the tag "close". For
     * both connect methods, exit parameter index 0 selects the SocketAddress argument.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptionDefinition(SOCKET_CLASS, "getInputStream",
                        "()Ljava/io/InputStream;", 5120).setTag("getStream"),
                new InterceptionDefinition(SOCKET_CLASS, "getOutputStream",
                        "()Ljava/io/OutputStream;", 5120).setTag("getStream"),
                new InterceptionDefinition(SOCKET_CLASS, "connect",
                        "(Ljava/net/SocketAddress;I)V",
                        5376).setTag("connect_0").setExitParameterIndices(new int[]{0}),
                new InterceptionDefinition(SOCKET_CHANNEL_IMPL, "connect",
                        "(Ljava/net/SocketAddress;)Z",
                        5376).setTag("connect_1").setExitParameterIndices(new int[]{0}),
                new InterceptionDefinition(SOCKET_CLASS, "close",
                        "()V",
                        5120).setTag("close"),
                //NIO
                new InterceptionDefinition(SOCKET_CHANNEL_IMPL, "implCloseSelectableChannel",
                        "()V",
                        5120).setTag("close"),
                new InterceptionDefinition(SERVER_SOCKET_CLASS, "accept",
                        "()Ljava/net/Socket;", 5120).setTag("socketAccept"),
                //NIO
                new InterceptionDefinition(SERVER_SOCKET_CHANNEL_IMPL, "accept",
                        "()Ljava/nio/channels/SocketChannel;", 5120).setTag("channelAccept"),

                new InterceptionDefinition(SOCKET_INPUT_STREAM, "read",
                        "([BII)I", 0).setTag("readInt"),
                new InterceptionDefinition(SOCKET_OUTPUT_STREAM, "socketWrite", "([BII)V", 0)
                        .setTag("socketWrite")
                        .setEnterParameterIndices(new int[0])
                        .setExitParameterIndices(new int[] { 2 }), // length is passed to the exit hook as throughput
                //NIO
                new InterceptionDefinition(SOCKET_CHANNEL_IMPL, "write",
                        "(Ljava/nio/ByteBuffer;)I", 0).setTag("writeInt"),
                new InterceptionDefinition(SOCKET_CHANNEL_IMPL, "write",
                        "([Ljava/nio/ByteBuffer;II)J", 0).setTag("writeLong"),

                new InterceptionDefinition(SOCKET_CHANNEL_IMPL, "read",
                        "(Ljava/nio/ByteBuffer;)I", 0).setTag("readInt"),
                new InterceptionDefinition(SOCKET_CHANNEL_IMPL, "read",
                        "([Ljava/nio/ByteBuffer;II)J", 0).setTag("readLong"),
        };
    }

    /**
     * These hooks route into three helpers. Those calling recordOpenEvent push a pending payload,
     * those calling recordEvent consume it with a byte count, and those calling finishPending
     * discard it after an error.
     */
    public void onReadEnter(Class clazz, Object thisObject)
    {
        recordOpenEvent(thisObject,READ_INDEX);
    }

    public void onReadEnterWithCount(long count, Class clazz, Object thisObject) {
        // The long count is narrowed to int before it is recorded as throughput.
        recordEvent(thisObject,READ_INDEX,(int) count);
    }

    public void onReadError(Throwable throwable, Class clazz, Object thisObject) {
        finishPending();
    }

    public void onReadExit(Class clazz, Object thisObject) {
        recordOpenEvent(thisObject,READ_INDEX);
    }

    public void onReadExitWithCount(int count, Class clazz, Object thisObject) {
        recordEvent(thisObject,READ_INDEX,count);
    }

    public void onReadExitError(Throwable throwable, Class clazz, Object thisObject) {
        finishPending();
    }

    public void onWriteEnter(Class clazz, Object thisObject) {
        recordOpenEvent(thisObject,WRITE_INDEX);
    }

    public void onWriteExitWithCount(long count, Class clazz, Object thisObject) {
        recordEvent(thisObject, WRITE_INDEX,(int) count);
    }

    public void onWriteError(Throwable throwable, Class clazz, Object thisObject) {
        finishPending();
    }

    public void onWriteExit(Class clazz, Object thisObject) {
        recordOpenEvent(thisObject,WRITE_INDEX);
    }

    public void onWriteExitCounted(int count, Class clazz, Object thisObject) {
        recordEvent(thisObject,WRITE_INDEX,count);
    }

    public void onWriteExitError(Throwable throwable, Class clazz, Object thisObject) {
        finishPending();
    }

    public void onAcceptEnter(Class clazz, Object thisObject) {
        recordOpenEvent(thisObject,WRITE_INDEX);
    }

    public void onReadExitWithIndex(Class clazz, Object thisObject, int index) {
        recordEvent(thisObject,WRITE_INDEX,index);
    }

    public void onReadExitErrorWithIndex(Throwable throwable, Class clazz, Object thisObject, int index) {
        finishPending();
    }

    /**
     * The open event descriptor for thisObject is wrapped in a payload and stamped with timing and
     * id at push time. The later pop in recordEvent then computes the time from that stamp.
     */
    private void recordOpenEvent(Object thisObject, int readOrWrite) {
        if (shouldRecord()) {
            // The final true argument differs from onConnect's lookup, which passes false only to
            // test whether the socket is already known.
            Object openEventDescriptor = contextImpl.getOpenEventDescriptor(thisObject, readOrWrite,true);
            SocketOpenPayload info = new SocketOpenPayload(openEventDescriptor);
            ProbeHandler.fillTimingAndId(contextImpl, info);
            payloadQueue.push(info);
        }
    }

    private void recordEvent(Object thisObject, int readOrWrite, int count) {
        if (shouldRecord()) {
            // A null pop means no payload is pending, and then nothing is recorded.
            BasePayloadInfo info = payloadQueue.pop();
            if (info != null) {
                BaseProbeEvent event = (BaseProbeEvent) contextImpl.createCustomEvent(info, readOrWrite, thisObject);
                // Negative counts become zero throughput; for example, a read returning -1 at end
                // of stream records 0, while a read of 512 bytes records 512.
                event.setThroughput(count < 0 ? 0 : count);
                contextImpl.addEvent(event);
                // calculateTime runs at pop time, so the recorded duration spans from the push in
                // recordOpenEvent to this call.
                contextImpl.addPayloadInfo(info.calculateTime(contextImpl));
            }
        }
    }

    /**
     * Removes the pending payload without emitting an event, keeping the queue balanced when the
     * intercepted call fails.
     */
    private void finishPending() {
        if (shouldRecord()) {
            payloadQueue.pop();
        }
    }

    /**
     * A null result means no socket was accepted, and no event is added. The address is the
     * listening socket's local address, or null if it has none.
     */
    public void onServerSocketAccept(Object result, Class origin, ServerSocket serverSocket) {
        if ( (shouldRecord()) && (result != null) ){
            SocketAddress localSocketAddress = serverSocket.getLocalSocketAddress();
            String address = null;
            if (localSocketAddress != null) {
                address = localSocketAddress.toString();
            }
            contextImpl.addEvent(contextImpl.createOpenEvent(address,result,READ_EVENT_TYPE,null));
        }
    }

    /**
     * The address comes from the channel's ServerSocket; it is left null if either the socket or
     * its local address is missing.
     */
    public void onServerChannelAccept(Object result, Class origin, ServerSocketChannel channel) {
        if ((shouldRecord()) && (result != null)){
            ServerSocket serverSocket = channel.socket();
            String address = null;
            if ((serverSocket != null) && (serverSocket.getLocalSocketAddress() != null)) {
                address = serverSocket.getLocalSocketAddress().toString();
            }
            contextImpl.addEvent(contextImpl.createOpenEvent(address,result,WRITE_EVENT_TYPE,null));
        }
    }

    /**
     * Close events whose control object id is zero or less are not added.
     */
    public void onSocketClose(Class clazz, Object thisObject) {
        if (shouldRecord()) {
            ProbeEvent socketCloseEvent = contextImpl.createCloseEvent(thisObject);
            if (socketCloseEvent.getControlObjectId() > 0) {
                contextImpl.addEvent(socketCloseEvent);
            }
        }
    }

    /**
     * The specification value is passed through unchanged as the open event type.
     */
    public void onConnect(int specification, Class clazz, Object thisObject, SocketAddress address) {
        if (shouldRecord()) {
            String addressString = null;
            if (address != null) {
                addressString = address.toString();
            }
            //only record an open event if the socket has not been recorded previously
            if (contextImpl.getOpenEventDescriptor(thisObject, -1, false) == null) {
                contextImpl.addEvent(contextImpl.createOpenEvent(addressString, thisObject, specification, null));
            }
        }
    }

    /**
     * Links the child control object to its parent when recording.
     */
    public void onSocketLinked(Object parent, Class clazz, Object child) {
        if (shouldRecord()) {
            contextImpl.linkControlObjects(parent,child);
        }
    }

    /**
     * Threads named with the "_zendeno" prefix are excluded, so the agent's own socket traffic
     * is never recorded.
     */
    private boolean shouldRecord() {
        // The thread name is checked on every call, so a thread's recording status follows its
        // current name.
        return contextImpl.isRecording() && !Thread.currentThread().getName().startsWith("_zendeno");
    }

}
