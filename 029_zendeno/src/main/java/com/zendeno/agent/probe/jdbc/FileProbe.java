/*
 * Instruments file and channel I/O. getInterceptionMethods routes RandomAccessFile, the JDK
 * channel implementation and process stream getters to named handlers, and getMetaData declares
 * the event types, telemetry and sum groups those handlers feed. Each begin* handler opens a
 * per-thread payload through startPayload, the matching complete* passes it to finishPayload with
 * a byte count, and abort* drops it. Because the payload lives in a thread-local FileProbeState,
 * begin and complete must run on the same thread and cannot nest. Path handlers and the open-event
 * creator ask the filter script installed by setConfiguration whether a file is recorded.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.DefaultScriptContext;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.EventType;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.DualPayloadInfo;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.MetricUnit;
import com.zendeno.agent.probe.structures.ProbeDataType;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.support.ArgumentKind;
import com.zendeno.agent.probe.support.ClassDefinition;
import com.zendeno.agent.probe.support.FieldDefinition;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.scripts.FileFilterScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Each entry's name matches a trio of handlers below, e.g. writeBytesIo with beginWriteBytesIo,
 * completeWriteBytesIo(Object, int) and abortWriteBytesIo; the INT parameterType there lines up
 * with the int count that complete method receives.
 */
@ClassDefinition(methods = {
        @FieldDefinition(name = "writeIo", flags = 34359803904L, returnType = ArgumentKind.VOID),
        @FieldDefinition(name = "writeArrayIo", flags = 34359803904L, parameterType = ArgumentKind.OBJECT, returnType = ArgumentKind.VOID),
        @FieldDefinition(name = "writeStringBytesIo", flags = 34359803904L, parameterType = ArgumentKind.OBJECT, returnType = ArgumentKind.VOID),
        @FieldDefinition(name = "writeStringCharsIo", flags = 34359803904L, parameterType = ArgumentKind.OBJECT, returnType = ArgumentKind.VOID),
        @FieldDefinition(name = "writeBytesIo", flags = 34359803904L, parameterType = ArgumentKind.INT, returnType = ArgumentKind.VOID),
        @FieldDefinition(name = "readIo", flags = 34359803904L, returnType = ArgumentKind.INT),
        @FieldDefinition(name = "readBytesIo", flags = 34359803904L, returnType = ArgumentKind.INT),
        @FieldDefinition(name = "openFis", flags = 70656L, parameterType = ArgumentKind.OBJECT, returnType = ArgumentKind.VOID),
        @FieldDefinition(name = "openFos", flags = 70656L, parameterType = ArgumentKind.OBJECT, returnType = ArgumentKind.VOID),
        @FieldDefinition(name = "getChannel", flags = 70656L, returnType = ArgumentKind.OBJECT),
        @FieldDefinition(name = "close", flags = 70656L, returnType = ArgumentKind.VOID) })
public class FileProbe extends AbstractProbe {
    // An internal JDK channel class, matched by its name string both in the interception table and
    // in createCreationInfo.
    private static final String SUN_CHANNEL_CLASS      = "sun.nio.ch.FileChannelImpl";
    private static final String RANDOM_ACCESS_FILE_CLASS = "java.io.RandomAccessFile";

    private static final String TRANSFER_FROM          = "transferFrom";
    private static final String TRANSFER_TO            = "transferTo";
    private static final String GET_CHANNEL            = "getChannel";

    public static final String WRITE = "write";
    public static final String READ = "read";
    private static final String OPEN = "open";
    private static final String CLOSE = "close";

    // Kind codes passed to startPayload and finishPayload and listed in the telemetry arrays.
    // finishPayload and writeSum treat 1 and 3 as write traffic, and readSum treats 0 and 2 as
    // read traffic.
    public static final int WRITE_KIND_OPEN = 0;
    public static final int WRITE_KIND_READ = 1;
    public static final int WRITE_KIND_WRITE = 2;
    public static final int WRITE_KIND_CLOSE = 3;

    // The same values 0 to 3, used by createCreationInfo as control object types: 0 for
    // RandomAccessFile, 1 for FileInputStream, 2 for FileOutputStream and 3 for the channel class,
    // matching the order of setExtraNames.
    public static final int READ_KIND_OPEN = 0;
    public static final int READ_KIND_READ = 1;
    public static final int READ_KIND_WRITE = 2;
    public static final int READ_KIND_CLOSE = 3;

    // PARENT_DIRECTORY names the extra control object column, which is filled with
    // File.getParent() of the recorded path.
    public static final String OPEN_FILES_GROUP = "Open Files";
    public static final String OPEN_FILE_OBJECTS_NAME = "Recorded Open File Objects";
    public static final String PARENT_DIRECTORY = "Parent Directory";

    // The channel labels become the third and fourth custom type names, after "Read" and "Write";
    // the opened and closed labels name the open and close event types.
    public static final String CHANNEL_READ_TYPE = "Channel read";
    public static final String CHANNEL_WRITE_TYPE = "Channel write";
    public static final String FILE_OPENED_TYPE = "File opened";
    public static final String FILE_CLOSED_TYPE = "File closed";

    // One state object per thread; threads whose name starts with "_zendeno" get a state marked
    // ignored so the agent's own file activity is never recorded.
    private ThreadLocal<FileProbeState> threadState = ThreadSupportProvider.getSupport().createThreadLocal(() -> new FileProbeState(this));

    // Null until setConfiguration receives a FileFilterConfig; isRecorded treats null as "record
    // every path".
    private FileFilterScript fileFilter;
    
    public FileProbe() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[] {
                // channel access
                new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, "getChannel", "()Ljava/nio/channels/FileChannel;", 70656L) .handler(GET_CHANNEL),
                // recorded open file objects
                new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, "open", "(Ljava/lang/String;I)V", 70656L) .handler("openRa").captureArguments(new int[] { 0 }),  //$NON-NLS-1$
                new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, "close", "()V", 70656L) .handler(CLOSE),
                // read and write operations
                new InterceptionDefinition(SUN_CHANNEL_CLASS, TRANSFER_FROM, "(Ljava/nio/channels/ReadableByteChannel;JJ)J", 34359803904L) .handler("writeChLong"),
                new InterceptionDefinition(SUN_CHANNEL_CLASS, TRANSFER_TO, "(JJLjava/nio/channels/WritableByteChannel;)J", 34359803904L) .handler("readChLong"),
                new InterceptionDefinition(SUN_CHANNEL_CLASS, "write", "(Ljava/nio/ByteBuffer;)I", 34359803904L) .handler("writeChInt"),
                new InterceptionDefinition(SUN_CHANNEL_CLASS, "write", "(Ljava/nio/ByteBuffer;J)I", 34359803904L) .handler("writeChInt"),
                new InterceptionDefinition(SUN_CHANNEL_CLASS, "write", "([Ljava/nio/ByteBuffer;II)J", 34359803904L) .handler("writeChLong"),
                new InterceptionDefinition(SUN_CHANNEL_CLASS, "read", "(Ljava/nio/ByteBuffer;)I", 34359803904L) .handler("readChInt"),
                new InterceptionDefinition(SUN_CHANNEL_CLASS, "read", "(Ljava/nio/ByteBuffer;J)I", 34359803904L) .handler("readChInt"),
                new InterceptionDefinition(SUN_CHANNEL_CLASS, "read", "([Ljava/nio/ByteBuffer;II)J", 34359803904L) .handler("readChLong"),
                // closing
                new InterceptionDefinition(SUN_CHANNEL_CLASS, "implCloseChannel", "()V", 70656L) .handler(CLOSE),
                // direct open (for control objects)
                new InterceptionDefinition(SUN_CHANNEL_CLASS, "<init>", null, 70912L) .handler("channelOpen"), //$NON-NLS-1$
                // process streams (for control objects)
                new InterceptionDefinition("java/lang/ProcessImpl", "getInputStream", "()Ljava/io/InputStream;", 5120L) .handler("processGetIn"), //$NON-NLS-1$
                new InterceptionDefinition("java/lang/ProcessImpl", "getErrorStream", "()Ljava/io/InputStream;", 5120L) .handler("processGetIn"), //$NON-NLS-1$
                new InterceptionDefinition("java/lang/ProcessImpl", "getOutputStream", "()Ljava/io/OutputStream;", 5120L) .handler("processGetOut"), //$NON-NLS-1$
                new InterceptionDefinition("java/lang/UNIXProcess", "getInputStream", "()Ljava/io/InputStream;", 5120L) .handler("processGetIn"), //$NON-NLS-1$
                new InterceptionDefinition("java/lang/UNIXProcess", "getErrorStream", "()Ljava/io/InputStream;", 5120L) .handler("processGetIn"), //$NON-NLS-1$
                new InterceptionDefinition("java/lang/UNIXProcess", "getOutputStream", "()Ljava/io/OutputStream;", 5120L) .handler("processGetOut"), //$NON-NLS-1$
                };
    }

    @Override
    public ProbeMetaData getMetaData() {
        ProbeMetaData pmd = ProbeMetaData.create("Files") //$NON-NLS-1$ // technology name
            .payload(true)
            .events(true)
            .telemetry(true)
            .controlObjectView(true);

        pmd.openTypeName(FILE_OPENED_TYPE) .closeTypeName(FILE_CLOSED_TYPE); 
        pmd.customTypeNames("Read", "Write", CHANNEL_READ_TYPE, CHANNEL_WRITE_TYPE);
        // Gives one color for each custom type name above, in the same order.
        pmd.customColors(-16727040, -16776996, -3604636, -10172161);

        // Entry i names the control objects whose type createCreationInfo set to i.
        pmd.getEventMetaData() .setExtraNames(new String[] { "RandomAccessFile", "FileInputStream", "FileOutputStream", "FileChannel" });
        pmd.getEventMetaData() .setMode(EventType.THROUGHPUT);

        // control object data
        pmd.addAdditionalControlObjectData(PARENT_DIRECTORY, ProbeDataType.STRING, true);

        // writeSum {1, 3} and readSum {0, 2} choose which kind codes each count, throughput, sum
        // group and payload metric adds up. They must stay in step with finishPayload, which sends
        // kinds 1 and 3 to slot 10.
        int[] writeSum = { WRITE_KIND_READ, WRITE_KIND_CLOSE };
        int[] readSum = { WRITE_KIND_OPEN, WRITE_KIND_WRITE };
        
        // telemetry
        pmd.startTelemetryGroup("Invocation Count");
        pmd.addCountTelemetry("Write Operations", writeSum, "wo", false);
        pmd.addCountTelemetry("Read Operations", readSum, "ro", false);

        pmd.startTelemetryGroup("Write Throughput", false, true);
        pmd.addThroughputTelemetry("Write Throughput", writeSum, "wt", false, true);
        pmd.startTelemetryGroup("Read Throughput", false, true);
        pmd.addThroughputTelemetry("Read Throughput", readSum, "rt", false, true);

        pmd.startTelemetryGroup(OPEN_FILES_GROUP);
        pmd.addOpenControlObjectTelemetry("Recorded Open File Objects", "of");

        pmd.addSumGroup("Read", readSum);
        pmd.addSumGroup("Write", writeSum);

        // Uses the same kind pairs as writeSum and readSum, measured in bytes.
        pmd.addAdditionalPayloadMetric("Write Throughput", MetricUnit.BYTES, "", WRITE_KIND_READ, WRITE_KIND_CLOSE);
        pmd.addAdditionalPayloadMetric("Read Throughput", MetricUnit.BYTES, "", WRITE_KIND_OPEN, WRITE_KIND_WRITE);

        return pmd;
    }

    // Returns null when the probe context is disabled or the calling thread's state is marked
    // ignored. Every handler below returns early on null, so nothing is recorded in either case.
    private FileProbeState currentState() {

        if (contextImpl.isEnabled()) {
            FileProbeState lst = threadState.get();
            return lst.ignored ? null : lst;
        }

        return null;
    }
    
    // Takes the payload that startPayload left on this thread and clears it before recording, so a
    // second complete call without a begin does nothing. It records the info event against
    // returnedThis and stores the clamped count, e.g. -1 becomes 0.
    private void finishPayload(Object returnedThis, int kind, int result) {
        FileProbeState fps = currentState();
        
        if (fps == null) {
            return;
        }

        BasePayloadInfo info = fps.payload;

        if (info == null) {
            return;
        }

        fps.payload = null;

        // The timed copy is what gets recorded as payload, while the event and the additional
        // count go on the original info.
        BasePayloadInfo timedInfo = info .calculateTime(contextImpl);
        PayloadProbeEvent ev = contextImpl.recordInfoEvent(fps .threadManager, info, kind, returnedThis);
        result = Math.max(result, 0);
        // write kinds go to additional slot 10, read kinds to slot 11
        info.setAdditional(kind == FileProbe.WRITE_KIND_READ || kind == FileProbe.WRITE_KIND_CLOSE ? 10 : 11, result, 1);
        // The event carries the same clamped count as the slot; e.g. completeWriteStringCharsIo
        // with "abc" puts 6 in slot 10 and on the event.
        ev.withCount(result);
        
        contextImpl.recordPayload(fps .threadManager, timedInfo);
        contextImpl.attach(fps .threadManager, ev);
    }

    // A payload is created only when stateValue yields a handle for the object. When it does not,
    // fps.payload is left untouched, and because the previous complete or abort call cleared it,
    // the matching complete records nothing.
    private void startPayload(Object o, int kind) {
        FileProbeState fps = currentState();
        if (fps == null) {
            return;
        }

        Object handle = contextImpl.stateValue(fps .threadManager, o, kind, true);
        
        if (handle != null) {
            fps .payload = new FilePayload(handle);
            // Timing is filled at begin, so the time later computed in finishPayload covers the
            // intercepted call.
            ProbeHandler.fillTimingAndId(contextImpl, fps .payload);
        }
    }

    // Shared by every abort* handler. It drops the pending payload without recording anything.
    private void clearPayload() {
        FileProbeState fps = currentState();
        if (fps == null) {
            return;
        }
        fps .payload = null;
    }

    public void beginWriteIo(Object o) {
        startPayload(o, FileProbe.WRITE_KIND_READ);
    }

    // A single-byte write always counts 1.
    public void completeWriteIo(Object o) {
        finishPayload(o, FileProbe.WRITE_KIND_READ, 1);
    }

    public void abortWriteIo() {
        clearPayload();
    }

    public void beginWriteBytesIo(Object o) {
        startPayload(o, FileProbe.WRITE_KIND_READ);
    }

    public void completeWriteBytesIo(Object o, int b) {
        finishPayload(o, FileProbe.WRITE_KIND_READ, b);
    }

    public void abortWriteBytesIo() {
        clearPayload();
    }

    public void beginWriteArrayIo(Object o) {
        startPayload(o, FileProbe.WRITE_KIND_READ);
    }

    // A null array counts 0, otherwise the whole array length.
    public void completeWriteArrayIo(Object o, byte[] b) {
        finishPayload(o, FileProbe.WRITE_KIND_READ, b == null ? 0 : b.length);
    }

    public void abortWriteArrayIo() {
        clearPayload();
    }

    public void beginWriteStringBytesIo(Object o) {
        startPayload(o, FileProbe.WRITE_KIND_READ);
    }

    // Counts one per char; the chars variant below counts two per char, so "abc" gives 3 here and
    // 6 there.
    public void completeWriteStringBytesIo(Object o, String s) {
        finishPayload(o, FileProbe.WRITE_KIND_READ, s == null ? 0 : s.length());
    }

    public void abortWriteStringBytesIo() {
        clearPayload();
    }

    public void beginWriteStringCharsIo(Object o) {
        startPayload(o, FileProbe.WRITE_KIND_READ);
    }

    public void completeWriteStringCharsIo(Object o, String s) {
        finishPayload(o, FileProbe.WRITE_KIND_READ, s == null ? 0 : 2 * s.length());
    }

    public void abortWriteStringCharsIo() {
        clearPayload();
    }

    public void beginReadIo(Object o) {
        startPayload(o, FileProbe.WRITE_KIND_OPEN);
    }

    // A negative result counts 0 and any other result counts 1, e.g. -1 gives 0 and 65 gives 1.
    public void completeReadIo(int b, Object o) {
        finishPayload(o, FileProbe.WRITE_KIND_OPEN, b < 0 ? 0 : 1);
    }

    public void abortReadIo() {
        clearPayload();
    }

    public void beginReadBytesIo(Object o) {
        startPayload(o, FileProbe.WRITE_KIND_OPEN);
    }

    public void completeReadBytesIo(int result, Object o) {
        finishPayload(o, FileProbe.WRITE_KIND_OPEN, Math.max(result, 0));
    }

    public void abortReadBytesIo() {
        clearPayload();
    }

    // Recorded under kind 3, which finishPayload and writeSum count as write traffic.
    public void beginOpenFis(Object o) {
        startPayload(o, FileProbe.WRITE_KIND_CLOSE);
    }

    public void completeOpenFis(int b, Object o) {
        finishPayload(o, FileProbe.WRITE_KIND_CLOSE, Math.max(b, 0));
    }

    public void abortOpenFis() {
        clearPayload();
    }

    public void beginOpenFos(Object o) {
        startPayload(o, FileProbe.WRITE_KIND_CLOSE);
    }

    // The long result is clamped at 0 before the int cast, e.g. -1 becomes 0.
    public void completeOpenFos(long b, Object o) {
        finishPayload(o, FileProbe.WRITE_KIND_CLOSE, (int) (b < 0 ? 0 : b));
    }

    public void abortOpenFos() {
        clearPayload();
    }

    // Kind 2, which readSum and finishPayload's slot 11 count as read traffic; close below uses
    // the same kind.
    public void beginGetChannel(Object o) {
        startPayload(o, FileProbe.WRITE_KIND_WRITE);
    }

    public void completeGetChannel(int result, Object o) {
        finishPayload(o, FileProbe.WRITE_KIND_WRITE, Math.max(result, 0));
    }

    public void abortGetChannel() {
        clearPayload();
    }

    public void beginClose(Object o) {
        startPayload(o, FileProbe.WRITE_KIND_WRITE);
    }

    public void completeClose(long b, Object o) {
        finishPayload(o, FileProbe.WRITE_KIND_WRITE, (int) (b < 0 ? 0 : b));
    }

    public void abortClose() {
        clearPayload();
    }

    private void openPathEvent(Object o, String path, int what) {
        FileProbeState fps = currentState();
        if (fps == null) {
            return;
        }
        recordPathEvent(o, path, what, fps);
    }

    // A path that passes the filter becomes a named event using the file's last name element, with
    // the parent directory as the one argument that fills the Parent Directory column. For
    // example, "/tmp/a/log.txt" gives the name "log.txt" and the argument "/tmp/a", while a bare
    // "log.txt" has a null parent. A path the filter rejects marks the object ignored instead.
    private void recordPathEvent(Object o, String path, int what, FileProbeState fps) {
        if (isRecorded(path)) {
            File file = new File(path);
            PayloadProbeEvent event = contextImpl.recordNamedWithArgs(fps .threadManager, file.getName(), o, what, new Object[] { file.getParent() });
            contextImpl.attach(fps .threadManager, event);
        } else {
            contextImpl.markIgnored(o);
        }
    }

    // Records every path when there is no filter. A script that throws also counts as recorded,
    // and its stack trace is printed only when user-script debugging is on.
    private boolean isRecorded(String path) {
        try {
            if (fileFilter == null) {
                return true;
            }
            return fileFilter.isRecorded(DefaultScriptContext.getInstance(), path);
        } catch (Throwable t) {
            if (isDebugUserScripts()) {
                t.printStackTrace();
            }
            return true;
        }
    }
    
    // The what codes 1, 2 and 0 used here are the type codes createCreationInfo assigns to
    // FileInputStream, FileOutputStream and RandomAccessFile sources.
    public void openReadPath(Object o, String path) {
        openPathEvent(o, path, 1);
    }

    public void openWritePath(Object o, String path) {
        openPathEvent(o, path, 2);
    }

    public void openFilePath(Object o, String path) {
        openPathEvent(o, path, 0);
    }

    public void recordFileCreation(Object f) {
        FileProbeState fps = currentState();
        if (fps == null) {
            return;
        }
        // Objects whose parent field is non-null are skipped; createCreationInfo reports such a
        // channel through its parent instead.
        if (ReflectionHelper.getFieldValueOrDefault(f, f.getClass(), null, "parent", null) != null) {
            return;
        }
        String path = "<no creation info available>";
        // Falls back to the placeholder when the path field is missing or is not a String. The
        // event is then recorded with what code 3, the channel type.
        Object o = ReflectionHelper.getFieldValueOrDefault(f, f.getClass(), null, "path", path);
        if (o instanceof String) {
            path = (String) o;
        }
        recordPathEvent(f, path, 3, fps); 
    }

    public void recordFileClose(Object f) {
        FileProbeState fps = currentState();
        if (fps == null) {
            return;
        }
        PayloadProbeEvent event = contextImpl.recordValueEvent(fps .threadManager, f);
        // The close event is attached only when recordValueEvent returned a nonzero id.
        if (event.getId() != 0) {
            contextImpl.attach(fps .threadManager, event);
        }
    }

    public void recordInputStream(InputStream is) {
        FileProbeState fps = currentState();
        if (fps == null) {
            return;
        }
        is = StreamUnwrapper.unwrap(is);
        if (is instanceof FileInputStream) {
            contextImpl.getHandle(null, is, false, false);
        }
    }

    public void recordOutputStream(OutputStream os) {
        FileProbeState fps = currentState();
        if (fps == null) {
            return;
        }
        os = StreamUnwrapper.unwrap(os);
        contextImpl.getHandle(null, os, false, false);
    }

    public void recordChannel(FileChannel ch, Object o) {
        FileProbeState fps = currentState();
        if (fps == null) {
            return;
        }
        // Links the channel to its owning object o.
        contextImpl.linkObject(ch, o, true, false);
    }

    @Override
    public EventRecorder.CreationInfoSource getOpenEventCreator() {
        // The returned source keeps linked, original and recorded between createCreationInfo and
        // onReleased, so onReleased must follow the creation call it belongs to.
        return new EventRecorder.CreationInfoSource() {
            private Object linked;
            private Object original;
            private boolean recorded;

            @Override
            public PayloadProbeEvent createCreationInfo(Object source, ControlObjectInfo info) {
                String path ="<no creation info available>";
                try {
                    // remember the paired channel and source object for onReleased
                    if (source != null) {
                        // A channel with a parent is reported as that parent: type and path come
                        // from the stream or file object, and the parent is remembered as linked
                        // with the channel as original.
                        if (source.getClass() .getName() .equals(SUN_CHANNEL_CLASS)) {
                            Object p = ReflectionHelper.getFieldValueOrDefault(source, source.getClass(), null, "parent", null);
                            if (p != null) {
                                linked = p;
                                original = source;
                                source = p;
                            }
                        } else {
                            // Any other source whose channel field holds a FileChannel remembers
                            // that channel as linked, while the source itself still supplies type
                            // and path.
                            Object p = ReflectionHelper.getFieldValueOrDefault(source, source.getClass(), null, "channel", null);
                            if (p instanceof FileChannel) {
                                linked = p;
                                original = source;
                            }
                        }

                        if (source instanceof FileInputStream) {
                            info.setType(READ_KIND_READ);
                        } else if (source instanceof FileOutputStream) {
                            info.setType(READ_KIND_WRITE);
                        } else if (source instanceof RandomAccessFile) {
                            info.setType(READ_KIND_OPEN);
                        } else if (source .getClass() .getName() .equals(SUN_CHANNEL_CLASS)) {
                            info.setType(READ_KIND_CLOSE);
                        }
                        // get the path
                        Object o = ReflectionHelper.getFieldValueOrDefault(source, source.getClass(), null, "path", path);
                        if (o instanceof String) {
                            path = (String) o;
                        }
                        }
                } catch (Throwable t) {
                }
                
                if (isRecorded(path)) {
                    recorded = true;
                    // Only a path read from the source is split into name and parent, e.g.
                    // "/var/data/x.bin" gives "x.bin" with "/var/data" as extra data. The
                    // placeholder literal is used as the name unchanged.
                    if (path != "<no creation info available>") {
                        try {
                            File file = new File(path);
                            info.setAdditionalData(new Object[] { file.getParent() });
                            path = file.getName();
                        } catch (Throwable t) {
                        }
                    }
                    return contextImpl.recordNamed(path, info);
                } else {
                    // Returning null here leaves recorded false, so onReleased marks the linked
                    // object ignored instead of linking it.
                    recorded = false;
                    return null;
                }
            }

            @Override
            public void onReleased() {
                // Nothing happens unless createCreationInfo found a pairing. linked and original
                // are reset afterwards, but recorded keeps its last value.
                if (linked != null && original != null) {
                    if (recorded) {
                        contextImpl.linkObject(linked, original, false, false);
                    } else {
                        contextImpl.markIgnored(linked);
                    }
                }
                linked = null;
                original = null;
            }
        };
    }
    
    @Override
    public void setConfiguration(ProbeConfiguration configuration, ToggleState settings, boolean vmRestart) {
        super.setConfiguration(configuration, settings, vmRestart);
        // Only a FileFilterConfig replaces the filter; any other configuration type leaves the
        // previous fileFilter in place.
        if (configuration instanceof FileFilterConfig) {
            fileFilter = ((FileFilterConfig) configuration).getFileFilter();
        }
    }
    
    // Holds the handle from stateValue; every file payload reports the same fixed type code.
    private static class FilePayload extends DualPayloadInfo {
        
        private FilePayload(Object o) {
            super(o);
        }

        @Override
        public int getType() {
            return -10;
        }
    }

    // The payload ties begin and complete calls on the owning thread together. ignored is computed
    // once in the constructor, so renaming the thread afterwards does not change it.
    private static class FileProbeState extends AbstractProbe.ThreadManagerHolder {
        FilePayload payload;
        boolean ignored;

        private FileProbeState(AbstractProbe probe) {
            super(probe);
            ignored = Thread.currentThread() .getName() .startsWith("_zendeno"); //$NON-NLS-1$
        }
    }
}
