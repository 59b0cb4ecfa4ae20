/*
 * Monitors file I/O by declaring interception points on RandomAccessFile, FileChannelImpl and
 * process classes, describing its event types and telemetry, and turning hook calls into events.
 * Timed operations take two steps on the calling thread. First, an enter or exit hook calls
 * recordOpenEvent, which parks a FileOpenPayloadInfo in the thread's PayloadHolder. Then the
 * matching bytes hook calls recordPayloadEvent, which takes that payload and emits an event with
 * the byte count as throughput, while error hooks drop the parked payload. Other hooks add named
 * open events or close events, or register streams and channels, and each hook does nothing unless
 * isRecordingActive holds.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.BaseInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.EventKind;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.support.HookMethod;
import com.zendeno.agent.probe.support.HookMethods;
import com.zendeno.agent.probe.support.PayloadHolder;
import com.zendeno.agent.probe.support.ValueType;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Probe to monitor file I/O.
 */

@HookMethods( methods = {
		@HookMethod( name = "writeIo", returnType = ValueType.VOID ),
		@HookMethod( name = "writeBytesIo", returnType = ValueType.VOID, parameterType = ValueType.INT),
		@HookMethod( name = "readIo", returnType = ValueType.INT ),
		@HookMethod( name = "readBytesIo", returnType = ValueType.INT ),
		@HookMethod( name = "openFis", returnType = ValueType.VOID, parameterType = ValueType.OBJECT, flags = 5120 ),
		@HookMethod( name = "openFos", returnType = ValueType.VOID, parameterType = ValueType.OBJECT, flags = 5120 ),
		@HookMethod( name = "getChannel", returnType = ValueType.OBJECT, flags = 5120 ),
		@HookMethod( name = "close", returnType = ValueType.VOID, flags = 5120 ) } )

public class FileIoProbe extends BaseInterceptorProbe
{
	// Class names use the slash-separated internal form, like every class name in
	// getInterceptionMethods.
	private static final String FILE_CHANNEL_IMPL = "sun/nio/ch/FileChannelImpl";
	private static final String RANDOM_ACCESS_FILE = "java/io/RandomAccessFile";
	
	private static final String TRANSFER_FROM = "transferFrom";
	private static final String TRANSFER_TO = "transferTo";

	private static final String GET_CHANNEL = "getChannel";
	
	public static final String WRITE = "write";
    public static final String READ = "read";
    public static final String WRITE_BYTES = "writeBytes";
    public static final String READ_BYTES = "readBytes";

    private final static String OPEN = "open";
    private final static String CLOSE = "close";

    public final static int READ_MODE = 0;
    public final static int WRITE_MODE = 1;
    public final static int CHANNEL_MODE = 2;
    
    // These custom event type indices follow the order of the names passed to customTypeNames in
    // getMetaData, so index 0 is "Read", 1 is "Write", 2 is "Channel read" and 3 is "Channel
    // write".
    public final static int READ_TYPE = 0;
    public final static int WRITE_TYPE = 1;
    public final static int CHANNEL_READ_TYPE = 2;
    public final static int CHANNEL_WRITE_TYPE = 3;

    // Each thread gets its own PayloadHolder, which carries a parked payload from an enter or exit
    // hook to the bytes hook that follows on the same thread, so I/O on other threads cannot take
    // it.
    private ThreadLocal payloadHolder = new PayloadThreadLocal(this);
    
	/**
	 * Returns the interception definitions of the file I/O probe.
	 * @return An array of all the interception definitions
	 */
	public InterceptionMethod[] getInterceptionMethods()
	{
		InterceptionMethod[] methods = 
		{
				// random access files
				new InterceptionDefinition( RANDOM_ACCESS_FILE, GET_CHANNEL, "()Ljava/nio/channels/FileChannel;", 5120 ).setTag( "getChannel" ),
				new InterceptionDefinition( RANDOM_ACCESS_FILE, OPEN, "(Ljava/lang/String;I)V", 5120 ).setTag( "openRa" ).setExitParameterIndices( new int[]{ 0 } ),
				new InterceptionDefinition( RANDOM_ACCESS_FILE, CLOSE, "()V", 5120 ).setTag( "close" ),
				
				// channel calls
				new InterceptionDefinition(FILE_CHANNEL_IMPL, TRANSFER_FROM, "(Ljava/nio/channels/ReadableByteChannel;JJ)J", 0).setTag("writeChLong"),
				new InterceptionDefinition(FILE_CHANNEL_IMPL, TRANSFER_TO, "(JJLjava/nio/channels/WritableByteChannel;)J", 0).setTag("readChLong"),
				new InterceptionDefinition(FILE_CHANNEL_IMPL, WRITE, "(Ljava/nio/ByteBuffer;)I", 0).setTag("writeChInt"),
				new InterceptionDefinition(FILE_CHANNEL_IMPL, WRITE, "(Ljava/nio/ByteBuffer;J)I", 0).setTag("writeChInt"),
				new InterceptionDefinition(FILE_CHANNEL_IMPL, WRITE, "([Ljava/nio/ByteBuffer;II)J", 0).setTag("writeChLong"),
				new InterceptionDefinition(FILE_CHANNEL_IMPL, READ, "(Ljava/nio/ByteBuffer;)I", 0).setTag("readChInt"),
				new InterceptionDefinition(FILE_CHANNEL_IMPL, READ, "(Ljava/nio/ByteBuffer;J)I", 0).setTag("readChInt"),
				new InterceptionDefinition(FILE_CHANNEL_IMPL, READ, "([Ljava/nio/ByteBuffer;II)J", 0).setTag("readChLong"),
				
				// process streams
				new InterceptionDefinition( "java/lang/ProcessImpl"    , "getInputStream" , "()Ljava/io/InputStream;" , 5120 ).setTag( "processGetIn" ),
				new InterceptionDefinition( "java/lang/ProcessImpl"    , "getErrorStream" , "()Ljava/io/InputStream;" , 5120 ).setTag( "processGetIn" ),
				new InterceptionDefinition( "java/lang/ProcessImpl"    , "getOutputStream", "()Ljava/io/OutputStream;", 5120 ).setTag( "processGetOut" ),
				new InterceptionDefinition( "java/lang/UNIXProcess"    , "getInputStream" , "()Ljava/io/InputStream;" , 5120 ).setTag( "processGetIn" ),
				new InterceptionDefinition( "java/lang/UNIXProcess"    , "getErrorStream" , "()Ljava/io/InputStream;" , 5120 ).setTag( "processGetIn" ),
				new InterceptionDefinition( "java/lang/UNIXProcess"    , "getOutputStream", "()Ljava/io/OutputStream;", 5120 ).setTag( "processGetOut" )
		};

		return methods;
	}

    /**
     * Returns the ProbeMetaData object with the meta data about the probe. 
     * (see ProbeMetaData in the com.zendeno.api.agent.probe package for
     * a detailed description)
     * @return A ProbeMetaData object with the probe's definition  
     */
    @Override
    public ProbeMetaData getMetaData()
    {
		MetaDataImpl metaData = 
			(MetaDataImpl) ProbeMetaData.create("Files").payload(true).events(true).telemetry(true).controlObjectView(true);
        metaData.openTypeName("File opened").closeTypeName("File closed");
        metaData.customTypeNames(new String[]{ "Read", "Write", "Channel read", "Channel write"} );
        metaData.customColors(new int[]{ COLOR_GREEN, COLOR_BLUE, COLOR_GREEN_VARIANT, COLOR_BLUE_VARIANT } );
        metaData.customOpenTypeNames(new String[]{ "RandomAccessFile", "FileInputStream", "FileOutputStream" });
        metaData.eventType(EventKind.FILE_IO);
        // Each open file carries one extra string column, which recordFileEvent fills with the
        // file's parent directory through the Object array it passes to createNamedOpenEvent.
        metaData.addAdditionalControlObjectData("Parent Directory", DataType.STRING, true);

	    // Write telemetry covers stream and channel writes (types 1 and 3) and read telemetry
	    // covers types 0 and 2. The same two arrays feed the count, throughput and sum-group
	    // definitions, so renumbering a type index means changing it here as well.
	    int[] indices = {WRITE_TYPE, CHANNEL_WRITE_TYPE};
	    int[] indices2 = {READ_TYPE, CHANNEL_READ_TYPE};
	    
	    metaData.startTelemetryGroup("Invocation Count");
	    metaData.addCountTelemetry("Write Operations", indices, "wo", false);
	    metaData.addCountTelemetry("Read Operations", indices2, "ro", false);
	    metaData.startTelemetryGroup("Throughput");
	    metaData.addThroughputTelemetry("Write Throughput", indices, "wt", false);
	    metaData.addThroughputTelemetry("Read Throughput", indices2, "rt", false);
	    metaData.startTelemetryGroup("Open Files");
	    metaData.addOpenControlObjectTelemetry("Recorded Open File Objects", "of");
	    metaData.addSumGroup("read", indices2);
	    metaData.addSumGroup("write", indices);
        return metaData;
    }

    /* --------------------------- hooks starting here ------------------------------ */
    
    private boolean isRecordingActive()
    {
        // Threads named with the "_zendeno" prefix are skipped, so the profiler's own file I/O
        // is never recorded.
        return contextImpl.isRecording() && !Thread.currentThread().getName().startsWith("_zendeno");
    }

    // This is the second step. It takes whatever recordOpenEvent parked on this thread and, if
    // something was there, adds its timing and a custom event of the given type whose throughput
    // is length. clearPayload uses the same take call to discard a payload.
    private void recordPayloadEvent(Object controlObject, int type, int length)
    {
        if (isRecordingActive())
        {
            PayloadHolder holder = (PayloadHolder) payloadHolder.get();
            BasePayloadInfo payloadInfo_ = holder.take();
            // Null means nothing was parked on this thread. This happens when recording was
            // inactive at the enter hook or recordOpenEvent found no descriptor, and the bytes are
            // then not recorded.
            if (payloadInfo_ != null) {
                // The payload info is added with its computed time first, and then a separate
                // custom event built from it is added.
                contextImpl.addPayloadInfo(payloadInfo_.calculateTime(contextImpl));
                BaseProbeEvent ev = (BaseProbeEvent) contextImpl.createCustomEvent(payloadInfo_, type, controlObject);
                ev.setThroughput(length);
                contextImpl.addEvent(ev);
            }
        }
    }

    // This is the first step. It fetches the open-event descriptor for the control object and
    // type, with the flag set to true, and parks a FileOpenPayloadInfo for it in this thread's
    // holder.
    private void recordOpenEvent(Object controlObject, int type)
    {
        if (isRecordingActive())
        {
            Object descriptor = contextImpl.getOpenEventDescriptor(controlObject, type, true);
            // Without a descriptor nothing is parked, so the following bytes hook records nothing.
            // A payload that is already parked and was never taken gets overwritten here.
            if (descriptor != null) {
                PayloadHolder holder = (PayloadHolder) payloadHolder.get();
                holder.payload = new FileOpenPayloadInfo(descriptor);
                // Timing and id are stamped now, at hook time, before recordPayloadEvent later
                // runs calculateTime on the payload.
                ProbeHandler.fillTimingAndId(contextImpl, holder.payload);
            }
        }
    }

    // Discards any payload parked on this thread, so a failed operation leaves nothing for a later
    // bytes hook to pick up.
    private void clearPayload()
    {
        if (isRecordingActive()) ((PayloadHolder) payloadHolder.get()).take();
    }

    public void onOpenFile(Class clazz, Object controlObject)
    {
        recordOpenEvent(controlObject, WRITE_TYPE);
    }

    public void onReadEnter(Class clazz, Object controlObject)
    {
        recordPayloadEvent(controlObject, WRITE_TYPE, 1);
    }

    // Error hooks only drop the parked payload, so a failed operation produces no event.
    public void onReadError(Throwable throwable, Class clazz, Object controlObject)
    {
        clearPayload();
    }

    public void onCloseFile(Class clazz, Object controlObject)
    {
        recordOpenEvent(controlObject, WRITE_TYPE);
    }

    public void onReadBytes(Class clazz, Object controlObject, int bytes)
    {
        recordPayloadEvent(controlObject, WRITE_TYPE, bytes);
    }

    public void onReadBytesError(Throwable throwable, Class clazz, Object controlObject, int bytes)
    {
        clearPayload();
    }

    public void onWriteEnter(Class clazz, Object controlObject)
    {
        recordOpenEvent(controlObject, READ_TYPE);
    }

    public void onWriteBytes(int bytes, Class clazz, Object controlObject)
    {
        // A negative return gives throughput 0 and any other value gives 1, so 42 records 1 here.
        recordPayloadEvent(controlObject, READ_TYPE, bytes < 0 ? 0 : 1);
    }

    public void onWriteError(Throwable throwable, Class clazz, Object controlObject)
    {
        clearPayload();
    }

    public void onWriteExit(Class clazz, Object controlObject)
    {
        recordOpenEvent(controlObject, READ_TYPE);
    }

    public void onWriteBytesExit(int bytes, Class clazz, Object controlObject)
    {
        // Negative counts are clamped to 0, so -1 records throughput 0 while 512 records 512.
        recordPayloadEvent(controlObject, READ_TYPE, bytes < 0 ? 0 : bytes);
    }

    public void onWriteExitError(Throwable throwable, Class clazz, Object controlObject)
    {
        clearPayload();
    }

    public void onChannelWriteEnter(Class clazz, Object controlObject)
    {
        recordOpenEvent(controlObject, CHANNEL_WRITE_TYPE);
    }

    public void onChannelWriteBytes(int bytes, Class clazz, Object controlObject)
    {
        recordPayloadEvent(controlObject, CHANNEL_WRITE_TYPE, bytes < 0 ? 0 : bytes);
    }

    public void onChannelWriteError(Throwable throwable, Class clazz, Object controlObject)
    {
        clearPayload();
    }

    public void onChannelWriteExit(Class clazz, Object controlObject)
    {
        recordOpenEvent(controlObject, CHANNEL_WRITE_TYPE);
    }

    public void onChannelWriteLong(long bytes, Class clazz, Object controlObject)
    {
        // Long byte counts are clamped at 0 and then narrowed by the cast to the int that
        // recordPayloadEvent takes.
        recordPayloadEvent(controlObject, CHANNEL_WRITE_TYPE, (int) (bytes < 0 ? 0 : bytes));
    }

    public void onChannelWriteExitError(Throwable throwable, Class clazz, Object controlObject)
    {
        clearPayload();
    }

    public void onChannelReadEnter(Class clazz, Object controlObject)
    {
        recordOpenEvent(controlObject, CHANNEL_READ_TYPE);
    }

    public void onChannelReadBytes(int bytes, Class clazz, Object controlObject)
    {
        recordPayloadEvent(controlObject, CHANNEL_READ_TYPE, bytes < 0 ? 0 : bytes);
    }

    public void onChannelReadError(Throwable throwable, Class clazz, Object controlObject)
    {
        clearPayload();
    }

    public void onChannelReadExit(Class clazz, Object controlObject)
    {
        recordOpenEvent(controlObject, CHANNEL_READ_TYPE);
    }

    public void onChannelReadLong(long bytes, Class clazz, Object controlObject)
    {
        recordPayloadEvent(controlObject, CHANNEL_READ_TYPE, (int) (bytes < 0 ? 0 : bytes));
    }

    public void onChannelReadExitError(Throwable throwable, Class clazz, Object controlObject)
    {
        clearPayload();
    }

    /**
     * Registers a file as an open event of the given type.
     * @param controlObject The control object of the file.
     * @param path The path of the file.
     * @param type The open type of the file.
     */
    private void recordFileEvent(Object controlObject, String path, int type)
	{
    	if (isRecordingActive())
    	{
    		// new File only splits the string and does not touch the file system. For example,
    		// "/tmp/a.txt" gives name "a.txt" and parent "/tmp", while a bare "a.txt" has a null
    		// parent, and that null is what gets stored as the parent directory.
    		File file = new File(path);
    		// Unlike the timed hooks, this adds the open event directly and uses no thread
    		// payload.
    		contextImpl.addEvent(contextImpl.createNamedOpenEvent(file.getName(), controlObject, type, new Object[] {file.getParent()}));
    	}
	}
    
	/**
     * Registers a file opened with the given path.
	 * @param clazz The class of the created object
     * @param controlObject Created control object.
	 * @param path The path of the file.
	 */
    public void onFileOpenNamed(Class clazz, Object controlObject, String path)
    {
        recordFileEvent(controlObject, path, WRITE_TYPE);
    }

    /**
     * Registers a file opened with the given path.
     * @param clazz
     * @param controlObject
     * @param path The path of the file.
     */
    public void onFileCreateNamed(Class clazz, Object controlObject, String path)
    {
        recordFileEvent(controlObject, path, 2);
    }

    /**
     * Registers a file opened with the given path.
     * @param clazz
     * @param controlObject
     * @param path The path of the file.
     */
    public void onFileDeleteNamed(Class clazz, Object controlObject, String path)
    {
        recordFileEvent(controlObject, path, 0);
    }

    /**
     * Records an event for the given control object if the probe knows it.
     * @param clazz The class of the object
     * @param controlObject The control object.
     */
    public void onDescriptorEvent(Class clazz, Object controlObject)
    {
        if (isRecordingActive())
    	{
	    	// A control object id of 0 is treated as an object the context does not know, so no
	    	// close event is added for it.
	    	ProbeEvent e = contextImpl.createCloseEvent(controlObject);
	    	if (e.getControlObjectId() != 0) {
	    		contextImpl.addEvent(e);
	    	}
    	}
    }

    /**
     * Registers the given stream in the probe if it is a FileInputStream.
     * @param in The returned stream
     * @param clazz The class of the object
     * @param controlObject The control object.
     */
    public void onInputStreamOpen(InputStream in, Class clazz, Object controlObject)
    {
    	if (isRecordingActive())
    	{
    		in = ProcessProbe.unwrapInputStream(in);
    		if (in instanceof FileInputStream)
    			contextImpl.registerControlObject(in);
    	}
    }
    
    /**
     * Registers the given stream in the probe.
     * @param out The returned stream
     * @param clazz The class of the object
     * @param controlObject The control object.
     */
    public void onOutputStreamOpen(OutputStream out, Class clazz, Object controlObject)
    {
    	if (isRecordingActive())
    		contextImpl.registerControlObject(ProcessProbe.unwrapFileOutputStream(out));
    }

    public void onChannelOpen(FileChannel channel, Class clazz, Object controlObject)
    {
    	if (isRecordingActive())
        	contextImpl.registerChannel(channel, controlObject);
    }
    
}
