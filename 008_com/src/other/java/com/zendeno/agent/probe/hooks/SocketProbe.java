/*
 * Records socket and socket channel activity as open/close control-object events and as read/write
 * payload events carrying byte counts. connect creates open events keyed by the socket or channel
 * object, and so does accept on exit. close and implCloseSelectableChannel emit close events, and
 * getInputStream and getOutputStream alias the returned stream to its socket. Read and write calls
 * pass through a per-thread ProbeState: interceptionEnter stores a payload for the target's
 * descriptor, and interceptionExit takes and clears it, then adds the payload and an event whose
 * throughput comes from the stored length or the return value. interceptionExceptionExit discards
 * the pending payload, and all three hooks ignore calls when not recording or on threads whose
 * name starts with "_zendeno".
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.ProbeInterceptorContext;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.EventCategory;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;

/**
 * Probe class that intercepts socket related methods.
 */
public class SocketProbe extends BaseProbe {

  /**
   * Internal class names in slash form, compared against className to tell plain socket calls from
   * calls on the JDK's sun.nio.ch channel implementation classes.
   */
  public static final String SOCKET_TYPE = "java/net/Socket";
  public static final String SERVER_SOCKET_TYPE = "java/net/ServerSocket";
  public static final String SOCKET_INPUT_STREAM = "java/net/SocketInputStream";
  public static final String SOCKET_OUTPUT_STREAM = "java/net/SocketOutputStream";
  public static final String SERVER_SOCKET_CHANNEL_IMPL = "sun/nio/ch/ServerSocketChannelImpl";
  public static final String SOCKET_CHANNEL_IMPL = "sun/nio/ch/SocketChannelImpl";

  private static final String GET_INPUT_STREAM = "getInputStream";
  private static final String GET_OUTPUT_STREAM = "getOutputStream";
  private static final String CONNECT = "connect";
  private static final String ACCEPT = "accept";
  private static final String CLOSE = "close";
  private static final String READ = "read";
  private static final String WRITE = "write";
  private static final String SOCKET_WRITE = "socketWrite";
  private static final String IMPL_CLOSE_SELECTABLE_CHANNEL = "implCloseSelectableChannel";

  /**
   * READ_KIND and WRITE_KIND follow the order of the custom type names "Read","Write" in
   * getMetaData, and SERVER_KIND and CHANNEL_KIND follow the open type names
   * "Socket","SocketChannel"; the two pairs share the values 0 and 1.
   */
  public static final int READ_KIND = 0;
  public static final int WRITE_KIND = 1;
  public static final int SERVER_KIND = 0;
  public static final int CHANNEL_KIND = 1;
 

  /**
   * Per-thread slot, read as ProbeState, that carries the pending payload and byte count from an
   * enter to its exit on the same thread.
   */
  private ThreadLocal state = new MClosure(this);

  /**
   * Return the meta data of the probe.
   */
  public ProbeMetaData getMetaData() {
    MetaDataImpl data = (MetaDataImpl)ProbeMetaData.create("Sockets").payload(true).events(true).telemetry(true).controlObjectView(true);

    data.openTypeName("Socket opened").closeTypeName("Socket closed");
    
    data.customTypeNames(new String[]{"Read", "Write"});
    data.customOpenTypeNames(new String[]{"Socket", "SocketChannel"});

    data.eventType(EventCategory.CONTROL_OBJECT);
    
    // The same kind arrays feed the count, throughput and sum groups, so read and write events are
    // grouped the same way in every telemetry.
    int[] writeKinds = new int[] { WRITE_KIND }; 
    int[] readKinds = new int[] { READ_KIND };

    data.startTelemetryGroup("Invocation Count"); 
    data.addCountTelemetry("Write Operations", writeKinds);
    data.addCountTelemetry("Read Operations", readKinds);
    
    data.startTelemetryGroup("Throughput");
    data.addThroughputTelemetry("Write Throughput", writeKinds);
    data.addThroughputTelemetry("Read Throughput", readKinds);
    
    data.startTelemetryGroup("Open Sockets");
    data.addOpenControlObjectTelemetry("Recorded Open Sockets");

    data.addSumGroup("read", readKinds);
    data.addSumGroup("write", writeKinds);
    
    return data;
  }


  /**
   * Return an array of methods that are intercepted.
   */
  public InterceptionMethod[] getInterceptionMethods() {
    // Descriptors select exact overloads, including both the single-buffer and the
    // array-of-buffers forms of channel read and write; the latter return long, which
    // interceptionExit reads through Number.
    return new InterceptionMethod[] {
      new InterceptionMethod(SOCKET_TYPE, GET_INPUT_STREAM, "()Ljava/io/InputStream;"),
      new InterceptionMethod(SOCKET_TYPE, GET_OUTPUT_STREAM, "()Ljava/io/OutputStream;"),
      new InterceptionMethod(SOCKET_TYPE, CONNECT, "(Ljava/net/SocketAddress;I)V"),
      new InterceptionMethod(SOCKET_TYPE, CLOSE, "()V"),
      new InterceptionMethod(SERVER_SOCKET_TYPE, ACCEPT, "()Ljava/net/Socket;"),
      new InterceptionMethod(SERVER_SOCKET_CHANNEL_IMPL, ACCEPT, "()Ljava/nio/channels/SocketChannel;"),
      new InterceptionMethod(SOCKET_CHANNEL_IMPL, CONNECT, "(Ljava/net/SocketAddress;)Z"),
      new InterceptionMethod(SOCKET_CHANNEL_IMPL, IMPL_CLOSE_SELECTABLE_CHANNEL, "()V"),
      new InterceptionMethod(SOCKET_INPUT_STREAM, READ, "([BII)I"),
      new InterceptionMethod(SOCKET_OUTPUT_STREAM, SOCKET_WRITE, "([BII)V"),
      new InterceptionMethod(SOCKET_CHANNEL_IMPL, WRITE, "(Ljava/nio/ByteBuffer;)I"),      
      new InterceptionMethod(SOCKET_CHANNEL_IMPL, WRITE, "([Ljava/nio/ByteBuffer;II)J"),
      new InterceptionMethod(SOCKET_CHANNEL_IMPL, READ, "(Ljava/nio/ByteBuffer;)I"),      
      new InterceptionMethod(SOCKET_CHANNEL_IMPL, READ, "([Ljava/nio/ByteBuffer;II)J")
    };
  }


  /**
   * {@inheritDoc}
   */
  public void interceptionEnter(InterceptorContext context, Object methodThis, Class methodThisClass, String className,
                                String methodName, String methodDesc, Object[] methodParams) {
    if (!context.isRecording()) return;
    // Threads with this name prefix are skipped here and in both exits, so no payload is ever left
    // pending for them.
    if (Thread.currentThread().getName().startsWith("_zendeno")) return;

    ProbeInterceptorContext ctx = (ProbeInterceptorContext)context;

    if (methodName.equals(CONNECT)) {
      // The open event is keyed by the connecting object, and its destination is the address text,
      // or null when the address is null.
      SocketAddress address = (SocketAddress)methodParams[0];
      String destination = null;
      if (address != null) destination = address.toString();
      // only record an open event if the socket has none yet
      if (ctx.getOpenEventDescriptor(methodThis, -1, false) == null) {
        // className decides the kind: a plain Socket gets SERVER_KIND and the channel
        // implementation gets CHANNEL_KIND.
        ctx.addEvent(ctx.createOpenEventWithDescriptors(destination, methodThis,
                     className.equals(SOCKET_TYPE) ? SERVER_KIND : CHANNEL_KIND, null));
      }
    } else if (methodName.equals(WRITE)) {
      Descriptor openEventDescriptor = ctx.getOpenEventDescriptor(methodThis, WRITE_KIND, true);
      ProbeState stateObject = (ProbeState)state.get();
      stateObject.payload = new SocketPayload(openEventDescriptor);
      AnnotationHandler.fillAnnotationInfo(stateObject.payload, true);
      // Channel writes learn their byte count only from the return value, so the count starts at 0
      // here.
      stateObject.byteCount = 0;
    } else if (methodName.equals(SOCKET_WRITE)) {
      Descriptor desc = ctx.getOpenEventDescriptor(methodThis, WRITE_KIND, true);
      ProbeState stateObject = (ProbeState)state.get();
      stateObject.payload = new SocketPayload(desc);
      AnnotationHandler.fillAnnotationInfo(stateObject.payload, true);
      // socketWrite's third argument is the length, known before the call; e.g. socketWrite(buf,
      // 0, 512) stores 512 as the later throughput.
      stateObject.byteCount = ((Integer)methodParams[2]).intValue();
    } else if (methodName.startsWith(READ)) {
      Descriptor desc = ctx.getOpenEventDescriptor(methodThis, READ_KIND, true);
      ProbeState stateObject = (ProbeState)state.get();
      stateObject.payload = new SocketPayload(desc);
      AnnotationHandler.fillAnnotationInfo(stateObject.payload, true);
      stateObject.byteCount = 0;
    }
  }


  /**
   * {@inheritDoc}
   */
  public void interceptionExit(InterceptorContext context, Object methodThis, Class methodThisClass, String className,
                               String methodName, String methodDesc, Object returnValue) {
    if (!context.isRecording()) return;
    if (Thread.currentThread().getName().startsWith("_zendeno")) return;

    ProbeInterceptorContext ctx = (ProbeInterceptorContext)context;

    // State is cleared before any event work, so a later call on this thread never sees this
    // payload even if event creation throws.
    ProbeState stateObject = (ProbeState)state.get();
    BasePayloadInfo info = stateObject.payload;
    int byteCount = stateObject.byteCount;
    stateObject.payload = null;
    stateObject.byteCount = 0;

    if (info != null) {
      ctx.addPayloadInfo(info.calculateTime());
      // socketWrite uses the length stored on enter. read and write use the returned count, with
      // negatives such as -1 at end of stream clamped to 0; e.g. a read returning 256 records 256.
      if (methodName.startsWith(SOCKET_WRITE)) {
        BaseProbeEvent probeEvent = (BaseProbeEvent)ctx.createCustomEvent(info, WRITE_KIND, methodThis);
        probeEvent.setThroughput(byteCount);
        ctx.addEvent(probeEvent);
      } else if (methodName.equals(READ)) {
        BaseProbeEvent probeEvent = (BaseProbeEvent)ctx.createCustomEvent(info, READ_KIND, methodThis);
        int readBytes = ((Number)returnValue).intValue();
        probeEvent.setThroughput(readBytes < 0 ? 0 : readBytes);
        ctx.addEvent(probeEvent);
      } else if (methodName.equals(WRITE)) {
        BaseProbeEvent probeEvent = (BaseProbeEvent)ctx.createCustomEvent(info, WRITE_KIND, methodThis);
        int writtenBytes = ((Number)returnValue).intValue();
        probeEvent.setThroughput(writtenBytes < 0 ? 0 : writtenBytes);
        ctx.addEvent(probeEvent);
      }
    } else if (methodName.equals(ACCEPT)) {
      if (className.equals(SERVER_SOCKET_TYPE)) {
        SocketAddress destination = ((ServerSocket)methodThis).getLocalSocketAddress();
        String connectionString = null;
        if (destination != null) connectionString = destination.toString();
        ctx.addEvent(ctx.createOpenEventWithDescriptors(connectionString, returnValue, SERVER_KIND, null));
      } else if (returnValue != null) {
        ServerSocket serverSocket = ((ServerSocketChannel)methodThis).socket();
        String connectionString = null;
        if (serverSocket != null && serverSocket.getLocalSocketAddress() != null) {
          connectionString = serverSocket.getLocalSocketAddress().toString();
        }
        ctx.addEvent(ctx.createOpenEventWithDescriptors(connectionString, returnValue, CHANNEL_KIND, null));
      }
    } else if (methodName.equals(CLOSE) || methodName.equals(IMPL_CLOSE_SELECTABLE_CHANNEL)) {
      ProbeEvent closeEvent = ctx.createCloseEventForState(methodThis);
      if (closeEvent.getControlObjectId() > 0) ctx.addEvent(closeEvent);
    } else if (methodName.equals(GET_INPUT_STREAM) || methodName.equals(GET_OUTPUT_STREAM)) {
      // Aliases the returned stream to the socket, so later read and socketWrite calls, where
      // methodThis is the stream, can resolve to the socket's open event.
      ctx.aliasState(returnValue, methodThis);
    }
  }


  /**
   * {@inheritDoc}
   */
  public void interceptionExceptionExit(InterceptorContext context, Object methodThis, Class methodThisClass, String className,
                                        String methodName, String methodDesc, Throwable throwable) {
    if (!context.isRecording()) return;
    if (Thread.currentThread().getName().startsWith("_zendeno")) return;

    // Dropping the pending payload records no event for the failed read or write and keeps it from
    // leaking into the next exit on this thread.
    ProbeState stateObject = (ProbeState)state.get();
    stateObject.payload = null;
    stateObject.byteCount = 0;
  }


  /**
   * Payload described by the socket's open-event descriptor, so each read or write is tied to the
   * object that opened it.
   */
  private static class SocketPayload extends BasePayloadInfo {

    private SocketPayload(Descriptor hostPortDescriptor) {
      super(hostPortDescriptor);
    }

    public int getType() {
      return -11;
    }
  }
}
