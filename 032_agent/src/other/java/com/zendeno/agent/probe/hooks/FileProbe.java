/*
 * Records file I/O as timed read and write events and tracks open files as control objects. The
 * class annotation and getInterceptionMethods declare which JDK stream, RandomAccessFile,
 * FileChannelImpl and process-stream methods are intercepted. The begin, end and cancel methods
 * share one pending payload per thread, held in FileThreadState: begin starts a timed payload, the
 * matching end turns it into an event with a byte count, and cancel drops it. Open, path and close
 * hooks create control-object events, subject to an optional path filter script from the
 * configuration, and getOpenEventCreator links a channel to the stream or RandomAccessFile it
 * belongs to.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.AgentContext;
import com.zendeno.agent.ThreadLocalRegistry;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.annotations.InterceptionAnnotation;
import com.zendeno.agent.probe.annotations.ProbeAnnotation;
import com.zendeno.agent.probe.annotations.ProbeConfigType;
import com.zendeno.agent.probe.annotations.ReturnType;
import com.zendeno.agent.probe.context.creators.OpenEventCreator;
import com.zendeno.agent.probe.events.FileOpenEvent;
import com.zendeno.agent.probe.events.MetaDataSettings;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.EventFactory;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.scripts.FileFilterScript;
import com.zendeno.agent.threads.ThreadLocalFactory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.reflect.ReflectionUtil;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Probe implementation for tracking file I/O.
 */
@ProbeAnnotation(interceptions = {
                @InterceptionAnnotation(name = "writeIo", flags = 34359803904L, returnType = ReturnType.VOID),
                @InterceptionAnnotation(name = "writeArrayIo", flags = 34359803904L, argType = ReturnType.OBJECT, returnType = ReturnType.VOID),
                @InterceptionAnnotation(name = "writeStringBytesIo", flags = 34359803904L, argType = ReturnType.OBJECT, returnType = ReturnType.VOID),
                @InterceptionAnnotation(name = "writeStringCharsIo", flags = 34359803904L, argType = ReturnType.OBJECT, returnType = ReturnType.VOID),
                @InterceptionAnnotation(name = "writeBytesIo", flags = 34359803904L, argType = ReturnType.INT, returnType = ReturnType.VOID),
                @InterceptionAnnotation(name = "readIo", flags = 34359803904L, returnType = ReturnType.INT),
                @InterceptionAnnotation(name = "readBytesIo", flags = 34359803904L, returnType = ReturnType.INT),
                @InterceptionAnnotation(name = "openFis", flags = 70656L, argType = ReturnType.OBJECT, returnType = ReturnType.VOID),
                @InterceptionAnnotation(name = "openFos", flags = 70656L, argType = ReturnType.OBJECT, returnType = ReturnType.VOID),
                @InterceptionAnnotation(name = "getChannel", flags = 70656L, returnType = ReturnType.OBJECT),
                @InterceptionAnnotation(name = "close", flags = 70656L, returnType = ReturnType.VOID)
})
public class FileProbe extends AbstractProbe
{
    // Class and method names used when building the interception definitions.
    private static final String FILE_CHANNEL_IMPL_CLASS = "sun.nio.ch.FileChannelImpl";
    private static final String RANDOM_ACCESS_FILE_CLASS = "java.io.RandomAccessFile";
    private static final String TRANSFER_FROM_METHOD = "transferFrom";
    private static final String TRANSFER_TO_METHOD = "transferTo";
    private static final String GET_CHANNEL_METHOD = "getChannel";
    public static final String WRITE_NAME = "write";
    public static final String READ_NAME = "read";
    private static final String OPEN_METHOD = "open";
    private static final String CLOSE_METHOD = "close";

    // event subtypes
    public static final int EVENT_READ = 0;
    public static final int EVENT_WRITE = 1;
    public static final int EVENT_CHANNEL_READ = 2;
    public static final int EVENT_CHANNEL_WRITE = 3;

    // Subtype ids with the same values as the EVENT_ constants; recordFileRead, recordFileWrite
    // and recordChannelRead pass the matching literals 0, 1 and 2.
    public static final int TYPE_READ = 0;
    public static final int TYPE_WRITE = 1;
    public static final int TYPE_CHANNEL_READ = 2;
    public static final int TYPE_CHANNEL_WRITE = 3;

    // Display names shared by the metadata, the telemetry groups and the open and close event
    // types.
    public static final String OPEN_FILES_GROUP = "Open Files";
    public static final String OPEN_OBJECTS_NAME = "Recorded Open File Objects";
    public static final String PARENT_DIRECTORY_NAME = "Parent Directory";
    public static final String CHANNEL_READ_NAME = "Channel read";
    public static final String CHANNEL_WRITE_NAME = "Channel write";
    public static final String FILE_OPENED_NAME = "File opened";
    public static final String FILE_CLOSED_NAME = "File closed";

    // The factory's initialValue runs on the thread that first calls get(), so each thread gets
    // its own FileThreadState, and that state's internalThread flag is taken from that thread's
    // name.
    private ThreadLocal<FileThreadState> threadState = ThreadLocalRegistry.instance().create(new ThreadLocalFactory()
    {
        public FileThreadState newValue()
        {
            return new FileThreadState(FileProbe.this);
        }

        public Object initialValue()
        {
            return newValue();
        }
    });

    // Path filter script from the last FileProbeConfig; when it is null, every path is recorded.
    private FileFilterScript fileFilter;

    /**
     * Constructor.
     */
    public FileProbe()
    {
        super(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InterceptionDefinition[] getInterceptionMethods()
    {
        // transferFrom moves data into this channel's file, so it counts as a write, and
        // transferTo counts as a read. Methods that return int use the Int hooks and methods that
        // return long use the Long hooks. The channel constructor hook is listed without a
        // descriptor, and process streams are hooked on both ProcessImpl and UNIXProcess.
        return new InterceptionDefinition[]{
            new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, GET_CHANNEL_METHOD, "()Ljava/nio/channels/FileChannel;", 70656L).hook("getChannel"),
            new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, OPEN_METHOD, "(Ljava/lang/String;I)V", 70656L).hook("openRa").args(new int[]{0}),
            new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, CLOSE_METHOD, "()V", 70656L).hook(CLOSE_METHOD),
            // read / write
            new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, TRANSFER_FROM_METHOD, "(Ljava/nio/channels/ReadableByteChannel;JJ)J", 34359803904L).hook("writeChLong"),
            new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, TRANSFER_TO_METHOD, "(JJLjava/nio/channels/WritableByteChannel;)J", 34359803904L).hook("readChLong"),
            new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, WRITE_NAME, "(Ljava/nio/ByteBuffer;)I", 34359803904L).hook("writeChInt"),
            new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, WRITE_NAME, "(Ljava/nio/ByteBuffer;J)I", 34359803904L).hook("writeChInt"),
            new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, WRITE_NAME, "([Ljava/nio/ByteBuffer;II)J", 34359803904L).hook("writeChLong"),
            new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, READ_NAME, "(Ljava/nio/ByteBuffer;)I", 34359803904L).hook("readChInt"),
            new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, READ_NAME, "(Ljava/nio/ByteBuffer;J)I", 34359803904L).hook("readChInt"),
            new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, READ_NAME, "([Ljava/nio/ByteBuffer;II)J", 34359803904L).hook("readChLong"),
            // close
            new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, "implCloseChannel", "()V", 70656L).hook(CLOSE_METHOD),
            // initialization
            new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, "<init>", null, 70912L).hook("channelOpen"),
            // external processes
            new InterceptionDefinition("java/lang/ProcessImpl", "getInputStream", "()Ljava/io/InputStream;", 5120L).hook("processGetIn"),
            new InterceptionDefinition("java/lang/ProcessImpl", "getErrorStream", "()Ljava/io/InputStream;", 5120L).hook("processGetIn"),
            new InterceptionDefinition("java/lang/ProcessImpl", "getOutputStream", "()Ljava/io/OutputStream;", 5120L).hook("processGetOut"),
            new InterceptionDefinition("java/lang/UNIXProcess", "getInputStream", "()Ljava/io/InputStream;", 5120L).hook("processGetIn"),
            new InterceptionDefinition("java/lang/UNIXProcess", "getErrorStream", "()Ljava/io/InputStream;", 5120L).hook("processGetIn"),
            new InterceptionDefinition("java/lang/UNIXProcess", "getOutputStream", "()Ljava/io/OutputStream;", 5120L).hook("processGetOut")
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProbeMetaData getMetaData()
    {
        // The probe is declared with payloads, events, telemetry and the control-object view.
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Files").payload(true).events(true).telemetry(true).
                        controlObjectView(true);
        metaData.openTypeName(FILE_OPENED_NAME).closeTypeName(FILE_CLOSED_NAME);
        metaData.customTypeNames("Read", "Write", CHANNEL_READ_NAME, CHANNEL_WRITE_NAME);
        metaData.customColors(-16727040, -16776996, -3604636, -10172161);
        // These class names are indexed by the type that the open event creator sets: 0
        // RandomAccessFile, 1 FileInputStream, 2 FileOutputStream, 3 FileChannel.
        metaData.getEventMetaData().setClassNames(new String[] { "RandomAccessFile", "FileInputStream",
                                                                 "FileOutputStream", "FileChannel" });
        metaData.getEventMetaData().setOptions(MetaDataSettings.OPTIONS);
        // Adds a column that holds the parent directory; recordPath and createOpenEvent supply it
        // as the first element of the additional data.
        metaData.addAdditionalControlObjectData(PARENT_DIRECTORY_NAME, DataType.STRING, true);
        // Plain and channel operations are summed together, so the write telemetry covers types 1
        // and 3 and the read telemetry covers types 0 and 2.
        int[] writeTypes = { EVENT_WRITE, EVENT_CHANNEL_WRITE };
        int[] readTypes = { EVENT_READ, EVENT_CHANNEL_READ };
        metaData.startTelemetryGroup("Invocation Count");
        metaData.addCountTelemetry("Write Operations", writeTypes, "wo", false);
        metaData.addCountTelemetry("Read Operations", readTypes, "ro", false);
        metaData.startTelemetryGroup("Write Throughput", false, true);
        metaData.addThroughputTelemetry("Write Throughput", writeTypes, "wt", false, true);
        metaData.startTelemetryGroup("Read Throughput", false, true);
        metaData.addThroughputTelemetry("Read Throughput", readTypes, "rt", false, true);
        metaData.startTelemetryGroup(OPEN_FILES_GROUP);
        metaData.addOpenControlObjectTelemetry(OPEN_OBJECTS_NAME, "of");

        metaData.addSumGroup("Read", readTypes);
        metaData.addSumGroup("Write", writeTypes);

        return metaData;
    }

    /**
     * Retrieve the thread state for the current thread.
     *
     * @return thread state for the current thread, or null if not recording or on an internal thread
     */
    private FileThreadState currentState()
    {
        // Every hook returns early when this returns null, so nothing is recorded while recording
        // is off or on an internal thread.
        if (contextImpl.isRecording())
        {
            // The state's internalThread flag is fixed when the thread first touches this probe,
            // so threads named with the "_zendeno" prefix stay excluded for their whole life.
            FileThreadState state = threadState.get();
            if (!state.internalThread)
            {
                return state;
            }
        }

        return null;
    }

    // Turns the payload that beginEvent stored into an event with the given size. If no payload is
    // pending, because the begin was filtered out or this thread is internal, nothing is recorded.
    private void recordEvent(Object object, int eventType, int size)
    {
        FileThreadState state = currentState();
        if (state != null)
        {
            BasePayloadInfo payloadInfo = state.payload;
            if (payloadInfo != null)
            {
                // The payload is cleared before the event is built, so a second end call for the
                // same operation cannot record it twice.
                state.payload = null;
                // The event time comes from the payload's own timing, which was filled in when the
                // operation began.
                contextImpl.setEventTime(state.context, payloadInfo.calculateTime(contextImpl));
                FileOpenEvent fileEvent = (FileOpenEvent)contextImpl.createFileEvent(state.context, payloadInfo, eventType, object);
                fileEvent.setSize(size);
                contextImpl.addEvent(fileEvent);
            }
        }
    }

    // Starts a timed payload for an operation on the given object. Only a non-null result from
    // createFilePayload replaces state.payload, so an object the context does not produce a
    // payload for leaves the pending payload as it was.
    private void beginEvent(Object object, int eventType)
    {
        FileThreadState state = currentState();
        if (state != null)
        {
            Object filePayload = contextImpl.createFilePayload(state.context, object, eventType, true);
            if (filePayload != null)
            {
                state.payload = new FilePayload(filePayload);
                ProbeHandler.fillTimingAndId(contextImpl, state.payload);
            }
        }
    }

    // Used by the cancel methods, so an operation that failed produces no event.
    private void endEvent()
    {
        FileThreadState state = currentState();
        if (state != null)
        {
            state.payload = null;
        }
    }

    public void beginWrite(Object object)
    {
        beginEvent(object, EVENT_WRITE);
    }

    public void endWrite(Object object)
    {
        // A single-value write transfers one byte.
        recordEvent(object, EVENT_WRITE, 1);
    }

    public void cancelWrite()
    {
        endEvent();
    }

    public void beginWriteArray(Object object)
    {
        beginEvent(object, EVENT_WRITE);
    }

    public void endWriteArray(Object object, int size)
    {
        // The size passed in is recorded as is.
        recordEvent(object, EVENT_WRITE, size);
    }

    public void cancelWriteArray()
    {
        endEvent();
    }

    public void beginWriteStringBytes(Object object)
    {
        beginEvent(object, EVENT_WRITE);
    }

    public void endWriteStringBytes(Object object, byte[] bytes)
    {
        // Counts the length of the byte array, or 0 when the array is null.
        recordEvent(object, EVENT_WRITE, bytes == null ? 0 : bytes.length);
    }

    public void cancelWriteStringBytes()
    {
        endEvent();
    }

    public void beginWriteStringChars(Object object)
    {
        beginEvent(object, EVENT_WRITE);
    }

    public void endWriteStringChars(Object object, String value)
    {
        // Counts one per char; for example "abc" records 3.
        recordEvent(object, EVENT_WRITE, value == null ? 0 : value.length());
    }

    public void cancelWriteStringChars()
    {
        endEvent();
    }

    public void beginWriteBytes(Object object)
    {
        beginEvent(object, EVENT_WRITE);
    }

    public void endWriteBytes(Object object, String value)
    {
        // Counts two per char; for example "abc" records 6, and null records 0.
        recordEvent(object, EVENT_WRITE, value == null ? 0 : value.length() * 2);
    }

    public void cancelWriteBytes()
    {
        endEvent();
    }

    public void beginRead(Object object)
    {
        beginEvent(object, EVENT_READ);
    }

    public void endRead(int size, Object object)
    {
        // The result is a single byte value, not a count, so any non-negative result records 1 and
        // a negative result, such as -1, records 0.
        recordEvent(object, EVENT_READ, size < 0 ? 0 : 1);
    }

    public void cancelRead()
    {
        endEvent();
    }

    public void beginReadBytes(Object object)
    {
        beginEvent(object, EVENT_READ);
    }

    public void endReadBytes(int size, Object object)
    {
        // Negative results are clamped to 0; for example -1 records 0 and 512 records 512.
        recordEvent(object, EVENT_READ, Math.max(size, 0));
    }

    public void cancelReadBytes()
    {
        endEvent();
    }

    public void beginWriteChannel(Object channel)
    {
        beginEvent(channel, EVENT_CHANNEL_WRITE);
    }

    public void endWriteChannel(int size, Object channel)
    {
        recordEvent(channel, EVENT_CHANNEL_WRITE, Math.max(size, 0));
    }

    public void cancelWriteChannel()
    {
        endEvent();
    }

    public void beginWriteChannelLong(Object channel)
    {
        beginEvent(channel, EVENT_CHANNEL_WRITE);
    }

    public void endWriteChannelLong(long size, Object channel)
    {
        // The long result is clamped at 0 and then narrowed to int for setSize.
        recordEvent(channel, EVENT_CHANNEL_WRITE, (int)(size < 0 ? 0 : size));
    }

    public void cancelWriteChannelLong()
    {
        endEvent();
    }

    public void beginReadChannel(Object channel)
    {
        beginEvent(channel, EVENT_CHANNEL_READ);
    }

    public void endReadChannel(int size, Object channel)
    {
        recordEvent(channel, EVENT_CHANNEL_READ, Math.max(size, 0));
    }

    public void cancelReadChannel()
    {
        endEvent();
    }

    public void beginReadChannelLong(Object channel)
    {
        beginEvent(channel, EVENT_CHANNEL_READ);
    }

    public void endReadChannelLong(long size, Object channel)
    {
        recordEvent(channel, EVENT_CHANNEL_READ, (int)(size < 0 ? 0 : size));
    }

    public void cancelReadChannelLong()
    {
        endEvent();
    }

    // Records a path event only while recording on a non-internal thread.
    private void recordPath(Object object, String path, int subType)
    {
        FileThreadState state = currentState();
        if (state != null)
        {
            recordPath(object, path, subType, state);
        }
    }

    // If the filter accepts the path, the event shows the file name and carries the parent
    // directory as additional data; for example "/tmp/a.log" shows "a.log" with "/tmp". If the
    // filter rejects it, the context is told to forget the object.
    private void recordPath(Object object, String path, int subType, FileThreadState state)
    {
        if (isPathRecorded(path))
        {
            File file = new File(path);
            ProbeEvent pathEvent = contextImpl.createPathEvent(state.context, file.getName(), object, subType, new Object[]{file.getParent()});
            contextImpl.addEvent(pathEvent);
        } else
        {
            contextImpl.forget(object);
        }
    }

    // Errors thrown by the filter script are swallowed and printed only when user-script debugging
    // is on, and the path then counts as recorded, the same as when no filter is set.
    private boolean isPathRecorded(String path)
    {
        try
        {
            if (fileFilter == null)
            {
                return true;
            } else
            {
                return fileFilter.isRecorded(AgentContext.current(), path);
            }
        } catch (Throwable e)
        {
            if (isDebugUserScripts())
            {
                e.printStackTrace();
            }
        }

        return true;
    }

    public void recordFileWrite(Object object, String path)
    {
        recordPath(object, path, 1);
    }

    public void recordChannelRead(Object object, String path)
    {
        recordPath(object, path, 2);
    }

    public void recordFileRead(Object object, String path)
    {
        recordPath(object, path, 0);
    }

    // A channel whose parent field is non-null is skipped here, because its open event is reported
    // for the parent object through the open event creator. A channel without a parent gets its
    // own path event with subtype 3, using its path field or the placeholder text.
    public void recordChannelPath(Object fileChannelImpl)
    {
        FileThreadState state = currentState();
        if (state != null)
        {
            Object parent = ReflectionUtil.getFieldValue(fileChannelImpl, fileChannelImpl.getClass(), null, "parent", null);
            if (parent == null)
            {
                String path = "<no creation info available>";
                Object pathObject = ReflectionUtil.getFieldValue(fileChannelImpl, fileChannelImpl.getClass(), null, "path", path);
                if (pathObject instanceof String)
                {
                    path = (String) pathObject;
                }
                recordPath(fileChannelImpl, path, 3, state);
            }
        }
    }

    // The event is added only when the object has a non-zero control object id, so a close on an
    // object that was never registered adds nothing.
    public void recordClose(Object object)
    {
        FileThreadState state = currentState();
        if (state != null)
        {
            ProbeEvent probeEvent = contextImpl.createCloseEvent(state.context, object);
            if (probeEvent.getControlObjectId() != 0)
            {
                contextImpl.addEvent(probeEvent);
            }
        }
    }

    // Unwraps the stream first, and registers it only if the unwrapped result is a
    // FileInputStream.
    public void registerInputStream(InputStream in)
    {
        if (currentState() != null)
        {
            in = StreamUnwrapper.unwrap(in);
            if (in instanceof FileInputStream)
            {
                contextImpl.registerStream(in);
            }
        }
    }

    // Unlike the input side, the unwrapped output stream is registered without a type check.
    public void registerOutputStream(OutputStream out)
    {
        if (currentState() != null)
        {
            contextImpl.registerStream(StreamUnwrapper.unwrap(out));
        }
    }

    public void registerChannel(FileChannel fileChannel, Object object)
    {
        if (currentState() != null)
        {
            contextImpl.registerChannel(fileChannel, object, true, false);
        }
    }

    @Override
    public OpenEventCreator getOpenEventCreator()
    {
        // The creator keeps state between calls: createOpenEvent stores the parent, the channel
        // and whether the path passed the filter, and finish then reads them and resets the parent
        // and channel. finish must therefore follow the matching createOpenEvent.
        return new OpenEventCreator()
        {
            private Object parent;
            private Object channel;
            private boolean recorded;

            @Override
            public ProbeEvent createOpenEvent(Object object, EventFactory eventFactory)
            {
                String path = "<no creation info available>";
                try
                {
                    if (object != null)
                    {
                        // For a FileChannelImpl that has a parent, the open event is reported for
                        // the parent object instead, and the channel is remembered so finish can
                        // link the two.
                        if (object.getClass().getName().equals(FILE_CHANNEL_IMPL_CLASS))
                        {
                            Object parentObject = ReflectionUtil.getFieldValue(object, object.getClass(), null, "parent", null);
                            if (parentObject != null)
                            {
                                parent = parentObject;
                                channel = object;
                                object = parent;
                            }
                        } else
                        {
                            // For any other object, a channel field that holds a FileChannel is
                            // remembered so it can be linked in finish.
                            Object channelObject = ReflectionUtil.getFieldValue(object, object.getClass(), null, "channel", null);
                            if (channelObject instanceof FileChannel)
                            {
                                parent = channelObject;
                                channel = object;
                            }
                        }
                        // The type set here indexes the class names that getMetaData registers.
                        if (object instanceof FileInputStream)
                        {
                            eventFactory.setType(1);
                        } else if (object instanceof FileOutputStream)
                        {
                            eventFactory.setType(2);
                        } else if (object instanceof RandomAccessFile)
                        {
                            eventFactory.setType(0);
                        } else if (object.getClass().getName().equals(FILE_CHANNEL_IMPL_CLASS))
                        {
                            eventFactory.setType(3);
                        }
                        // Reflection failures, caught below, leave the path as the placeholder
                        // text, and the event is still created if the filter accepts it.
                        Object pathObject = ReflectionUtil.getFieldValue(object, object.getClass(), null, "path", path);
                        if (pathObject instanceof String)
                        {
                            path = (String) pathObject;
                        }
                    }
                }
                catch (Throwable e)
                {
                    // ignore
                }

                if (isPathRecorded(path))
                {
                    recorded = true;
                    // This check is by reference against the literal placeholder assigned above,
                    // so the path is split into file name and parent directory only after it was
                    // replaced by a path field value.
                    if (path != "<no creation info available>")
                    {
                        try
                        {
                            File file = new File(path);
                            eventFactory.setAdditionalData(new Object[] { file.getParent() });
                            path = file.getName();
                        } catch (Throwable e)
                        {
                            // ignore
                        }
                    }
                    return contextImpl.createOpenEvent(path, eventFactory);
                } else
                {
                    // A rejected path creates no open event, and finish then tells the context to
                    // forget the parent.
                    recorded = false;
                    return null;
                }
            }

            @Override
            public void finish()
            {
                // The channel link is registered only when createOpenEvent found both a parent and
                // a channel.
                if (parent != null && channel != null)
                {
                    if (recorded)
                    {
                        contextImpl.registerChannel(parent, channel, false, false);
                    } else
                    {
                        contextImpl.forget(parent);
                    }
                }
                // The fields are reset so the next object does not reuse this object's link.
                parent = null;
                channel = null;
            }
        };
    }

    @Override
    public void setConfiguration(ProbeConfiguration configuration, ProbeConfigType configType, boolean activated)
    {
        // The filter is replaced only by a FileProbeConfig; any other configuration type keeps the
        // previous filter.
        super.setConfiguration(configuration, configType, activated);
        if (configuration instanceof FileProbeConfig)
        {
            FileProbeConfig fileProbeConfig = (FileProbeConfig) configuration;
            fileFilter = fileProbeConfig.getFilter();
        }
    }

    /**
     * BasePayloadInfo for file events.
     */
    private static class FilePayload extends BasePayloadInfo
    {
        /**
         * Wraps the object returned by createFilePayload as the payload's context.
         */
        private FilePayload(Object context)
        {
            super(context);
        }

        @Override
        public int getType()
        {
            return -10;
        }
    }

    /**
     * Per-thread state for the file probe.
     */
    private static class FileThreadState extends AbstractProbe.AbstractProbeState
    {
        /**
         * The pending payload of this thread's current operation: it is set by beginEvent and
         * cleared by recordEvent or endEvent. A nested begin on the same thread replaces it.
         */
        BasePayloadInfo payload;
        boolean internalThread = Thread.currentThread().getName().startsWith("_zendeno");

        private FileThreadState(AbstractProbe abstractProbe)
        {
            super(abstractProbe);
        }
    }
}
