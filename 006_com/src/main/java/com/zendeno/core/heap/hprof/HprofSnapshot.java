/*
 * Builds a heap analysis from an HPROF file. readData checks the header, reads the top-level
 * records into string, class, frame and trace tables, and notes where each heap dump segment lies;
 * processRequest later walks the sub-records inside those segments. Once loading succeeds, load
 * turns thread and frame roots into thread names and deduplicated method records. getFile and
 * readMainDat write and read back class, method and thread data plus the segment positions in one
 * fixed order, and openStream answers string-text requests from the dump itself.
 */
package com.zendeno.core.heap.hprof;

import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.c.request.AbstractListMessage;
import com.zendeno.core.comm.c.request.LongCollectionEntry;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.comm.response.MapMessage;
import com.zendeno.core.comm.response.ProbeInfoResponse;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.ResponseResult;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapItemVisitor;
import com.zendeno.core.analysis.HeapRecord;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.heap.hprof.records.ClassDumpRecord;
import com.zendeno.core.heap.hprof.records.RootRecord;
import com.zendeno.core.heap.tag.HprofTags;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.collections.api.maps.IntObjectHashMap;
import com.zendeno.core.util.collections.lookup.ClassMap;
import com.zendeno.core.util.collections2.lists.ValueCollector;
import com.zendeno.core.store.CacheSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HprofSnapshot extends HeapAnalysis {

    /**
     * Maps the string ids from marker 1 records to their decoded text. load reads it for frame
     * names, and readOffset reads it for lookups.
     */
    private ClassLookup stringTable;
    private ClassLookup objectTable;
    /**
     * Fallback tag map, used only while the superclass returns none. load and readMainDat fill it
     * with ThreadInfo2 entries.
     */
    private Map threadNames;
    /**
     * Fallback metadata map that holds the MethodInfo2 entries, keyed by their ids, built in load
     * or read back in readMainDat.
     */
    private Map methodRecords;
    /**
     * Class records keyed by getInstanceSize2(). load looks frames up here by the int held in
     * FrameRecord.lineNumber.
     */
    private IntObjectHashMap classTable;
    /**
     * Trace records keyed by threadSerial, so a later trace with the same thread serial replaces
     * an earlier one.
     */
    private IntObjectHashMap traceTable;
    private ClassLookup frameTable;
    public static boolean debugEnabled = true;
    /**
     * Parallel lists: entry i of subRecordStarts is the body position of one marker 12 or 28
     * record, and entry i of subRecordLengths is its length. The two must always be added to
     * together.
     */
    private ValueCollector subRecordStarts;
    private ValueCollector subRecordLengths;
    private static final String HPROF_FILE_NAME = "hprof.dat";
    /**
     * The long read from the header right after the version int. It stays 0 until readData has
     * run.
     */
    private long indexOffset;
    /**
     * When set, this is the file actually analysed, and it is deleted on close.
     */
    private File tempFile;

    /**
     * The superclass analyses tempFile when one is given and file otherwise. It gets an
     * IdentityIdMapper, so internal ids equal the addresses in the dump.
     */
    public HprofSnapshot(AbstractConnection connection, CommConfig commConfig, int commandFlags, File file, File tempFile) throws IOException {
        super(tempFile != null ? tempFile : file, connection, new IdentityIdMapper(), 0, new HeapRecordReader(), commConfig, commandFlags, file);
        this.tempFile = tempFile;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // If delete fails and the file still exists, deletion is requested for when the JVM exits.
        // A file that is already gone is left alone.
        if ((tempFile != null) && !tempFile.delete() && tempFile.exists()) {
            tempFile.deleteOnExit();
        }
    }

    @Override
    public Map getTags() {
        // The fallback map is created once and reused, so puts made through getTags accumulate
        // across calls.
        Map map = super.getTags();
        if (map == null) {
            if (threadNames == null) {
                threadNames = new HashMap();
            }
            map = threadNames;
        }
        return map;
    }

    @Override
    public Map getMetadata() {
        Map map = super.getMetadata();
        if (map == null) {
            if (methodRecords == null) {
                methodRecords = new HashMap();
            }
            map = methodRecords;
        }
        return map;
    }

    /**
     * Same fallback, backed by a ClassMap.
     */
    @Override
    public ClassLookup getClassIndex() {
        ClassLookup map = super.getClassIndex();
        if (map == null) {
            if (objectTable == null) {
                objectTable = new ClassMap();
            }
            map = objectTable;
        }
        return map;
    }

    @Override
    protected boolean load() throws IOException {
        // Method records are built only after the superclass load succeeds. They draw on
        // traceTable, frameTable, stringTable and classTable, which readData fills.
        boolean success = super.load();

        if (success) {
            // Method ids start at 1. The 0 written into a root whose frame lacks a name, signature
            // or type therefore never matches a real method.
            long id = 1L;
            // The map is ordered by RecordComparator, so frames naming the same method, signature
            // and declaring class share one MethodInfo2 and one id.
            TreeMap<MethodInfo2, MethodInfo2> records = new TreeMap(new RecordComparator(this));
            for (HeapRecord extra : (List<HeapRecord>)getExtras()) {
                if (extra.getType() == ReferenceKind.THREAD_OBJECT) {
                    // For a thread root, the offset holds the item index of the thread object. A
                    // value of -1 means there is none, and the thread gets no tag.
                    int serializedName = (int)extra.getOffset();
                    if (serializedName != -1) {
                        String name = getSerializedItem(serializedName);
                        getTags().put(extra.getStart(), new ThreadInfo2(Long.valueOf(extra.getStart()), name));
                    }
                }

                if (extra.getType() == ReferenceKind.THREAD_OBJECT ||
                        extra.getType() == ReferenceKind.JAVA_FRAME ||
                        extra.getType() == ReferenceKind.JNI_LOCAL) {
                    // The root's start is the key into traceTable, and its end is an index into
                    // that trace's frameIds, used only when it lies between 0 and frameIds.length
                    // - 1. Example: a trace with 3 frames and a root end of 1 reads frameIds[1];
                    // if that frame resolves to method id 4, the root's end becomes 4.
                    TraceRecord obj = (TraceRecord)traceTable.get((int)extra.getStart());
                    if (obj != null && obj.frameIds.length > extra.getEnd() && extra.getEnd() >= 0L) {
                        FrameRecord frame = (FrameRecord)frameTable.get(obj.frameIds[(int)extra.getEnd()]);
                        if (frame != null) {
                            // Both ids that follow frameId are looked up in stringTable, and the
                            // frame's int value is looked up in classTable. Any of these lookups
                            // can yield null.
                            MethodInfo2 record = new MethodInfo2(Long.valueOf(id), (String)stringTable.get(frame.classId),
                                    (String)stringTable.get(frame.methodId),
                                    (HeapClassData)classTable.get(frame.lineNumber));

                            // This null check must come before records.get, because
                            // RecordComparator dereferences the name, signature and declaring type
                            // without checking for null.
                            if ((record.getDeclaringType() != null) && (record.getMethodName() != null) && (record.getMethodSignature() != null)) {
                                MethodInfo2 recorded = records.get(record);
                                if (recorded == null) {
                                    getMetadata().put(record.getId(), record);
                                    records.put(record, record);
                                    id++;
                                    recorded = record;
                                }
                                // From here on, the root's end holds a method id instead of a
                                // frame index. A root whose trace or frame is missing keeps its
                                // original end.
                                extra.setEnd(recorded.getId().longValue());
                            } else {
                                extra.setEnd(0L);
                            }
                        }
                    }
                }
            }
        }

        return success;
    }

    /**
     * Finds the position of the name field declared by java.lang.Thread, reads the reference at
     * that same position, and joins the elements of the array it points to. Any miss returns
     * "<unknown>": no such field, a -1 reference, or a target that is not an ArrayElement.
     */
    private String getSerializedItem(int index) throws IOException {

        HeapItemDump s = loadItemWithLinks(index);
        int nameIndex = -1;

        for (int i = 0; i < s.getClassInfo().getAllInstanceFields().size(); i++) {
            HeapFieldDescriptor descriptor = (HeapFieldDescriptor)s.getClassInfo().getAllInstanceFields().get(i);
            HeapClassData definingClass = descriptor.getDefiningClass();
            if (definingClass != null && "java.lang.Thread".equals(definingClass.getClassName()) &&
                    "name".equals(descriptor.getName())) {
                nameIndex = i;
                break;
            }
        }

        if (nameIndex > -1) {
            // getReferences is indexed in the same order as getAllInstanceFields, and the stored
            // value must be a Long.
            int name = ((Long)s.getReferences().get(nameIndex)).intValue();
            if (name != -1) {
                HeapItemDump deserializedObject = loadItemWithLinks(name);
                if (deserializedObject instanceof ArrayElement) {
                    StringBuilder builder = new StringBuilder();
                    for (Object ref : deserializedObject.getReferences()) {
                        // Each element is appended through its toString, so Character elements
                        // contribute their character.
                        builder.append(ref);
                    }
                    return builder.toString();
                }
            }
        }

        return "<unknown>";
    }

    @Override
    protected boolean readData() throws IOException {
        // updateExport validates the header and returns the position of the first record, and all
        // reading below starts there.
        long heapPosition = updateExport();
        eagerObjects = true;

        heapReader.seek(heapPosition);

        // The tables are replaced rather than cleared, so a repeated readData starts empty.
        stringTable = new ClassMap();
        subRecordStarts = new ValueCollector(new long[0]);
        subRecordLengths = new ValueCollector(new long[0]);
        classTable = new IntObjectHashMap();
        traceTable = new IntObjectHashMap();
        frameTable = new ClassMap();
        ClassLookup classNameIndex = getClassIndex();

        long absoluteEnd = heapReader.getEnd();

        while (heapReader.getPosition() < absoluteEnd) {
            // Each top-level record is a one-byte marker, four skipped bytes and an unsigned
            // four-byte body length. Every case must leave the reader exactly at the end of the
            // body for the next iteration.
            byte marker = heapReader.readByte();
            heapReader.skipBytes(4);
            // Masking keeps lengths of 2^31 and above positive: bytes FF FF FF FF give 4294967295
            // instead of -1.
            long payloadSize = heapReader.readInt() & 0xFFFFFFFFL;
            switch (marker) {
                case 1:
                    long offset2 = heapReader.readId();
                    // The text length is the body length minus one id, e.g. 12 - 8 = 4 bytes with
                    // 8-byte ids. A negative, oversized or past-the-end length throws before any
                    // allocation.
                    long stringSize = payloadSize - heapReader.getIdSize();
                    if (stringSize < 0L || stringSize > Integer.MAX_VALUE ||
                            stringSize > absoluteEnd - heapReader.getPosition()) {
                        throw new IOException("Invalid string record");
                    }
                    String decodedString = findSmallObjects((int)stringSize);
                    stringTable.put(offset2, decodedString);
                    break;
                case 2:
                    // The class record reads its own body through this analysis. It is registered
                    // under its class id in the class index and under getInstanceSize2() in
                    // classTable.
                    ClassDumpRecord classRecord = new ClassDumpRecord(this, classNameIndex);
                    classNameIndex.put(classRecord.getClassId(), classRecord);
                    classTable.put(classRecord.getInstanceSize2(), classRecord);
                    break;
                case 4:
                    FrameRecord frameRecord = new FrameRecord(heapReader);
                    frameTable.put(frameRecord.frameId, frameRecord);
                    break;
                case 5:
                    TraceRecord traceRecord = new TraceRecord(heapReader);
                    traceTable.put(traceRecord.threadSerial, traceRecord);
                    break;
                case 12:
                case 28:
                    // These bodies are not parsed now. Their position and length are recorded for
                    // processRequest, and the body is skipped.
                    subRecordStarts.add(heapReader.getPosition());
                    subRecordLengths.add(payloadSize);
                    heapReader.skipBytesLong(payloadSize);
                    break;
                default:
                    // Unknown markers are skipped by length, so other record kinds do not break
                    // the walk.
                    heapReader.skipBytesLong(payloadSize);
                    break;
            }
        }

        loadIndexes();

        runLoadPhase(true);
        // Sizes are computed only after the load phase, once every class is in the index.
        for (HeapClassData aClass : (Collection<HeapClassData>)getClassIndex().values()) {
            aClass.computeSizes(getVersion());
        }

        if (!this.compactMode) {
            rebuild(false, false);
        }

        // Always returns true; failures surface as IOException or RuntimeException instead.
        return true;
    }

    @Override
    protected HeapRecord createItemReader() {
        return new RootRecord();
    }

    private long updateExport() throws IOException {
        // A file shorter than HEADER_LENGTH is rejected before any header byte is read.
        if (heapReader.getFile().length() < HprofFormat.HEADER_LENGTH) {
            throw new IOException("file to short");
        }

        long[] offset = new long[1];
        // The label must exactly match one of the three accepted version strings. The read stops
        // at the first zero byte or after HEADER_LENGTH characters.
        String label = HprofFormat.readCString(heapReader, offset, HprofFormat.HEADER_LENGTH);
        if (!HprofFormat.VERSION_1_0_1.equals(label) && !HprofFormat.VERSION_1_0_2.equals(label) &&
                !HprofFormat.VERSION_1_0_3.equals(label)) {
            throw new IOException("Invalid format");
        }

        // After the label come a four-byte int, passed to setAnalysisVersion, and an eight-byte
        // long, kept in indexOffset. Example: the 18-character label ends at offset 19, the int
        // fills 19 to 22, the long fills 23 to 30, and 31 is returned.
        setAnalysisVersion(heapReader.readIntAt(offset[0]));
        offset[0] += Integer.SIZE / 8;
        indexOffset = heapReader.readLongAt(offset[0]);
        offset[0] += Long.SIZE / 8;
        return offset[0];
    }

    /**
     * Returns the header long saved in indexOffset.
     */
    public long closeStreams() {
        return indexOffset;
    }

    private String findSmallObjects(int size) throws IOException {
        // Reads exactly size bytes from the current position and decodes them as UTF-8. The catch
        // cannot fire, because every Java platform supports UTF-8.
        byte[] buf = new byte[size];
        heapReader.readFully(buf);
        try {
            return new String(buf, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void processRequest(HeapItemVisitor itemVisitor, ObjectSink names) throws IOException {
        // Walks every recorded segment in order. The inner loop runs while fewer than length bytes
        // past start have been consumed, so each branch must advance by exactly one sub-record.
        for (int i = 0; i < subRecordStarts.size(); i++) {
            long start = subRecordStarts.get(i);
            long length = subRecordLengths.get(i);
            heapReader.seek(start);
            while (heapReader.getPosition() - start < length) {
                int tag = heapReader.readUnsignedByte();
                // The tag byte is read and the reader then steps back onto it, so RootRecord and
                // getItemLoaded parse the sub-record from its first byte.
                long offset = heapReader.getPosition() - 1L;
                heapReader.seek(offset);
                // these sub-records are skipped without being reported
                if (tag == 144) {
                    heapReader.skipBytes(1 + getVersion());
                } else if (tag == 254) {
                    heapReader.skipBytes(1 + getVersion() + 4);
                } else if (HprofTags.isObjectTag(tag)) {
                    // Object-tag sub-records are parsed into a RootRecord and passed whole to
                    // visitRecord.
                    RootRecord referenceImpl = new RootRecord();
                    referenceImpl.process(this);
                    itemVisitor.visitRecord(referenceImpl);
                } else {
                    // Any other sub-record is reported first by its start offset, then as the item
                    // that getItemLoaded reads from there.
                    itemVisitor.visitLong(offset);
                    itemVisitor.visitItem(getItemLoaded(names), false);
                }
            }
        }
    }

    @Override
    public ResponseResult openStream(EvalRequestType commandType, Message importStream) throws IOException {
        // The superclass answers first, and this class fills in only when it returns no response.
        ResponseResult base = super.openStream(commandType, importStream);
        if ((base != null) && (base.getResponse() != null)) {
            return base;
        }

        switch (commandType) {
            case GET_PROBE_DESCRIPTIONS:
                return new ResponseResult(new ProbeInfoResponse(true));
            case HEAP_DUMP_DATA_TO_STRING:
                // No agent to ask: the heap walker's String labels are read from the dump's String
                // objects (entry keys are their indices).
                MapMessage labels = new MapMessage();
                // The message must be an AbstractListMessage of LongCollectionEntry items, or a
                // ClassCastException follows. Each key is narrowed to an int item index, and a
                // string whose text cannot be read maps to null.
                for (Object entry : ((AbstractListMessage) importStream).getEntries()) {
                    long index = ((LongCollectionEntry) entry).getKey();
                    labels.getValues().put(index, readStringText((int) index));
                }
                return new ResponseResult(labels);
        }

        // Any other command type gets an empty result.
        return new ResponseResult(null);
    }

    /**
     * The text of a java.lang.String: its value array, char[] or (compact strings) byte[] with
     * coder 0 = Latin-1, 1 = UTF-16 in the dumping JVM's (little-endian) byte order.
     */
    private String readStringText(int index) throws IOException {
        HeapItemDump s = loadItemWithLinks(index);
        Object value = null;
        Object coder = null;
        // Fields are matched by name only, so a later field named value or coder overwrites an
        // earlier one.
        List fields = s.getClassInfo().getAllInstanceFields();
        for (int i = 0; i < fields.size(); i++) {
            String name = ((HeapFieldDescriptor) fields.get(i)).getName();
            if ("value".equals(name)) value = s.getReferences().get(i);
            else if ("coder".equals(name)) coder = s.getReferences().get(i);
        }
        // The method returns null when the value field is missing, when its reference is -1, or
        // when its target is not an array.
        HeapItemDump array = value instanceof Long && ((Long) value).intValue() != -1 ? loadItemWithLinks(((Long) value).intValue()) : null;
        if (!(array instanceof ArrayElement)) {
            return null;
        }
        List chars = array.getReferences();
        // Without a coder field, or with coder 0, each element is one character. With coder 1,
        // each pair of elements forms one char.
        boolean utf16 = coder instanceof Number && ((Number) coder).intValue() == 1;
        StringBuilder builder = new StringBuilder();
        // A long array's element list ends in a text marker ("more elements"), where the copy stops.
        for (int i = 0; i < chars.size() && !(chars.get(utf16 ? Math.min(i + 1, chars.size() - 1) : i) instanceof String); i += utf16 ? 2 : 1) {
            // Character elements, as in a char[] value, are appended unchanged. Example: UTF-16
            // elements 0x41, 0x00 give (0x41 & 0xff) | (0x00 << 8) = 'A', and a Latin-1 element of
            // -23 gives -23 & 0xff = 233.
            Object c = chars.get(i);
            if (c instanceof Character) builder.append((char) (Character) c);
            else if (utf16) builder.append((char) ((((Number) c).intValue() & 0xff) | ((((Number) chars.get(i + 1)).intValue() & 0xff) << 8)));
            else builder.append((char) (((Number) c).intValue() & 0xff));
        }
        return builder.toString();
    }

    @Override
    protected void closeHeap() {
        heapReader.refresh();
    }

    @Override
    public boolean supports(EvalRequestType commandType, Message importStream) {
        // Every command type is accepted here; openStream answers the ones it does not know with
        // an empty result.
        return true;
    }

    @Override
    public void writeMessage(ProfilingData watcher) {}

    @Override
    public boolean isIncremental() {
        return false;
    }

    public String readOffset(long idOffset) {
        // An unknown string id gives "unknown" instead of null.
        String string = (String)stringTable.get(idOffset);
        return string != null ? string : "unknown";
    }

    @Override
    public File getFile() throws IOException {
        // The side file has four parts in this order: class records, method records, thread
        // records, then the segment starts and lengths as 8-byte longs. Each of the first three
        // parts is preceded by its int count. readMainDat reads the same order, so the two methods
        // must change together.
        DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(getAnalysisDir(),
                HPROF_FILE_NAME))));

        Collection classRecords = getClassIndex().values();
        stream.writeInt(classRecords.size());
        for (HeapClassData classRec : (Collection<HeapClassData>)classRecords) {
            // Classes that were not read from this dump are wrapped in a ClassDumpRecord, so every
            // entry is written in the same format.
            if (classRec instanceof ClassDumpRecord) {
                ((ClassDumpRecord)classRec).write(stream);
            } else {
                new ClassDumpRecord(classRec).write(stream);
            }
        }

        Collection methodRecords = getMetadata().values();
        stream.writeInt(methodRecords.size());
        for (Object methodRecord : methodRecords) {
            ((MethodInfo2)methodRecord).writeTo(stream);
        }
        Collection threadRecords = getTags().values();
        stream.writeInt(threadRecords.size());
        for (Object treadRecord : threadRecords) {
            ((ThreadInfo2)treadRecord).writeTo(stream);
        }

        CacheSerializer.writeLongs(subRecordStarts, 8, stream);
        CacheSerializer.writeLongs(subRecordLengths, 8, stream);

        stream.close();

        // The superclass result is returned only after this file is closed.
        return super.getFile();
    }

    @Override
    protected void readMainDat() throws IOException {
        // The string table is left empty, while the segment lists are refilled from the side file
        // below.
        stringTable = new ClassMap();
        subRecordStarts = new ValueCollector(new long[0]);
        subRecordLengths = new ValueCollector(new long[0]);

        DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(getAnalysisDir(),
                HPROF_FILE_NAME))));
        ClassLookup classNameIndex = getClassIndex();

        // Classes are put into the class index as they are read. Method records are read
        // afterwards with that index, so the class section must come first.
        int numClassDumps = stream.readInt();
        for (int i = 0; i < numClassDumps; i++) {
            ClassDumpRecord classDumpRecord = new ClassDumpRecord(stream, classNameIndex);
            classNameIndex.put(classDumpRecord.getClassId(), classDumpRecord);
        }
        int methodInfos = stream.readInt();
        for (int i = 0; i < methodInfos; i++) {
            MethodInfo2 info = new MethodInfo2().readFrom(stream, classNameIndex);
            getMetadata().put(info.getId(), info);
        }
        int numThreadTags = stream.readInt();
        for (int i = 0; i < numThreadTags; i++) {
            ThreadInfo2 info = new ThreadInfo2().readFrom(stream);
            getTags().put(info.getThreadId(), info);
        }
        CacheSerializer.readLongs(subRecordStarts, stream);
        CacheSerializer.readLongs(subRecordLengths, stream);
        stream.close();

        // The superclass reads its own data after this file is closed.
        super.readMainDat();
    }

}
