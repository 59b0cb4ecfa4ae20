package com.zendeno.core.engine.hprof;

import com.zendeno.agent.stream.AnalysisDataInput;
import com.zendeno.agent.stream.AnalysisDataOutput;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.e.instance.ThreadLocator;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.AnalysisOptions;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.engine.HeapItemRef;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.engine.ReadContext;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.hprof.HprofRecordParser;
import com.zendeno.core.hprof.heap.ClassDefinition;
import com.zendeno.core.hprof.heap.GcRootDump;
import com.zendeno.core.mapping.RecordingWriter;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap.Entry;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Heap analysis of an HPROF file. The first pass over the top-level records keeps the strings, the
 * classes of the LOAD CLASS records (registered with the source's class registry), the stack
 * traces and the positions of the heap dump segments; the engine then walks the sub-records of
 * those segments with the hprof record readers.
 */
public class HprofHeapAnalysis extends AbstractHeapAnalysis {

    /**
     * Class of instance records whose class id has no LOAD CLASS record; registered under
     * Long.MAX_VALUE.
     */
    public static final ClassRecord FALLBACK_CLASS = new ClassDefinition(id -> null, "UnknownClass", Long.MAX_VALUE);

    private static final int TAG_STRING = 0x01;
    private static final int TAG_LOAD_CLASS = 0x02;
    private static final int TAG_STACK_FRAME = 0x04;
    private static final int TAG_STACK_TRACE = 0x05;
    private static final int TAG_HEAP_DUMP = 0x0C;
    private static final int TAG_HEAP_DUMP_SEGMENT = 0x1C;
    private static final int TAG_HEAP_DUMP_END = 0x2C;

    private final Long2ObjectMap<String> strings = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectMap<FrameLocation> frames = new Long2ObjectOpenHashMap<>();
    /**
     * Stack trace of each thread, keyed by thread serial number.
     */
    private final Int2ObjectMap<List<FrameLocation>> threadTraces = new Int2ObjectOpenHashMap<>();
    /**
     * Start and length of the body of each heap dump (segment) record.
     */
    private final List<long[]> segments = new ArrayList<>();
    private long timestamp;

    /**
     * Opens the HPROF file; blocks until the dump is indexed (see AbstractHeapAnalysis.initialize).
     * The analysis is kept next to the file (file + ".analysis") when storeAnalysis is true.
     */
    public HprofHeapAnalysis(BaseConnection source, boolean storeAnalysis, AnalysisOptions options, File file,
                             RecordingWriter mapper, boolean structureOnly) throws IOException {
        super(file, 0, file.length(), source, ReadContext.DEFAULT, source.getProtocolVersion(), new HprofRecordParser(),
                structureOnly, mapper);
        initialize(options, file, storeAnalysis);
    }

    /**
     * Header: "JAVA PROFILE 1.0.x" with a 0 byte, the id size (u4) and the dump time in ms (u8).
     * Then records: tag (u1), time offset (u4), body length (u4), body.
     */
    @Override
    protected boolean doLoad() throws IOException {
        heapReader.setPosition(0);
        StringBuilder format = new StringBuilder();
        for (int b = heapReader.readUnsignedByte(); b != 0; b = heapReader.readUnsignedByte()) {
            format.append((char) b);
        }
        String version = format.toString();
        if (!version.equals("JAVA PROFILE 1.0.1") && !version.equals("JAVA PROFILE 1.0.2") && !version.equals("JAVA PROFILE 1.0.3")) {
            throw new IOException("Invalid format");
        }
        int idSize = heapReader.readInt();
        setFormat(idSize, idSize);
        timestamp = heapReader.readLong();
        // Weak references are always included for HPROF snapshots.
        includeWeakRefs = true;
        getDumpSource().getClassRegistry().addClassDesc(FALLBACK_CLASS);

        long length = heapReader.getLength();
        while (heapReader.getPosition() < length) {
            checkCancelled();
            int tag = heapReader.readUnsignedByte();
            // Tag 0 ends the records early (a truncated file).
            if (tag == 0) {
                break;
            }
            heapReader.skipBytes(4);
            long bodyLength = heapReader.readUnsignedInt();
            long body = heapReader.getPosition();
            switch (tag) {
                case TAG_STRING:
                    long stringId = heapReader.readPointer();
                    byte[] bytes = new byte[(int) (bodyLength - idSize)];
                    heapReader.readFully(bytes);
                    strings.put(stringId, new String(bytes, StandardCharsets.UTF_8));
                    break;
                case TAG_LOAD_CLASS:
                    getDumpSource().getClassRegistry().addClassDesc(new ClassDefinition(this, classLookup));
                    break;
                case TAG_STACK_FRAME:
                    // frame id, method name, signature and source file ids, class serial, line
                    long frameId = heapReader.readPointer();
                    heapReader.skipBytes(3 * idSize + 4);
                    frames.put(frameId, new FrameLocation(frameId, (short) heapReader.readInt()));
                    break;
                case TAG_STACK_TRACE:
                    // serial, thread serial, frame count, frame ids
                    heapReader.skipBytes(4);
                    int threadSerial = heapReader.readInt();
                    int frameCount = heapReader.readInt();
                    List<FrameLocation> trace = new ArrayList<>(frameCount);
                    for (int i = 0; i < frameCount; i++) {
                        FrameLocation frame = frames.get(heapReader.readPointer());
                        if (frame != null) {
                            trace.add(frame);
                        }
                    }
                    if (threadSerial != 0) {
                        threadTraces.put(threadSerial, trace);
                    }
                    break;
                case TAG_HEAP_DUMP:
                case TAG_HEAP_DUMP_SEGMENT:
                    segments.add(new long[]{body, bodyLength});
                    break;
                default:
                    break;
            }
            heapReader.setPosition(body + bodyLength);
        }

        initClassDescsByType();
        scanHeapDump();
        // Field data is known only after the class dump records were read by the scan.
        for (ClassRecord classDesc : getClassDescs().values()) {
            classDesc.computeSizes(getFormatVersion());
        }
        calculateReferences(!isPartialDump(), true);
        return true;
    }

    /**
     * Sub-record tags 0x20 to 0x23 (and 0xC3, a primitive array without data) are objects; 0x90
     * (an id) and 0xFE (u4 and an id) carry no object and are skipped; all others are gc roots.
     */
    @Override
    public void visit(VisitMode mode, HeapVisitor visitor, ObjectVisitor referenceVisitor) throws IOException {
        for (long[] segment : segments) {
            long end = segment[0] + segment[1];
            heapReader.setPosition(segment[0]);
            while (heapReader.getPosition() < end) {
                long position = heapReader.getPosition();
                int tag = heapReader.readUnsignedByte();
                // The readers start at the tag byte.
                heapReader.setPosition(position);
                if (tag == TAG_HEAP_DUMP_END) {
                    break;
                } else if (tag == 0x90) {
                    heapReader.setPosition(position + 1 + getIdSize());
                } else if (tag == 0xFE) {
                    heapReader.setPosition(position + 1 + 4 + getIdSize());
                } else if ((tag >= 0x20 && tag <= 0x23) || tag == 0xC3) {
                    visitor.visitAddress(position);
                    visitor.visitItem(readHeapItemCached(mode, false, referenceVisitor));
                } else {
                    // A new root each time: the roots file keeps the objects it is given.
                    HeapItemRef gcRoot = new GcRootDump();
                    gcRoot.readRoot(this);
                    visitor.visitGcRoot(gcRoot);
                }
            }
        }
    }

    /**
     * What a stored analysis needs besides the engine's state, read back by readExtra in the same
     * order: timestamp, the class definitions (ClassDefinition.writeTo), the heap dump segments and
     * the thread stack traces.
     */
    @Override
    protected void writeExtra(AnalysisDataOutput output) throws IOException {
        output.writeLong(timestamp);
        ClassRecord[] classDescs = heapDumpSource.getClassRegistry().getClassDescs();
        output.writeInt(classDescs.length);
        for (ClassRecord classDesc : classDescs) {
            (classDesc instanceof ClassDefinition ? (ClassDefinition) classDesc : new ClassDefinition(classDesc)).writeTo(output);
        }
        output.writeInt(segments.size());
        for (long[] segment : segments) {
            output.writeLong(segment[0]);
            output.writeLong(segment[1]);
        }
        output.writeInt(threadTraces.size());
        for (Entry<List<FrameLocation>> trace : threadTraces.int2ObjectEntrySet()) {
            output.writeInt(trace.getIntKey());
            output.writeInt(trace.getValue().size());
            for (FrameLocation frame : trace.getValue()) {
                output.writeLong(frame.getMethodId());
                output.writeShort(frame.getLineNumber());
            }
        }
    }

    @Override
    protected void readExtra(AnalysisDataInput input) throws IOException {
        timestamp = input.readLong();
        int classCount = input.readInt();
        for (int i = 0; i < classCount; i++) {
            heapDumpSource.getClassRegistry().addClassDesc(new ClassDefinition(input, classLookup));
        }
        int segmentCount = input.readInt();
        for (int i = 0; i < segmentCount; i++) {
            segments.add(new long[]{input.readLong(), input.readLong()});
        }
        int traceCount = input.readInt();
        for (int i = 0; i < traceCount; i++) {
            int threadSerial = input.readInt();
            int frameCount = input.readInt();
            List<FrameLocation> trace = new ArrayList<>(frameCount);
            for (int j = 0; j < frameCount; j++) {
                trace.add(new FrameLocation(input.readLong(), input.readShort()));
            }
            threadTraces.put(threadSerial, trace);
        }
    }

    @Override
    protected DataPool loadDataSet(long threadId) throws IOException {
        return new ThreadLocator(this).buildGraph(threadId);
    }

    @Override
    public Long2ObjectMap<ClassRecord> getClassDescs() {
        return heapDumpSource.getClassRegistry().getClassesById();
    }

    /**
     * Null for an id that has no STRING record.
     */
    public String getStringById(long id) {
        return strings.get(id);
    }

    /**
     * Time of the dump in milliseconds, from the file header.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * True when the dump carries stack traces of its threads.
     */
    public boolean hasExtendedData() {
        return !threadTraces.isEmpty();
    }

    /**
     * The stack of the thread with the given serial number from frame startFrame on (0 is the
     * innermost frame); empty for an unknown thread. A frame's method id is its STACK FRAME id.
     */
    public List<FrameLocation> getFrameLocations(long threadSerial, int startFrame) {
        List<FrameLocation> trace = threadTraces.get((int) threadSerial);
        if (trace == null) {
            return new ArrayList<>();
        }
        return trace.subList(startFrame, trace.size());
    }
}
