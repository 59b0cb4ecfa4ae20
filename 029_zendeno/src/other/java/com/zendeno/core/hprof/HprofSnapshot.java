/*
 * Loads an HPROF heap dump. parseRecords checks the header and scans the top-level records,
 * collecting strings, class records, stack frames and stack traces into transient tables and
 * noting where the heap data lies; it then runs the shared processing steps. resolveStackTraces
 * turns the collected traces into per-thread frame lists, merging equal frames and giving remapped
 * threads shared alias dumps, and then empties the transient tables. The threads and aliasRoots
 * maps, guarded by locking on threads, later answer frame lookups for frame roots, stack frame
 * requests and thread dump responses. iterateObjects replays the heap data range for visitors,
 * while saveCache and loadCache write and restore the resolved state in one fixed field order.
 */
package com.zendeno.core.hprof;

import com.zendeno.agent.collections.ints.IntHashMap;
import com.zendeno.agent.collections.ints.IntMap2;
import com.zendeno.agent.collections.longs.DefaultIdRemapper;
import com.zendeno.agent.collections.longs.LongHashMap;
import com.zendeno.agent.collections.longs.LongMap;
import com.zendeno.agent.collections.iterators.IndexIterator;
import com.zendeno.agent.io.IndexWriter;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.agent.io.ReaderUtil;
import com.zendeno.agent.util.BufferedFileStream;
import com.zendeno.agent.util.BufferedReadStream;
import com.zendeno.core.Messages;
import com.zendeno.core.analysis.HprofAnalysis;
import com.zendeno.core.analysis.AbstractAnalysis;
import com.zendeno.core.frames.JfrSink;
import com.zendeno.core.frames.ResolvedFrame;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.ThreadDumpResponse;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.AbstractHeapSnapshot;
import com.zendeno.core.engine.AnalysisOptions;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.engine.HeapItem;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.engine.ReadContext;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.hprof.heap.ClassDefinition;
import com.zendeno.core.hprof.heap.GcRootDump;
import com.zendeno.core.hprof.heap.ThreadEntry;
import com.zendeno.core.hprof.heap.ThreadTracker;
import com.zendeno.core.engine.hprof.roots.InspectorBundle;
import com.zendeno.core.e.store.StoreFile;
import com.zendeno.core.heap2.ClassInstance;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.heap2.ThreadDump;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.heap2.ThreadDump2;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.heap2.ThreadStatus2;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.util.intset.RemapTable;
import com.zendeno.core.util.fileio.ReadException;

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
import java.util.TreeMap;
import java.util.function.Function;

public class HprofSnapshot extends AbstractHeapSnapshot {

    /**
     * Placeholder class that the constructor registers in the class map under Long.MAX_VALUE, the
     * same value it is given as its own id.
     */
    public static final ClassDefinition UNKNOWN_CLASS = new ClassDefinition(id -> null, "UnknownClass", Long.MAX_VALUE);

    /**
     * Stack dumps keyed by thread serial for ordinary threads and by alias id for shared alias
     * dumps; this map is also the lock that guards both itself and aliasRoots.
     */
    private final LongHashMap<ThreadDump2> threads = new LongHashMap<>();
    /**
     * Maps each remapped thread serial to the alias dump shared by every remapped thread with an
     * identical stack; it is consulted whenever a root's object id is negative.
     */
    private final LongHashMap<ThreadDump2> aliasRoots = new LongHashMap<>();
    /**
     * Start offset and byte count of the heap data that iterateObjects walks; for a segmented dump
     * the range begins at the first segment's header and runs to the end of the last segment.
     */
    private long dataStart;
    private long dataLength;
    /**
     * Set when the file ends before the records say it should, or when reading hits end of file;
     * it is reported through getWarningMessage and kept in the cache.
     */
    private boolean truncated;
    /**
     * Set when resolveGcRoots had to use classes as GC roots.
     */
    private boolean usingClassRoots;
    private long timestamp;
    /**
     * Parse-time tables that parseRecords fills and resolveStackTraces reads and then replaces
     * with empty ones: strings maps string ids to text, classes maps class serials to definitions,
     * and frames maps kept frame ids to frame records.
     */
    private transient LongMap<String> strings;
    private transient IntMap2<ClassDefinition> classes;
    private transient List<StackTraceRecord> traces;
    private transient LongMap<FrameRecord> frames;
    private static final String CACHE_FILE_NAME = "hprof.dat";
    /**
     * 2^32. A record length is read as an unsigned 32-bit value, so segment lengths are corrected
     * in steps of this size.
     */
    private static final long FOUR_GB = 0x100000000L;

    public HprofSnapshot(HprofAnalysis analysis, boolean nested, AnalysisOptions options, File file, JfrSink sink, boolean deferredAnalysis) throws IOException {
        // The HprofRecordParser handed to the superclass decodes heap record tags, and
        // UNKNOWN_CLASS is put into the class map before initialize is called.
        super(file, analysis, ReadContext.HPROF, new HprofRecordParser(), deferredAnalysis, sink);
        getClassDescMap().put(Long.MAX_VALUE, UNKNOWN_CLASS);
        initialize(options, file, nested);
    }

    @Override
    protected void resolveStackTraces() throws IOException {
        // Ids for newly seen frames, counting up from 256 in the order in which frames are first
        // met.
        long frameIdCounter = 256L;
        // Orders frames by method name, then signature, then class record id, using 0 when there
        // is no class. Line numbers are not part of the key, so calls to the same method from
        // different lines share one FrameRef.
        final Comparator<FrameRef> frameComparator = Comparator.comparing((Function<FrameRef,String>)FrameRef::getMethodName)
                .thenComparing(FrameRef::getMethodSignature)
                .thenComparingLong(frameRef -> {
                    var classRecord = frameRef.getClassRecord();
                    return classRecord != null ? classRecord.getId() : 0;
                });

        // Merges FrameRefs: two frames that compare equal under frameComparator receive the same
        // id.
        var frameCache = new TreeMap<FrameRef,FrameRef>(frameComparator);

        // threadStatusMap and remapTable start empty and are handed only to threadTracker before
        // they are read below, so any entries in them come from it.
        final var threadStatusMap = new LongHashMap<ThreadStatus2>();
        final var remapTable = new DefaultIdRemapper();
        final var threadTracker = new ThreadTracker(this, threadStatusMap, remapTable);
        // Registers each thread-object GC root with its thread serial, skipping roots whose serial
        // is -1.
        gcRootsFile.forEach(e -> {
            if (e.getType() == ReferenceType.THREAD_OBJECT) {
                int index = (int) e.getThreadSerial();
                if (index != -1) {
                    threadTracker.register(index, e.getObjectId());
                }
            }
        });
        // When any thread was remapped, each GC root that points at a remapped object id is
        // rewritten to the new id. An id of 0, or one with no remap (get returns 0), stays as it
        // is.
        final boolean remapRefs = !remapTable.isEmpty();
        if (remapRefs) {
            gcRootsFile.updateEach(e -> {
                if (e.getObjectId() != 0 ) {
                    long newId = remapTable.get(e.getObjectId());
                    if (newId != 0) e.setObjectId(newId);
                }
            });
        }
        // Groups alias threads by the content of their frame lists, so threads with identical
        // stacks map to one ThreadDump2.Alias.
        Map<ArrayList<FrameLocation>,ThreadDump2.Alias> threadRefMap = new HashMap<>();
        for (StackTraceRecord trace: traces) {
            long threadSerial = trace.threadSerial;
            boolean aliasTrace = false;
            // A trace whose thread serial has a remap entry is treated as an alias trace under the
            // new serial; otherwise the original serial is kept.
            if (remapRefs) {
                threadSerial = remapTable.get(threadSerial);
                if (threadSerial != 0) aliasTrace = true;
                else threadSerial = trace.threadSerial;
            }
            var entry = ThreadEntry.lookup(threadSerial);
            // Traces whose serial has no ThreadEntry are dropped.
            if (entry == null) continue;
            var items = new ArrayList<FrameLocation>();
            for (long frameId: trace.frames.frameIds) {
                FrameRecord fr = frames.get(frameId);
                long frameRefId = 0;
                short line = 0;
                if (fr != null) {
                    // The line number is narrowed to short for FrameLocation.
                    line = (short) fr.lineNumber;
                    ClassDefinition klass = classes.get(fr.classId);
                    if (klass != null) {
                        ResolvedFrame resolvedFrame = frameResolver.resolve(klass.getName(), false, strings.get(fr.nameId), strings.get(fr.signatureId));
                        FrameRef frameRef = new FrameRef(frameIdCounter, resolvedFrame.getName(), resolvedFrame.getSignature(), klass);
                        // frameComparator calls compareTo on the name and the signature, so a null
                        // key would throw NullPointerException there. Frames that lack either one
                        // are kept out of frameCache and keep frame id 0.
                        if (frameRef.getMethodName() != null && frameRef.getMethodSignature() != null) {
                            FrameRef existingFrameRef = frameCache.get(frameRef);
                            // On the first occurrence, the new FrameRef is added to getFrameRefs
                            // and cached, and the counter moves on; later equal frames reuse its
                            // id.
                            if (existingFrameRef == null) {
                                getFrameRefs().add(frameRef);
                                existingFrameRef = frameRef;
                                frameCache.put(frameRef, frameRef);
                                ++frameIdCounter;
                            }
                            frameRefId = existingFrameRef.getId();
                        }
                    }
                }
                items.add(new FrameLocation(frameRefId, line));
            }
            // remapped threads share one alias per distinct stack trace
            if (aliasTrace) {
                // Example: two remapped threads with the same three frame locations reach the same
                // Alias, whose reference count becomes 2, and both serials point to it in
                // aliasRoots.
                synchronized (threads) {
                    var threadRef = threadRefMap.computeIfAbsent(items, ThreadDump2.Alias::new);
                    threadRef.addReference();
                    aliasRoots.put(threadSerial, threadRef);
                }
            } else {
                // Ordinary threads take their status from threadStatusMap and default to DEAD when
                // the tracker recorded none.
                ThreadStatus2 threadStatus2 = threadStatusMap.get(threadSerial);
                synchronized (threads) {
                    threads.put(threadSerial, new ThreadDump2(threadSerial, threadStatus2 != null ? threadStatus2 : ThreadStatus2.DEAD, items));
                }
            }
        }
        synchronized (threads) {
            HprofAnalysis analysis = (HprofAnalysis) getAnalysis();
            // Each alias becomes a thread whose id counts down from Long.MAX_VALUE - 10, in
            // HashMap iteration order. It is also stored in threads under the alias's own id, so
            // saveCache writes it and hasRoots counts it.
            long id = 0x7fffffffffffffffL - 10;
            for (ThreadDump2.Alias ref : threadRefMap.values()) {
                analysis.addThread(ref.createThread(id--));
                threads.put(ref.getId(), ref);
            }
        }
        // Replaces the parse-time tables with empty ones so their data can be collected; after
        // this, getString returns "unknown" for every id.
        strings = new LongHashMap<>();
        classes = new IntHashMap<>();
        traces = new ArrayList<>();
        frames = new LongHashMap<>();
    }

    @Override
    protected long resolveFrameId(HeapItem obj) {
        ThreadDump2 threadDump;
        // For frame-local roots, the object id names the thread dump and the frame index picks a
        // position in its frame list, with negative ids looked up in aliasRoots. An unknown dump,
        // or an index outside the list, yields frame id 0.
        if (obj.getType() == ReferenceType.JAVA_FRAME || obj.getType() == ReferenceType.JNI_LOCAL) {
            synchronized (threads) {
                if (obj.getObjectId() < 0) {
                    threadDump = aliasRoots.get(obj.getObjectId());
                } else {
                    threadDump = threads.get(obj.getObjectId());
                }
            }
            if (threadDump == null || threadDump.getFrames().size() <= obj.getFrameIndex() || obj.getFrameIndex() < 0) return 0;
            return ((FrameLocation) threadDump.getFrames().get((int)obj.getFrameIndex())).getFrameId();
        } else {
            return super.resolveFrameId(obj);
        }
    }

    @Override
    protected int frameIndexOf(HeapItem obj) {
        // For frame-local roots the frame index is stored on the item itself; other kinds defer to
        // the superclass.
        if (obj.getType() == ReferenceType.JAVA_FRAME || obj.getType() == ReferenceType.JNI_LOCAL) {
            return (int)obj.getFrameIndex();
        } else {
            return super.frameIndexOf(obj);
        }
    }
    @Override
    protected boolean parseRecords() throws IOException {
        // readHeader returns the offset just past the file header, where the first record begins.
        long recordsStart = readHeader();
        includeWeak = true;
        // seek to start of records
        heapReader.setPosition(recordsStart);
        // temporary maps
        strings = new LongHashMap<>();
        classes = new IntHashMap<>();
        traces = new ArrayList<>();
        frames = new LongHashMap<>();

        // classDecs is keyed by class object id, while classes is keyed by class serial, which is
        // the key that frame records carry in classId.
        final LongMap<ClassRecord> classDecs = getClassDescMap();
        // stackTraceRemap interns identical frame-id lists so that traces with the same stack
        // share one FrameIds; frameMap finds frame records with the same content.
        final var stackTraceRemap = new HashMap<FrameIds,FrameIds>();
        final var frameMap = new HashMap<FrameRecord,FrameRecord>();

        // frameIdRemap maps the id of each duplicate frame record to the id of the first equal
        // one. It is closed when this block ends, so the remapping pass below must stay inside it.
        try (var frameIdRemap = new RemapTable(10000, 0.75, false)) {

            final long end = heapReader.getSize();
            for (; heapReader.getPosition() < end;) {
                // Each record starts with a tag byte, a 4-byte timestamp and a 4-byte length. A
                // tag of 0 ends the scan early, and the truncation check below then reports it if
                // bytes remain.
                int type = heapReader.readByte();
                if (type == 0) break;
                // timestamp
                heapReader.skipBytes(4);
                long length = heapReader.readInt() & 0xffffffffL; // unsigned
                switch (type) {
                    case 1: {
                        long id = heapReader.readId();
                        length -= heapReader.getPointerSize();
                        // The payload is the string id followed by its text, so the text length is
                        // the record length minus the id size; for example, a length of 13 with
                        // 8-byte ids leaves 5 bytes of UTF-8.
                        String s = readUtf8((int) length);
                        strings.put(id, s);
                        break;
                    }
                    case 2: {
                        // The ClassDefinition constructor reads its own payload from this
                        // snapshot's reader, so the record length is not used here.
                        ClassDefinition r = new ClassDefinition(this, heapItemLookup);
                        classDecs.put(r.getId(), r);
                        classes.put(r.getSerial(), r);
                        break;
                    }
                    case 4:
                        registerFrame(frameMap, frameIdRemap);
                        break;
                    case 5: {
                        StackTraceRecord trace = new StackTraceRecord(heapReader, stackTraceRemap, frameIdRemap);
                        traces.add(trace);
                        break;
                    }
                    case 12: {
                        // For a single heap dump record, the data range starts at its payload and
                        // covers its length after correction.
                        length = adjustSegmentLength(length);
                        dataStart = heapReader.getPosition();
                        dataLength = length;
                        skipPayload(length);
                        break;
                    }
                    case 0x1c: {
                        length = adjustSegmentLength(length);
                        // For heap dump segments, the range starts at the first segment's 9-byte
                        // header (tag, timestamp, length) and grows to the end of each later
                        // segment. Example: a segment at offset 1000 with length 500 gives
                        // dataStart 1000 and dataLength 509; a following segment at 1509 with
                        // length 100 gives dataLength 1509 + 9 + 100 - 1000 = 618.
                        long oldDataStart = heapReader.getPosition() - 9;
                        if (dataStart == 0) dataStart = oldDataStart;
                        dataLength = (oldDataStart + 9 + length - dataStart);
                        skipPayload(length);
                        break;
                    }
                    default: {
                        skipPayload(length);
                        break;
                    }
                }
            }

            // now remap heap dump frame ids
            for (var trace: traces) {
                // Frame records read after a trace were not yet in frameIdRemap when that trace's
                // FrameIds was built, so every trace is remapped again here. The arrays are
                // changed in place, and because traces can share one FrameIds, a change shows in
                // all of them.
                long[] ids = trace.frames.frameIds;
                for (int i = 0; i < ids.length; i++) {
                    long remapped = frameIdRemap.get(ids[i]);
                    if (remapped != 0) {
                        ids[i] = remapped;
                    }
                }
            }

        }

        // try to detect if heap dump was truncated
        if (!truncated) {
            // If the scan stopped before the end of the file (for example on an early tag 0), the
            // dump is marked truncated. Otherwise, a heap data range that runs past the end of the
            // file is clipped to the file size.
            if (heapReader.getPosition() < heapReader.getSize()) {
                truncated = true;
            } else if (dataStart + dataLength > heapReader.getSize()) {
                dataLength = heapReader.getSize() - dataStart;
                truncated = true;
            }
        }

        processRecords();

        prepareClasses();

        // Each class record is completed with the heap dump version after prepareClasses has run.
        for (ClassRecord klass: getClassDescMap().values()) {
            klass.complete(getHeapDumpVersion());
        }

        completeAnalysis(false, false);
        return true;
    }

    private void registerFrame(Map<FrameRecord, FrameRecord> frameMap, RemapTable frameIdRemap) throws IOException {
        // a frame identical to an earlier one is remapped to the earlier frame's id
        final var frame = new FrameRecord(heapReader);
        // FrameRecord equality ignores frameId. For example, frames 7 and 9 with the same name,
        // signature, class serial and line leave only 7 in frames and map 9 to 7 in frameIdRemap.
        FrameRecord existing = frameMap.putIfAbsent(frame,  frame);
        if (existing != null) {
            frameIdRemap.put(frame.frameId, existing.frameId);
        } else {
            frames.put(frame.frameId, frame);
        }
    }

    private void skipPayload(long length) throws IOException {
        // When the payload runs past the end of the file, the dump is marked truncated and
        // dataLength becomes the remaining byte count; the position is left unchanged in that
        // case.
        long remaining = heapReader.getSize() - heapReader.getPosition();
        if (length > remaining) {
            truncated = true;
            dataLength = heapReader.getSize() - heapReader.getPosition();
        } else {
            heapReader.skip(length);
        }
    }

    @Override
    protected void resolveGcRoots() throws IOException {
        // This applies only to a partial dump with no GC roots: every class instance becomes a
        // sticky-class root, so the analysis has starting points.
        if (isPartialDump() && gcRootsFile.size() == 0) {
            gcRootsFile = StoreFile.create(getHeapDumpTypes(), gcRootsFile.getFile());
            for (ClassInstance klazz: getInstanceByAddress().values()) {
                gcRootsFile.add(new GcRootDump(ReferenceType.STICKY_CLASS, (int)klazz.getObjectId()));
            }
            gcRootsFile.flush();
            usingClassRoots = true;
            // If there are no classes either, soft references are excluded and the reference store
            // is cleared.
            if (gcRootsFile.size() == 0) {
                includeSoft = false;
                referenceStore.clear();
            }
        }
    }

    @Override
    protected String getWarningMessage() {
        // Returns null when the dump was read fully with real GC roots; the class-roots note is
        // appended to the corruption message only when classes served as roots.
        if (truncated || usingClassRoots) {
            String msg = Messages.getString("snapshot.corrupted.partial.analysis", "The snapshot file seems to be corrupted. It was analyzed as far as possible.");
            if (usingClassRoots) {
                msg += "\n\n" + Messages.getString("snapshot.corrupted.class.roots.only",
                        "No GC roots were found in the snapshot. As a workaround, classes were used as GC roots.\nYou can show all " +
                                "objects in the dump by switching off \"Customize analysis\" -> \"Perform full GC\" in the file chooser.");
            }
            return msg;
        }
        return null;
    }

    private long adjustSegmentLength(long length) {
        // Example: a 5 GB segment that runs to the end of the file has its length read as 1 GB.
        // With 5 GB left, remainingInSegment is 4 GB, a multiple of FOUR_GB, so the returned
        // length is 5 GB. A segment followed by data whose size is not such a multiple keeps its
        // stated length.
        long remainingInFile = heapReader.getSize() - heapReader.getPosition();
        long remainingInSegment = remainingInFile - length;
        if (remainingInSegment >= FOUR_GB && remainingInSegment % FOUR_GB == 0) {
            // If the rest of the file after the segment is a non-zero multiple of 4GB,
            // the segment is extended to the end of the file.
            return length + remainingInSegment;
        } else {
            return length;
        }
    }

    private long readHeader() throws IOException {
        // Example: "JAVA PROFILE 1.0.2" is 18 characters, so readString leaves pos at 19, past the
        // terminating zero. The 4-byte value at 19 goes to initializeCounters, the 8-byte
        // timestamp is read at 23, and the records start at 31.
        if (heapReader.getFile().length() < HprofUtils.HEADER_LENGTH) throw new IOException("file to short");
        long[] pos = new long[1];
        String version = HprofUtils.readString(heapReader, pos, HprofUtils.HEADER_LENGTH);
        if (!HprofUtils.VERSION_1_0_1.equals(version) && !HprofUtils.VERSION_1_0_2.equals(version) && !HprofUtils.VERSION_1_0_3.equals(version)) {
            throw new IOException("Invalid format");
        }
        int enc = heapReader.readIntAt(pos[0]);
        initializeCounters(enc, enc);
        pos[0] += 4;
        this.timestamp = heapReader.readLongAt(pos[0]);
        pos[0] += 8;
        return pos[0];
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Reads exactly length bytes at the current position and decodes them as UTF-8.
     */
    private String readUtf8(int length) {
        byte[] bytes = new byte[length];
        heapReader.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void iterateObjects(AbstractHeapAnalysis.ReferenceScope referenceScope, AbstractHeapAnalysis.HeapVisitor heapVisitor, ObjectVisitor visitor) throws IOException {
        // Walks the heap data range one sub-record at a time; the start offset is taken before the
        // tag is read, so that roots and objects can be re-read from their tag byte.
        heapReader.setPosition(dataStart);
        try {
            final GcRootDump root = new GcRootDump();
            long limit = dataStart + dataLength;
            while (heapReader.getPosition() < limit) {
                int type = heapReader.readUnsignedByte();
                long start = heapReader.getPosition() - 1;
                if (type == 0x1c) {
                    // Heap segment
                    heapReader.skipBytes(8);
                } else if (type == 0x2c) {
                    // Heap end
                    heapReader.setPosition(limit);
                    break;
                } else if (type == 0x90) {
                    heapReader.skipBytes(getHeapDumpVersion());
                } else if (type == 0xfe) {
                    heapReader.skipBytes(4 + getHeapDumpVersion());
                } else if (InspectorBundle.isRootTag(type)) {
                    // One GcRootDump is refilled for every root, so each visitRoot call sees the
                    // current root's values only until the next root is read.
                    heapReader.setPosition(start);
                    root.readFrom(this);
                    heapVisitor.visitRoot(root);
                } else {
                    heapReader.setPosition(start);
                    // startObject receives the offset of the object's tag byte, and the position
                    // is rewound so that readContents reads from that tag.
                    heapVisitor.startObject(start);
                    heapVisitor.visitObject(readContents(referenceScope, false, visitor));
                }
            }
        } catch (Exception e){
            // A read that fails at end of file marks the dump truncated and ends the walk without
            // an error; any other failure propagates.
            if ((e instanceof ReadException && e.getCause() instanceof EOFException) ||
                    (e instanceof ArrayIndexOutOfBoundsException && heapReader.isAtEnd())) {
                truncated = true;
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns "unknown" for ids that are absent from the current string table.
     */
    public String getString(long id) {
        String s = strings.get(id);
        return s != null ? s : "unknown";
    }

    @Override
    protected DataPool getStackContext(long id) throws IOException {
        // A negative id is matched against thread-object GC roots to find its thread serial. Any
        // other id is looked up as an analysis thread, and only ThreadEntry threads contribute.
        // The serial or index then selects the dump source added to the pool; a serial of -1, or
        // no match, adds nothing.
        var pool = getDataSetCache(false);
        if (id < 0) {
            Long threadSerial = gcRootsFile.find(e -> {
                if (e.getType() != ReferenceType.THREAD_OBJECT || e.getObjectId() != id) return null;
                return e.getThreadSerial();
            });
            if (threadSerial != null) {
                int dumpSourceId = (int) (long) threadSerial;
                if (dumpSourceId != -1) {
                    pool.add(getDumpSource(dumpSourceId), dumpSourceId);
                }
            }
        } else {
            ThreadRecord thread = getAnalysis().getThread(id);
            if (thread instanceof ThreadEntry) {
                int dumpSourceId = ((ThreadEntry)thread).getIndex();
                pool.add(getDumpSource(dumpSourceId), dumpSourceId);
            }
        }
        return pool;
    }

    @Override
    public void saveCache(IndexWriter writer) throws IOException {
        // Fields are written in the exact order that loadCache reads them back, so the two methods
        // must change together.
        DataOutputStream out = new DataOutputStream(new BufferedFileStream(new FileOutputStream(new File(getAnalysisDir(), CACHE_FILE_NAME))));

        out.writeLong(timestamp);
        out.writeBoolean(truncated);
        out.writeBoolean(usingClassRoots);

        Collection<ClassRecord> classDescs = getClassDescMap().values();
        out.writeInt(classDescs.size());
        for (ClassRecord desc: classDescs) {
            // Class records that are not already ClassDefinitions are copied into one, so every
            // entry is written in the form that loadCache reads.
            if (desc instanceof ClassDefinition) {
                ((ClassDefinition) desc).write(out);
            } else {
                new ClassDefinition(desc).write(out);
            }
        }

        FrameRef[] frameRefs = getFrameRefs().toArray();
        out.writeInt(frameRefs.length);
        for (FrameRef frameRef: frameRefs) {
            frameRef.write(out);
        }

        Collection<ThreadRecord> threadDescs = getAnalysis().getThreads();
        out.writeInt(threadDescs.size());
        // Every analysis thread is cast to ThreadEntry, so a thread of another type throws
        // ClassCastException here.
        for (ThreadRecord desc: threadDescs) {
            ((ThreadEntry)desc).write(out);
        }

        synchronized (threads) {
            out.writeInt(threads.size());
            for (ThreadDump2 thread: threads.values()) {
                thread.write(out, true);
            }
            // Each aliasRoots entry is written as its key and the dump's id; loadCache links them
            // again through threads, which holds the alias dumps under that id.
            out.writeInt(aliasRoots.size());
            IndexIterator iterator = aliasRoots.entries().iterator();
            while (iterator.hasNext()) {
                LongMap.Entry<ThreadDump2> entry = (LongMap.Entry<ThreadDump2>) iterator.next();
                out.writeLong(entry.getKey());
                out.writeLong(entry.getValue().getId());
            }
        }
        out.writeLong(dataStart);
        out.writeLong(dataLength);
        out.close();
    }

    @Override
    protected void loadCache() throws IOException {
        // strings starts empty because the cache holds no string table.
        strings = new LongHashMap<>();
        try (var file = new ReaderUtil(new BufferedReadStream(new FileInputStream(new File(getAnalysisDir(), CACHE_FILE_NAME))), 8)) {
            timestamp = file.readLong();
            truncated = file.readBoolean();
            usingClassRoots = file.readBoolean();
            LongMap<ClassRecord> classDescs = getClassDescMap();
            int n = file.readInt();
            for (int i = 0; i < n; i++) {
                ClassDefinition desc = new ClassDefinition(file, heapItemLookup);
                classDescs.put(desc.getId(), desc);
            }

            n = file.readInt();
            for (int i = 0; i < n; i++) {
                FrameRef frameRef = new FrameRef().read(file, heapItemLookup);
                getFrameRefs().add(frameRef);
            }

            AbstractAnalysis analysis = (AbstractAnalysis) getAnalysis();
            n = file.readInt();
            for (int i = 0; i < n; i++) {
                analysis.addThread(new ThreadEntry().read(file));
            }
            n = file.readInt();
            synchronized (threads) {
                for (int i = 0; i < n; i++) {
                    var t = new ThreadDump2();
                    // Threads are restored before the alias pairs, so each pair's dump id can be
                    // found in threads; a pair whose id is missing is dropped.
                    t.read(file, ReadContext.HPROF, -1);
                    threads.put(t.getId(), t);
                }
                n = file.readInt();
                for (int i = 0; i < n; i++) {
                    long aliasId = file.readLong();
                    long serial = file.readLong();
                    var dump = threads.get(serial);
                    if (dump != null) {
                        aliasRoots.put(aliasId, dump);
                    }
                }
            }

            dataStart = file.readLong();
            dataLength = file.readLong();
        }
        // The superclass restores its own state after this class's fields have been read.
        super.loadCache();
    }

    @Override
    public ProfilingData createResponse(CommandType type, ProfileSerializable bufReader) throws IOException {
        // The superclass answers first. Only THREAD_DUMP is handled here, and any other type
        // yields null.
        ProfilingData super_result = super.createResponse(type, bufReader);
        if (super_result != null) return super_result;

        switch (type) {
            case THREAD_DUMP: {
                synchronized(threads) {
                    // The values are copied under the lock, so the response lists the dumps
                    // present at this moment, alias dumps included.
                    return new ThreadDumpResponse(Collections.singletonList(new ThreadDump(getTimestamp(), new ArrayList<>(threads.values()))));
                }
            }
        }
        return null;
    }

    @Override
    public boolean supportsRootSearch() {
        return true;
    }

    /**
     * True once any thread or alias dump exists.
     */
    public boolean hasRoots() {
        synchronized(threads) {
            return !threads.isEmpty();
        }
    }

    /**
     * Returns a view of the root's frames from startFrame on, or null for an unknown root, with
     * negative ids treated as alias roots. A startFrame beyond the list size makes subList throw
     * IndexOutOfBoundsException.
     */
    public List<FrameLocation> getStackFrames(long rootId, int startFrame) {
        ThreadDump2 dump;
        synchronized(threads) {
            if (rootId < 0) {
                dump = aliasRoots.get(rootId);
            } else {
                dump = threads.get(rootId);
            }
        }
        if (dump == null) return null;
        List<FrameLocation> list = dump.getFrames();
        return list.subList(startFrame, list.size());
    }

    /**
     * The frame-id list of one stack trace, equal by array content so it can serve as a key for
     * interning. Ids already known to be duplicates are replaced while reading.
     */
    private static class FrameIds {

        final long[] frameIds;

        FrameIds(AbstractBuffer buf, RemapTable frameIdRemap) throws IOException {
            // Reads a count, then that many ids. A remap result of 0 means there is no entry, so
            // the id as read is kept.
            int count = buf.readInt();
            frameIds = new long[count];
            for (int i = 0; i < frameIds.length; i++) {
                long id = buf.readId();
                long remapped = frameIdRemap.get(id);
                frameIds[i] = remapped != 0 ? remapped : id;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FrameIds frameIds1 = (FrameIds) o;
            if (!Arrays.equals(frameIds, frameIds1.frameIds)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(frameIds);
        }
    }

    /**
     * One stack trace record: its serial, the serial of its thread and its interned frame ids.
     */
    private static class StackTraceRecord {

        final int traceSerial;
        final int threadSerial;
        final FrameIds frames;

        StackTraceRecord(AbstractBuffer buf, Map<FrameIds, FrameIds> stackTraceRemap, RemapTable frameIdRemap) throws IOException {
            this.traceSerial = buf.readInt();
            this.threadSerial = buf.readInt();
            // computeIfAbsent with identity returns an earlier equal FrameIds when there is one,
            // so identical stacks share one array.
            this.frames = stackTraceRemap.computeIfAbsent(new FrameIds(buf, frameIdRemap), Function.identity());
        }
    }

    /**
     * One stack frame record; classId holds the class serial that is used to look up classes.
     */
    private static class FrameRecord {

        final long frameId;
        final long nameId;
        final long signatureId;
        final int classId;
        final int lineNumber;

        /**
         * Fields are read in record order; the source-file id is read only to move past it.
         */
        public FrameRecord(AbstractBuffer buf) throws IOException {
            frameId = buf.readId();
            nameId = buf.readId();
            signatureId = buf.readId();
            buf.readId(); // source file
            classId = buf.readInt();
            lineNumber = buf.readInt();
        }

        /**
         * Equality and the hash leave out frameId, so registerFrame treats records that differ
         * only in id as duplicates.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            var that = (FrameRecord) o;
            return this.nameId == that.nameId &&
                    this.signatureId == that.signatureId &&
                    this.classId == that.classId &&
                    this.lineNumber == that.lineNumber;
        }

        @Override
        public int hashCode() {
            int result = Long.hashCode(nameId);
            result = 31 * result + Long.hashCode(signatureId);
            result = 31 * result + classId;
            result = 31 * result + lineNumber;
            return result;
        }
    }
}
