/*
 * Records file access as profiler events: opening and closing of RandomAccessFile and stream
 * objects, reads and writes on them, and reads, writes and transfers on file channels. On entry to
 * an operation, the open descriptor of the target object is looked up and wrapped in a payload
 * kept in a per-thread ProbeState. On exit, that payload is timed and turned into a custom event
 * whose throughput comes either from the value saved at entry or from the return value. Channels
 * obtained through getChannel are aliased to the file they came from, and streams handed out by
 * child processes are marked as ignored so they produce no file events. Each hook does nothing
 * unless recording is on and the current thread name lacks the _zendeno prefix.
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
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileProbe extends BaseProbe {
    private static final String FILE_CHANNEL_CLASS = "sun/nio/ch/FileChannelImpl";
    private static final String FILE_OUTPUT_STREAM_CLASS = "java/io/FileOutputStream";
    private static final String FILE_INPUT_STREAM_CLASS = "java/io/FileInputStream";
    private static final String RANDOM_ACCESS_FILE_CLASS = "java/io/RandomAccessFile";
    private static final String TRANSFER_FROM_METHOD = "transferFrom";
    private static final String TRANSFER_TO_METHOD = "transferTo";
    private static final String GET_CHANNEL_METHOD = "getChannel";
    public static final String WRITE_METHOD = "write";
    public static final String READ_METHOD = "read";
    public static final String WRITE_BYTES_METHOD = "writeBytes";
    public static final String READ_BYTES_METHOD = "readBytes";
    private static final String OPEN_METHOD = "open";
    private static final String CLOSE_METHOD = "close";
    /**
     * Open kinds, passed as the open-event type; each value indexes customOpenTypeNames in
     * getMetaData, so 0 shows as RandomAccessFile, 1 as FileInputStream and 2 as FileOutputStream.
     */
    public static final int RANDOM_ACCESS_KIND = 0;
    public static final int FILE_INPUT_KIND = 1;
    public static final int FILE_OUTPUT_KIND = 2;
    /**
     * Custom event types; each value indexes customTypeNames, so 0 is Read, 1 Write, 2 Channel
     * read and 3 Channel write.
     */
    public static final int READ_EVENT_TYPE = 0;
    public static final int WRITE_EVENT_TYPE = 1;
    public static final int CHANNEL_READ_EVENT_TYPE = 2;
    public static final int CHANNEL_WRITE_EVENT_TYPE = 3;
    /**
     * Carries the payload and byte count of the one pending operation on each thread from
     * interceptionEnter to interceptionExit; each thread gets its own ProbeState on first use.
     */
    private ThreadLocal callState = new ThreadLocal() {
        protected Object initialValue() {
            return new ProbeState();
        }
    };

    public InterceptionMethod[] getInterceptionMethods() {
        // Each entry gives a class in internal slash form, a method name and its JVM descriptor,
        // so each overload of read and write on FileChannelImpl is listed separately. The process
        // stream getters get no handling on entry; interceptionExit uses their return values to
        // mark streams as ignored.
        InterceptionMethod[] interceptionMethods = new InterceptionMethod[]{new InterceptionMethod("java/io/RandomAccessFile", "getChannel", "()Ljava/nio/channels/FileChannel;"), new InterceptionMethod("sun/nio/ch/FileChannelImpl", "transferFrom", "(Ljava/nio/channels/ReadableByteChannel;JJ)J"), new InterceptionMethod("sun/nio/ch/FileChannelImpl", "transferTo", "(JJLjava/nio/channels/WritableByteChannel;)J"), new InterceptionMethod("sun/nio/ch/FileChannelImpl", "write", "(Ljava/nio/ByteBuffer;)I"), new InterceptionMethod("sun/nio/ch/FileChannelImpl", "write", "(Ljava/nio/ByteBuffer;J)I"), new InterceptionMethod("sun/nio/ch/FileChannelImpl", "write", "([Ljava/nio/ByteBuffer;II)J"), new InterceptionMethod("sun/nio/ch/FileChannelImpl", "read", "(Ljava/nio/ByteBuffer;)I"), new InterceptionMethod("sun/nio/ch/FileChannelImpl", "read", "(Ljava/nio/ByteBuffer;J)I"), new InterceptionMethod("sun/nio/ch/FileChannelImpl", "read", "([Ljava/nio/ByteBuffer;II)J"), new InterceptionMethod("java/io/RandomAccessFile", "open", "(Ljava/lang/String;I)V"), new InterceptionMethod("java/io/RandomAccessFile", "close", "()V"), new InterceptionMethod("java/lang/ProcessImpl", "getInputStream", "()Ljava/io/InputStream;"), new InterceptionMethod("java/lang/ProcessImpl", "getErrorStream", "()Ljava/io/InputStream;"), new InterceptionMethod("java/lang/ProcessImpl", "getOutputStream", "()Ljava/io/OutputStream;"), new InterceptionMethod("java/lang/UNIXProcess", "getInputStream", "()Ljava/io/InputStream;"), new InterceptionMethod("java/lang/UNIXProcess", "getErrorStream", "()Ljava/io/InputStream;"), new InterceptionMethod("java/lang/UNIXProcess", "getOutputStream", "()Ljava/io/OutputStream;")};
        return interceptionMethods;
    }

    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("Files").payload(true).events(true).telemetry(true).controlObjectView(true);
        metaData.openTypeName("File opened").closeTypeName("File closed");
        metaData.customTypeNames(new String[]{"Read", "Write", "Channel read", "Channel write"});
        metaData.customColors(new int[]{COLOR_GREEN, COLOR_BLUE, COLOR_GREEN_VARIANT, COLOR_BLUE_VARIANT});
        metaData.customOpenTypeNames(new String[]{"RandomAccessFile", "FileInputStream", "FileOutputStream"});
        metaData.eventType(EventCategory.FILE);
        // Holds the parent directory that trackFileOperation passes as the open event's extra
        // data.
        metaData.addAdditionalControlObjectData("Parent Directory", DataType.STRING, true);
        // {1, 3} are WRITE_EVENT_TYPE and CHANNEL_WRITE_EVENT_TYPE, and {0, 2} are READ_EVENT_TYPE
        // and CHANNEL_READ_EVENT_TYPE, so counts, throughput and sums combine plain and channel
        // operations.
        int[] writeTypes = new int[]{1, 3};
        int[] readTypes = new int[]{0, 2};
        metaData.startTelemetryGroup("Invocation Count");
        metaData.addCountTelemetry("Write Operations", writeTypes);
        metaData.addCountTelemetry("Read Operations", readTypes);
        metaData.startTelemetryGroup("Throughput");
        metaData.addThroughputTelemetry("Write Throughput", writeTypes);
        metaData.addThroughputTelemetry("Read Throughput", readTypes);
        metaData.startTelemetryGroup("Open Files");
        metaData.addOpenControlObjectTelemetry("Recorded Open File Objects");
        metaData.addSumGroup("read", readTypes);
        metaData.addSumGroup("write", writeTypes);
        return metaData;
    }

    public void interceptionEnter(InterceptorContext context, Object obj, Class cls, String className, String methodName, String methodDesc, Object[] args) {
        // Threads whose names start with "_zendeno" are skipped so the profiler's own file
        // access is not recorded.
        if (context.isRecording() && !Thread.currentThread().getName().startsWith("_zendeno")) {
            // getChannel needs only its return value, so it is handled entirely in
            // interceptionExit.
            if (methodName.equals("getChannel")) {
                return;
            }
            ProbeInterceptorContext probeInterceptorContext = (ProbeInterceptorContext)context;
            if (methodName.startsWith("close")) {
                // A close event whose control object id is 0 has no matching open state, and it is
                // dropped rather than added.
                ProbeEvent event = probeInterceptorContext.createCloseEventForState(obj);
                if (event.getControlObjectId() != 0) {
                    probeInterceptorContext.addEvent(event);
                }

                return;
            }

            // The kind passed on becomes the open-event type: 0 for RandomAccessFile, 2 for
            // FileOutputStream, 1 for FileInputStream.
            if (className.equals("java/io/RandomAccessFile")) {
                this.trackFileOperation(obj, 0, methodName, args, probeInterceptorContext);
            } else if (className.equals("java/io/FileOutputStream")) {
                this.trackFileOperation(obj, 2, methodName, args, probeInterceptorContext);
            } else if (className.equals("java/io/FileInputStream")) {
                this.trackFileOperation(obj, 1, methodName, args, probeInterceptorContext);
            } else if (className.equals("sun/nio/ch/FileChannelImpl")) {
                // Write and transferTo look up with event type 3, and the other channel methods
                // with 2. A null descriptor leaves no payload pending, so interceptionExit records
                // nothing for this call.
                final Descriptor openDescriptor = probeInterceptorContext.getOpenEventDescriptor(obj, channelEventType(methodName), true);
                if (openDescriptor != null) {
                    ProbeState probeState = (ProbeState)this.callState.get();
                    probeState.payload = new FilePayload(openDescriptor);
                    AnnotationHandler.fillAnnotationInfo(probeState.payload, true);
                    // Channel byte counts come from the return value on exit, so no count is
                    // stored here.
                    probeState.throughput = 0;
                }
            }

        }
    }

    private void trackFileOperation(Object obj, int type, String methodName, Object[] args, ProbeInterceptorContext context) {
        // open takes the path as its first argument; the event shows only the last path element
        // and keeps the parent directory as extra data, which is null for a bare file name.
        if (methodName.startsWith("open")) {
            File file = new File((String)args[0]);
            context.addEvent(context.createOpenEventWithDescriptors(file.getName(), obj, type, new Object[]{file.getParent()}));
        }

        // Writes are tracked for every kind except FileInputStream, and a call to write is counted
        // as one byte, because exit uses this stored value as its throughput.
        if (type != 1 && methodName.equals("write")) {
            Descriptor openDescriptor = context.getOpenEventDescriptor(obj, 1, true);
            if (openDescriptor != null) {
                ProbeState probeState = (ProbeState)this.callState.get();
                probeState.payload = new FilePayload(openDescriptor);
                AnnotationHandler.fillAnnotationInfo(probeState.payload, true);
                probeState.throughput = 1;
            }
        } else if (type != 1 && methodName.equals("writeBytes")) {
            Descriptor openDescriptor = context.getOpenEventDescriptor(obj, 1, true);
            if (openDescriptor != null) {
                ProbeState probeState = (ProbeState)this.callState.get();
                probeState.payload = new FilePayload(openDescriptor);
                AnnotationHandler.fillAnnotationInfo(probeState.payload, true);
                probeState.throughput = (Integer)args[0];
            }
        } else if (methodName.startsWith("read")) {
            Descriptor openDescriptor = context.getOpenEventDescriptor(obj, 0, true);
            if (openDescriptor != null) {
                ProbeState probeState = (ProbeState)this.callState.get();
                probeState.payload = new FilePayload(openDescriptor);
                AnnotationHandler.fillAnnotationInfo(probeState.payload, true);
                probeState.throughput = 0;
            }
        }

    }

    public void interceptionExit(InterceptorContext context, Object obj, Class cls, String className, String methodName, String methodDesc, Object retVal) {
        if (context.isRecording() && !Thread.currentThread().getName().startsWith("_zendeno")) {
            // The open event was already added on entry, and a failed open is handled in
            // interceptionExceptionExit.
            if (methodName.startsWith("open")) {
                return;
            }

            int throughput;
            ProbeInterceptorContext probeInterceptorContext = (ProbeInterceptorContext)context;
            if (methodName.equals("getChannel")) {
                // the channel shares the open state of the file it was obtained from
                if (retVal instanceof FileChannel) {
                    // Later channel calls look up the open descriptor through the channel object,
                    // so the channel must share the file's state to be found.
                    probeInterceptorContext.aliasState(retVal, obj);
                }

                return;
            }

            // streams of child processes are not recorded as file accesses
            if (methodName.equals("getOutputStream")) {
                OutputStream outputStream = (OutputStream)retVal;
                // The file stream unwrapped from the returned stream is marked ignored, so its own
                // calls add no file events.
                probeInterceptorContext.ignoreObject(ProcessProbe.unwrapFileOutput(outputStream));
                return;
            } else if (methodName.startsWith("get")) {
                InputStream inputStream = (InputStream)retVal;
                inputStream = ProcessProbe.unwrapFileInput(inputStream);
                if (inputStream instanceof FileInputStream) {
                    probeInterceptorContext.ignoreObject(inputStream);
                }

                return;
            }

            // The slot is read and cleared before use, so a later call with nothing stored, such
            // as close, never sees a payload left from this one.
            ProbeState probeState = (ProbeState)this.callState.get();
            BasePayloadInfo payloadInfo = probeState.payload;
            throughput = probeState.throughput;
            probeState.payload = null;
            probeState.throughput = 0;
            // payloadInfo is null when entry found no descriptor or did not track the method, and
            // then nothing is recorded.
            if (payloadInfo != null) {
                probeInterceptorContext.addPayloadInfo(payloadInfo.calculateTime());
                if (className.equals("sun/nio/ch/FileChannelImpl")) {
                    BaseProbeEvent customEvent = (BaseProbeEvent)probeInterceptorContext.createCustomEvent(payloadInfo, channelEventType(methodName), obj);
                    int intRetVal = ((Number)retVal).intValue();
                    // Channel methods return a byte count; a negative result, such as -1 at end of
                    // stream, is recorded as 0.
                    customEvent.setThroughput(intRetVal < 0 ? 0 : intRetVal);
                    probeInterceptorContext.addEvent(customEvent);
                } else if (methodName.startsWith("write")) {
                    BaseProbeEvent customEvent = (BaseProbeEvent)probeInterceptorContext.createCustomEvent(payloadInfo, 1, obj);
                    customEvent.setThroughput(throughput);
                    probeInterceptorContext.addEvent(customEvent);
                } else if (methodName.equals("read")) {
                    BaseProbeEvent customEvent = (BaseProbeEvent)probeInterceptorContext.createCustomEvent(payloadInfo, 0, obj);
                    // A negative result counts as 0 bytes, and any other result as 1.
                    customEvent.setThroughput(((Number)retVal).intValue() < 0 ? 0 : 1);
                    probeInterceptorContext.addEvent(customEvent);
                } else if (methodName.equals("readBytes")) {
                    BaseProbeEvent customEvent = (BaseProbeEvent)probeInterceptorContext.createCustomEvent(payloadInfo, 0, obj);
                    int intValue = ((Number)retVal).intValue();
                    // readBytes returns the number of bytes read, so a result of 512 is recorded
                    // as 512 and -1 as 0.
                    customEvent.setThroughput(intValue < 0 ? 0 : intValue);
                    probeInterceptorContext.addEvent(customEvent);
                }
            }

        }
    }

    private static int channelEventType(String methodName) {
        // Names starting with write, and transferTo, map to CHANNEL_WRITE_EVENT_TYPE (3); read and
        // transferFrom map to CHANNEL_READ_EVENT_TYPE (2).
        return !methodName.startsWith("write") && !methodName.startsWith("transferTo") ? CHANNEL_READ_EVENT_TYPE : CHANNEL_WRITE_EVENT_TYPE;
    }

    public void interceptionExceptionExit(InterceptorContext context, Object obj, Class cls, String className, String methodName, String methodDesc, Throwable ex) {
        if (context.isRecording() && !Thread.currentThread().getName().startsWith("_zendeno")) {
            // A failed call must not leave its payload for the next exit on this thread.
            ProbeState probeState = (ProbeState)this.callState.get();
            probeState.payload = null;
            probeState.throughput = 0;
            // The open event was added on entry, so a failed open is closed at once under the
            // exception's text; if toString itself throws, the name stays Exception.
            if (methodName.startsWith("open")) {
                String name = "Exception";

                try {
                    name = ex.toString();
                } catch (Throwable ignored) {
                }

                context.addEvent(context.createCloseEvent(name, obj));
            }

        }
    }

    /**
     * Payload that wraps the open descriptor of the file an operation targets; interceptionExit
     * times it with calculateTime.
     */
    private static class FilePayload extends BasePayloadInfo {
        private FilePayload(Descriptor descriptor) {
            super(descriptor);
        }

        public int getType() {
            return -10;
        }
    }
}
