/*
 * Parses an HPROF heap dump into the analysis engine and keeps enough of it on disk to reopen the
 * analysis later. readRecords walks the top-level records once, collecting strings, classes, stack
 * frames, stack traces and the positions of heap dump segments; scanSegments later replays only
 * those segments to feed heap objects and GC roots to a visitor. onLoaded turns the collected
 * stack traces into per-thread location lists and then empties the parse tables. writeExtraState
 * and loadSnapshot write and read the same fields in the same order, so a change to one must be
 * mirrored in the other. Every access to the two thread maps locks instancesById.
 */
package com.zendeno.core.hprof;

import com.zendeno.agent.data.BufferedDataReader;
import com.zendeno.agent.data.HeapDataWriter;
import com.zendeno.agent.data.ObjectReadable;
import com.zendeno.core.Messages2;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.client.HprofSession;
import com.zendeno.core.base.client.SnapshotSession;
import com.zendeno.core.snapshot.LockGroupData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.engine.AddressMapper;
import com.zendeno.core.engine.CompressedSnapshot;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeaderCodec;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.engine.TelemetryRecord;
import com.zendeno.core.heap.dump.ClassDef;
import com.zendeno.core.heap.dump.GcRootDump;
import com.zendeno.core.heap.dump.StackFrame;
import com.zendeno.core.heap.dump.ThreadNameResolver;
import com.zendeno.core.engine.hprof.roots.RootTags;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.mapping.RecordingWriter;
import com.zendeno.core.mapping.ResolvedName;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.model.ThreadDump;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ThreadStack;
import com.zendeno.core.model.ThreadStatus2;
import com.zendeno.core.util.collections.maps.Cache;
import com.zendeno.core.util.collections.maps.ChannelRegistry;
import com.zendeno.core.util.collections.maps.EntryIterator;
import com.zendeno.core.util.collections.maps.IdRemapper;
import com.zendeno.core.util.collections.maps.IdRemapperImpl;
import com.zendeno.core.util.collections.maps.IntKeyedStore;
import com.zendeno.core.util.collections.maps.NodeMap;
import com.zendeno.core.util.collections.primitive.SampleCounter;
import com.zendeno.core.util.collections.primitive.SampleCounterImpl;
import com.zendeno.core.util.error.ReadFailure;
import com.zendeno.core.util.intset.Releaser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

public class HprofSnapshot extends CompressedSnapshot {

    /**
     * 2^32, the number of distinct values a 32-bit record length can hold.
     */
    private static final long UNSIGNED_INT_RANGE = 4294967296L;

    /**
     * Addresses pass through unchanged in both directions, so object offsets in the dump serve
     * directly as addresses. It is also passed to ThreadDump.read when state is reloaded.
     */
    private static final AddressMapper IDENTITY_MAPPER = new AddressMapper() {
        @Override
        public long toPhysical(long address) {
            return address;
        }

        @Override
        public long toVirtual(long address) {
            return address;
        }
    };

    private static final String DUMP_FILE_NAME = "hprof.dat";

    /**
     * Thread dumps keyed by thread id, including the grouped dumps created in onLoaded. This
     * object is also the lock for negativeThreads.
     */
    private final Cache<ThreadDump> instancesById = new NodeMap<>();
    /**
     * Grouped thread dumps keyed by the remapped thread id; getRefValue and getFramesFrom look
     * here when the key is negative.
     */
    private final Cache<ThreadDump> negativeThreads = new NodeMap<>();
    /**
     * Fallback class stored under Long.MAX_VALUE in the class store.
     */
    private final ClassDef unknownClass = new ClassDef(l -> null, "UnknownClass", Long.MAX_VALUE);

    /**
     * The four transient tables are filled by readRecords, read by onLoaded and then replaced with
     * empty ones.
     */
    private transient Cache<String> strings;
    private transient ChannelRegistry<ClassDef> classesById;
    private transient List<StackTraceRecord> stackTraces;
    private transient Cache<FrameRecord> frames;

    /**
     * segmentStarts and segmentLengths are parallel lists: entry i of each gives the file position
     * and byte length of one heap dump segment.
     */
    private SampleCounter segmentStarts;
    private SampleCounter segmentLengths;
    private boolean truncated;
    private boolean classRootsFallback;
    private long timestamp;

    public HprofSnapshot(HprofSession session, boolean fullGc, HeaderCodec headerCodec,
                         File file, RecordingWriter recordingWriter, boolean filter) throws IOException {
        super(file, session, IDENTITY_MAPPER, new HprofRecordReader(), filter, recordingWriter);
        // Registered before openAnalysis runs, so the unknown class is already in the class store
        // during analysis.
        getClassStore().put(Long.MAX_VALUE, unknownClass);
        openAnalysis(headerCodec, file, fullGc);
    }

    public ClassDef getUnknownClass() {
        return unknownClass;
    }

    @Override
    protected void onLoaded() throws IOException {
        // Method ids are handed out in order from 256, one for each distinct method. The index
        // treats two descriptors as the same when name, signature and class id match; a missing
        // class counts as id 0.
        long nextId = 256;
        TreeMap<MethodDescriptor2, MethodDescriptor2> index = new TreeMap<>(Comparator.comparing(MethodDescriptor2::getMethodName).thenComparing(MethodDescriptor2::getMethodSignature).thenComparingLong(methodDescriptor -> {
            ClassInfo c = methodDescriptor.getClassRef();
            return c != null ? c.getClassId() : 0;
        }));
        Cache<ThreadStatus2> statuses = new NodeMap<>();
        IdRemapper remapper = new IdRemapperImpl();
        ThreadNameResolver threadNameResolver = new ThreadNameResolver(this, statuses, remapper);
        // THREAD_OBJECT roots carry an object index in start and a thread key in end. An index of
        // -1 means no object, and that root is skipped.
        for (TelemetryRecord gcRootDump : getPendingReferences()) {
            if (gcRootDump.getType() == ReferenceType.THREAD_OBJECT) {
                int i = (int) gcRootDump.getStart();
                if (i != -1) {
                    threadNameResolver.addThread(i, gcRootDump.getEnd());
                }
            }
        }
        // The rewrite below runs only when the resolver registered at least one mapping. Each root
        // end is then replaced by its mapped value; ends of 0 and unmapped ends (map returns 0)
        // stay unchanged.
        boolean needsRemap = !remapper.isEmpty();
        if (needsRemap) {
            for (TelemetryRecord gcRootDump : getPendingReferences()) {
                if (gcRootDump.getEnd() != 0) {
                    long address = remapper.map(gcRootDump.getEnd());
                    if (address != 0) {
                        gcRootDump.setEnd(address);
                    }
                }
            }
        }
        Map<List<ObjectLocation>, ThreadDump.VirtualThreadDump> map = new HashMap<>();
        for (StackTraceRecord stackTrace : stackTraces) {
            long thread = stackTrace.threadSerial;
            boolean remapped = false;
            // A thread serial that maps to a non-zero id is treated as remapped, and its stack is
            // grouped below rather than stored as its own thread.
            if (needsRemap) {
                long virtualThread = remapper.map(thread);
                if (virtualThread != 0) {
                    remapped = true;
                    thread = virtualThread;
                }
            }
            // Stack traces whose thread is unknown to the thread store are dropped.
            if (threadStore.findThread(thread) != null) {
                List<ObjectLocation> locations = new ArrayList<>();
                for (long frameId : stackTrace.frameIds.ids) {
                    FrameRecord frame = frames.get(frameId);
                    long methodId = 0;
                    short line = 0;
                    if (frame != null) {
                        line = (short) frame.lineNumber;
                        ClassInfo classInfo = classesById.get(frame.classSerial);
                        if (classInfo != null) {
                            ResolvedName method = dumpSource.resolveMethod(classInfo.getClassName(), false,
                                    strings.get(frame.methodNameId),
                                    strings.get(frame.methodSignatureId));
                            MethodDescriptor2 key = new MethodDescriptor2(nextId, method.getName(), method.getSignature(), classInfo);
                            // Frames whose resolved name or signature is null keep method id 0 and
                            // are not added to the method list.
                            if (key.getMethodName() != null && key.getMethodSignature() != null) {
                                MethodDescriptor2 existing = index.get(key);
                                if (existing == null) {
                                    getHeapStatus().addMethod(key);
                                    index.put(key, key);
                                    nextId++;
                                    existing = key;
                                }
                                methodId = existing.getMethodId();
                            }
                        }
                    }
                    locations.add(new ObjectLocation(methodId, line));
                }
                // Remapped threads with identical location lists share one VirtualThreadDump,
                // whose count grows by one for each such trace. Each remapped id points to that
                // shared dump.
                if (remapped) {
                    synchronized (instancesById) {
                        ThreadDump.VirtualThreadDump dump = map.computeIfAbsent(locations, ThreadDump.VirtualThreadDump::new);
                        dump.incrementCount();
                        negativeThreads.put(thread, dump);
                    }
                } else {
                    // Threads with no status recorded by the resolver are reported as DEAD.
                    ThreadStatus2 t = statuses.get(thread);
                    synchronized (instancesById) {
                        instancesById.put(thread, new ThreadDump(thread, t != null ? t : ThreadStatus2.DEAD, locations));
                    }
                }
            }
        }
        synchronized (instancesById) {
            // Each distinct grouped stack gets a synthetic thread id, counting down from
            // Long.MAX_VALUE minus 10, and is registered with the session. It is then stored in
            // instancesById under the dump's own thread id.
            long id = 9223372036854775797L;
            HprofSession dumpReader = (HprofSession) getDumpReader();
            for (ThreadDump.VirtualThreadDump virtualThreadDump : map.values()) {
                long threadId = id--;
                dumpReader.putThread(virtualThreadDump.toThreadRecord(threadId));
                instancesById.put(virtualThreadDump.getThreadId(), virtualThreadDump);
            }
        }
        // Drops the parse-time tables; later calls that read them find them empty.
        strings = new NodeMap<>();
        classesById = new IntKeyedStore<>();
        stackTraces = new ArrayList<>();
        frames = new NodeMap<>();
    }

    @Override
    protected long getRefValue(TelemetryRecord dump) {
        // For frame-local roots, end holds the thread key and offset holds the frame depth. The
        // result is the address of the location at that depth, or 0 when the thread is unknown or
        // the depth is out of range.
        if (dump.getType() == ReferenceType.JAVA_FRAME || dump.getType() == ReferenceType.JNI_LOCAL) {
            synchronized (instancesById) {
                ThreadDump origThread = dump.getEnd() < 0 ? negativeThreads.get(dump.getEnd()) : instancesById.get(dump.getEnd());
                if (origThread != null && origThread.getStacks().size() > dump.getOffset() && dump.getOffset() >= 0) {
                    return origThread.getStacks().get((int) dump.getOffset()).getAddress();
                }
            }
            return 0;
        } else {
            return super.getRefValue(dump);
        }
    }

    @Override
    protected int getRefFlags(TelemetryRecord dump) {
        if (dump.getType() == ReferenceType.JAVA_FRAME || dump.getType() == ReferenceType.JNI_LOCAL) {
            // For frame-local roots, the flags are the frame depth itself.
            return (int) dump.getOffset();
        } else {
            return super.getRefFlags(dump);
        }
    }

    @Override
    protected boolean readRecords() throws IOException {
        // Reading starts just past the header, whose identifier size controls every readPointer
        // call below.
        long pos = readHeader();
        cacheReferences = true;
        heapIndex.setPosition(pos);
        strings = new NodeMap<>();
        segmentStarts = new SampleCounterImpl();
        segmentLengths = new SampleCounterImpl();
        classesById = new IntKeyedStore<>();
        stackTraces = new ArrayList<>();
        frames = new NodeMap<>();
        Cache<ClassInfo> klasses = getClassStore();
        HashMap<FrameIdList, FrameIdList> channelRegistry = new HashMap<>();
        long length = heapIndex.getLength();
        while (heapIndex.getPosition() < length) {
            // Each record starts with a tag byte, 4 skipped bytes and an unsigned 32-bit body
            // length. Masking with 0xffffffffL keeps lengths of 2^31 and above positive.
            byte tag = heapIndex.readByte();
            if (tag == 0) {
                // a zero tag ends the records
                break;
            }
            heapIndex.skipBytes(4);
            long len = heapIndex.readInt() & 0xffffffffL;
            switch(tag) {
                case 0x01:
                    long id = heapIndex.readPointer();
                    // The body is an id followed by UTF-8 text, so the text length is the record
                    // length minus the pointer size. The continue skips the advance below because
                    // the body has already been read.
                    String value = readString((int) len - heapIndex.getPointerSize());
                    strings.put(id, value);
                    continue;
                case 0x02:
                    ClassDef classDef = new ClassDef(this, objectResolver);
                    klasses.put(classDef.getClassId(), classDef);
                    // Classes are indexed twice: by class id for the engine, and by the serial
                    // that frame records use to point at their class.
                    classesById.put(classDef.getStackTraceSerial(), classDef);
                    continue;
                case 0x04:
                    FrameRecord frameRecord = new FrameRecord(heapIndex);
                    frames.put(frameRecord.id, frameRecord);
                    continue;
                case 0x05:
                    // The shared map lets traces with identical frame id sequences reuse a single
                    // FrameIdList.
                    StackTraceRecord stackTraceRecord = new StackTraceRecord(heapIndex, channelRegistry);
                    stackTraces.add(stackTraceRecord);
                    continue;
                // Heap dump bodies are not parsed here; only their start and length are recorded,
                // for scanSegments to read later.
                case 0x1c:
                case 0x0c:
                    if (tag == 0x0c) {
                        // Only tag 0x0c gets the overflow correction. For tag 0x1c the stored
                        // length is used as read.
                        len = adjustForOverflow(len);
                    }
                    segmentStarts.add(heapIndex.getPosition());
                    segmentLengths.add(len);
                    break;
            }
            // A body that claims more bytes than remain marks the dump truncated and clips the
            // last recorded segment to the bytes left in the file.
            if (len > heapIndex.getLength() - heapIndex.getPosition()) {
                // dump file truncated
                truncated = true;
                segmentLengths.set(segmentLengths.size() - 1, heapIndex.getLength() - heapIndex.getPosition());
            } else {
                heapIndex.advance(len);
            }
        }
        if (!truncated) {
            // After the loop, a position short of the end means a zero tag ended the records
            // early. Otherwise, a last segment that runs past the end of the file is clipped to
            // fit.
            if (heapIndex.getPosition() < heapIndex.getLength()) {
                truncated = true;
            } else if (!segmentStarts.isEmpty() && segmentLengths.size() == segmentStarts.size() &&
                    segmentStarts.get(segmentStarts.size() - 1) + segmentLengths.get(segmentStarts.size() - 1) > heapIndex.getLength()) {
                segmentLengths.set(segmentStarts.size() - 1, heapIndex.getLength() - segmentStarts.get(segmentStarts.size() - 1));
                truncated = true;
            }
        }
        // Classes and all heap segments must be loaded before the stores are computed.
        loadRootClasses();
        scanAllHeap();
        for (ClassInfo classInfo : getClassStore().values()) {
            // Each class is given the value returned by getVersion.
            classInfo.setSuperId(getVersion());
        }
        computeStores(false, false);
        return true;
    }

    @Override
    protected void beforeDominators() throws IOException {
        // without GC roots, use the classes as roots
        List<TelemetryRecord> references = getPendingReferences();
        // Runs only when retained sizes are wanted and the dump supplied no GC roots. Every object
        // from getItemsByObjectId then becomes a STICKY_CLASS root and the fallback flag is set
        // for the warning.
        if (needsRetainedCompute() && references.isEmpty()) {
            Iterable<ClassObject> items = getItemsByObjectId().values();
            for (ClassObject item : items) {
                references.add(new GcRootDump(ReferenceType.STICKY_CLASS, (int) item.getId()));
            }
            classRootsFallback = true;
            // If even that yields no roots, retained sizes are switched off and the object store
            // is reset.
            if (references.isEmpty()) {
                // still no roots
                computeRetained = false;
                objectStore.reset();
            }
        }
    }

    @Override
    protected String getAnalysisWarning() {
        // Returns null when the dump was read in full with real roots. Otherwise it returns the
        // corruption text, with the class-roots note added when the fallback was used.
        if (truncated || classRootsFallback) {
            String warning = Messages2.getText("snapshot.corrupted.partial.analysis",
                    "The snapshot file seems to be corrupted. It was analyzed as far as possible.");
            if (classRootsFallback) {
                warning += "\n\n" + Messages2.getText("snapshot.corrupted.class.roots.only",
                        "No GC roots were found in the snapshot. As a workaround, classes were used as GC roots.\nYou can show all objects in the dump by switching off \"Customize analysis\" -> \"Perform full GC\" in the file chooser.");
            }
            return warning;
        } else {
            return null;
        }
    }

    private long adjustForOverflow(long len) {
        // restLen is what would remain after this segment. Example: a stored length of 100
        // followed by exactly 2^32 + 0 more bytes gives restLen 2^32, so the length becomes 100 +
        // 2^32. A remainder that is not a whole multiple of 2^32 leaves the length as stored.
        long restLen = heapIndex.getLength() - heapIndex.getPosition() - len;
        if (restLen >= UNSIGNED_INT_RANGE && restLen % UNSIGNED_INT_RANGE == 0) {
            // We encountered an int overflow in the dump file, the actual len is the stored value plus a multiple of 2 ^ 32
            len += restLen;
        }
        return len;
    }

    @Override
    protected TelemetryRecord createRecord() {
        return new GcRootDump();
    }

    private long readHeader() throws IOException {
        // The 30-byte minimum matches the fixed-width read of the version string below.
        if (heapIndex.getFile().length() < 30) {
            throw new IOException("file to short");
        }
        // pos is an in/out cursor: readFixedString advances it past the version string, and the
        // reads after it continue from there.
        long[] pos = new long[1];
        String version = HeaderStringReader.readFixedString(heapIndex, pos, 30);
        if (!"JAVA PROFILE 1.0.1".equals(version) &&
                !"JAVA PROFILE 1.0.2".equals(version) &&
                !"JAVA PROFILE 1.0.3".equals(version)) {
            throw new IOException("Invalid format");
        }
        // One 4-byte identifier size is used for both id sizes, followed by an 8-byte timestamp.
        // The returned position is where the first record starts.
        int j = heapIndex.readIntAt(pos[0]);
        setIdSizes(j, j);
        pos[0] += 4;
        timestamp = heapIndex.readLongAt(pos[0]);
        pos[0] += 8;
        return pos[0];
    }

    public long getTimestamp() {
        return timestamp;
    }

    private String readString(int len) {
        // Reads exactly len bytes from the current position, so the cursor ends just past the
        // string.
        byte[] buf = new byte[len];
        heapIndex.readFully(buf);
        return new String(buf, StandardCharsets.UTF_8);
    }

    @Override
    public void scanSegments(HeapAnalysis.ScanMode scanMode, HeapAnalysis.HeapVisitor heapVisitor, FieldWriter fieldWriter) throws IOException {
        // Segments are replayed in the order they appeared in the file, each read only up to its
        // recorded length.
        for (int i = 0; i < segmentStarts.size(); i++) {
            long segmentStart = segmentStarts.get(i);
            long segmentLength = segmentLengths.get(i);
            heapIndex.setPosition(segmentStart);
            try {
                while (heapIndex.getPosition() - segmentStart < segmentLength) {
                    // The byte is read and the cursor stepped back, so the handler below starts at
                    // the tag byte itself.
                    int nextByte = heapIndex.readUnsignedByte();
                    long offset = heapIndex.getPosition() - 1;
                    heapIndex.setPosition(offset);
                    // Bytes 0x90 and 0xfe are skipped without reporting anything: the tag plus one
                    // id for 0x90, and the tag, one id and 4 more bytes for 0xfe.
                    if (nextByte == 0x90) {
                        heapIndex.skipBytes(1 + getVersion());
                    } else if (nextByte == 0xfe) {
                        heapIndex.skipBytes(1 + getVersion() + 4);
                    } else if (RootTags.isRootTag(nextByte)) {
                        GcRootDump root = new GcRootDump();
                        root.apply(this);
                        heapVisitor.onReference(root);
                    } else {
                        // The tag's file offset is reported as the object's id before the object
                        // itself is read.
                        heapVisitor.onId(offset);
                        TelemetryRecord record = readHeap(scanMode, false, fieldWriter);
                        heapVisitor.onItem(record);
                    }
                }
            } catch (Exception e) {
                // An end-of-file wrapped in ReadFailure, or an array overrun at the end of the
                // data, marks the dump truncated and moves on to the next segment. Any other
                // exception is rethrown.
                if (e instanceof ReadFailure && e.getCause() instanceof EOFException ||
                        e instanceof ArrayIndexOutOfBoundsException && heapIndex.isAtEnd()) {
                    // EOF, heap dump truncated, process what we have
                    truncated = true;
                } else {
                    throw e;
                }
            }
        }
    }

    public String getString(long id) {
        String s = strings.get(id);
        // Unknown string ids give "unknown" instead of null.
        return s != null ? s : "unknown";
    }

    @Override
    protected ObjectPage getInstanceInfo(long nodeId) throws IOException {
        ObjectPage items = createResultSet(false);
        // Negative node ids are remapped thread keys. The matching THREAD_OBJECT root supplies the
        // object index, which is skipped when it is -1. Other ids are looked up in the session,
        // where a StackFrame's line number field is used as the object index. An empty page is
        // returned when nothing matches.
        if (nodeId < 0) {
            int idx = -1;
            Optional<TelemetryRecord> any = getPendingReferences().stream().
                    filter(gcRootDump -> gcRootDump.getType() == ReferenceType.THREAD_OBJECT && gcRootDump.getEnd() == nodeId).findFirst();
            if (any.isPresent()) {
                idx = (int) any.get().getStart();
                if (idx != -1) {
                    items.add(readHeapItem(idx), idx);
                }
            }
        } else {
            ThreadRecord info = getDumpReader().findThread(nodeId);
            if (info instanceof StackFrame) {
                int idx = ((StackFrame) info).getLineNumber();
                items.add(readHeapItem(idx), idx);
            }
        }
        return items;
    }

    @Override
    public void writeExtraState(HeapDataWriter dataWriter) throws IOException {
        // The field order written here is the order loadSnapshot reads back.
        DataOutputStream strm = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(getAnalysisDir(), DUMP_FILE_NAME))));
        strm.writeLong(timestamp);
        strm.writeBoolean(truncated);
        strm.writeBoolean(classRootsFallback);
        Collection<ClassInfo> klasses = getClassStore().values();
        strm.writeInt(klasses.size());
        for (ClassInfo classInfo : klasses) {
            // Classes that are not ClassDef instances are wrapped in a new ClassDef so every entry
            // is stored in the same format.
            if (classInfo instanceof ClassDef) {
                ((ClassDef) classInfo).writeTo(strm);
            } else {
                new ClassDef(classInfo).writeTo(strm);
            }
        }
        MethodDescriptor2[] methods = getHeapStatus().getMethods();
        strm.writeInt(methods.length);
        for (MethodDescriptor2 method : methods) {
            method.writeTo(strm);
        }
        Collection<ThreadRecord> stackFrames = getDumpReader().writeInitialStore();
        strm.writeInt(stackFrames.size());
        for (ThreadRecord stackFrame : stackFrames) {
            ((StackFrame)stackFrame).writeTo(strm);
        }
        synchronized (instancesById) {
            strm.writeInt(instancesById.size());
            for (ThreadDump threadDump : instancesById.values()) {
                threadDump.write(strm, true);
            }
            // Remapped entries are stored as pairs of remapped key and thread id, not as whole
            // dumps. loadSnapshot rebuilds them by looking the thread id up in instancesById.
            strm.writeInt(negativeThreads.size());
            EntryIterator<ThreadDump> cursor = negativeThreads.entryIterator();
            while (cursor.hasNext()) {
                cursor.advance();
                strm.writeLong(cursor.key());
                strm.writeLong(cursor.value().getThreadId());
            }
        }
        Releaser.write(segmentStarts, 8, strm);
        Releaser.write(segmentLengths, 8, strm);
        strm.close();
    }

    @Override
    protected void loadSnapshot() throws IOException {
        // Only segment data and thread dumps come back from disk. The string table starts empty,
        // so getString returns "unknown" after a reload.
        strings = new NodeMap<>();
        segmentStarts = new SampleCounterImpl();
        segmentLengths = new SampleCounterImpl();
        BufferedDataReader dataReader = new BufferedDataReader(new BufferedInputStream(new FileInputStream(new File(getAnalysisDir(), DUMP_FILE_NAME))), 8);
        timestamp = dataReader.readLong();
        truncated = dataReader.readBoolean();
        classRootsFallback = dataReader.readBoolean();
        Cache<ClassInfo> klasses = getClassStore();
        // Each count is read just before its elements, matching the layout written by
        // writeExtraState.
        int count = dataReader.readInt();
        for (int i = 0; i < count; i++) {
            ClassDef classDef = new ClassDef(dataReader, objectResolver);
            klasses.put(classDef.getClassId(), classDef);
        }
        count = dataReader.readInt();
        for (int i = 0; i < count; i++) {
            MethodDescriptor2 descriptor = new MethodDescriptor2().readFrom(dataReader, objectResolver);
            getHeapStatus().addMethod(descriptor);
        }
        SnapshotSession dumpReader = (SnapshotSession) getDumpReader();
        count = dataReader.readInt();
        for (int i = 0; i < count; i++) {
            StackFrame frame = new StackFrame().readFrom(dataReader);
            dumpReader.putThread(frame);
        }
        synchronized (instancesById) {
            count = dataReader.readInt();
            for (int i = 0; i < count; i++) {
                ThreadDump threadDump = new ThreadDump();
                threadDump.read(dataReader, IDENTITY_MAPPER, -1);
                instancesById.put(threadDump.getThreadId(), threadDump);
            }
            count = dataReader.readInt();
            for (int i = 0; i < count; i++) {
                long id = dataReader.readLong();
                long ref = dataReader.readLong();
                // A pair whose thread id has no restored dump is dropped.
                ThreadDump threadDump = instancesById.get(ref);
                if (threadDump != null) {
                    negativeThreads.put(id, threadDump);
                }
            }
        }
        Releaser.read(segmentStarts, dataReader);
        Releaser.read(segmentLengths, dataReader);
        dataReader.close();
        // The base state is loaded last, after the classes, methods and threads it may depend on
        // are in place.
        super.loadSnapshot();
    }

    @Override
    public ProfilingData handleRequest(CommandType type, ObjectReadable readable) throws IOException {
        // The base class gets the first chance. Only THREAD_DUMP is handled here, as one
        // ThreadStack at the dump timestamp holding a copy of all thread dumps; other types give
        // null.
        ProfilingData superResult = super.handleRequest(type, readable);
        if (superResult != null) {
            return superResult;
        }
        switch (type) {
            case THREAD_DUMP:
                synchronized (instancesById) {
                    return new LockGroupData(Collections.singletonList(new ThreadStack(getTimestamp(), new ArrayList<>(instancesById.values()))));
                }
        }
        return null;
    }

    @Override
    public boolean isIndexed() {
        return true;
    }

    public boolean hasObjects() {
        synchronized (instancesById) {
            return !instancesById.isEmpty();
        }
    }

    public List<ObjectLocation> getFramesFrom(long timeStamp, int i) {
        ThreadDump dump;
        synchronized (instancesById) {
            // The first argument is used as a thread key, not as a time: negative keys go to the
            // remapped map. The result is a view from frame i to the end; null when the thread is
            // unknown. An i beyond the list size makes subList throw.
            if (timeStamp < 0) {
                dump = negativeThreads.get(timeStamp);
            } else {
                dump = instancesById.get(timeStamp);
            }
        }
        if (dump == null) {
            return null;
        }
        List<ObjectLocation> frames = dump.getStacks();
        return frames.subList(i, frames.size());
    }

    private static class FrameIdList {

        final long[] ids;

        FrameIdList(DumpReader dumpReader) throws IOException {
            // The frame count comes first, followed by that many ids of pointer size.
            ids = new long[dumpReader.readInt()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = dumpReader.readPointer();
            }
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash are based only on the id contents, so equal sequences from
            // different traces land on the same map key.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FrameIdList that = (FrameIdList) o;
            if (!Arrays.equals(ids, that.ids)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(ids);
        }
    }

    private static class StackTraceRecord {
        final int serial;
        final int threadSerial;
        final FrameIdList frameIds;

        StackTraceRecord(DumpReader dumpReader, Map<FrameIdList, FrameIdList> channelRegistry) throws IOException {
            // Fields are read in file order: trace serial, thread serial, then the frame id list.
            serial = dumpReader.readInt();
            threadSerial = dumpReader.readInt();
            // equal frame ID sequences are shared to save memory
            frameIds = channelRegistry.computeIfAbsent(new FrameIdList(dumpReader), Function.identity());
        }
    }

    private static class FrameRecord {
        long id;
        long methodNameId;
        long methodSignatureId;
        int classSerial;
        int lineNumber;

        public FrameRecord(DumpReader dumpReader) throws IOException {
            id = dumpReader.readPointer();
            methodNameId = dumpReader.readPointer();
            methodSignatureId = dumpReader.readPointer();
            // A fourth id is read and discarded to keep the cursor aligned for the class serial
            // and line number.
            dumpReader.readPointer();
            classSerial = dumpReader.readInt();
            lineNumber = dumpReader.readInt();
        }
    }

}
