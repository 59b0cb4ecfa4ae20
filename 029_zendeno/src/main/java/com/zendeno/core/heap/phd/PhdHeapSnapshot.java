/*
 * Loads a PHD heap dump: it checks the header, scans every record through PhdReader and the record
 * classes, then adds synthetic GC roots. Records encode ids as deltas, so decoding depends on
 * state shared with the record classes. That state is an address cursor, a ring of four recently
 * read class pointers, and the width and padding rules from the header. visit resets the cursor
 * and ring position and rewinds to the first record before each pass. Class metadata lives in the
 * session's class registry and, together with header values, is saved to and restored from a side
 * file in the analysis directory.
 */
package com.zendeno.core.heap.phd;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import com.zendeno.agent.io.IndexWriter;
import com.zendeno.agent.stream.AnalysisDataInput;
import com.zendeno.agent.stream.AnalysisDataOutput;
import com.zendeno.agent.util.BufferedFileStream;
import com.zendeno.agent.util.BufferedReadStream;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.analysis.PhdSession;
import com.zendeno.core.model.comm.messages.inspection.Inspection;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.mapping.RecordingWriter;
import com.zendeno.core.data.ErrorResult;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.duplicate.InspectionDispatcher;
import com.zendeno.core.engine.backref.entries.BackRefEntry;
import com.zendeno.core.engine.backref.entries.BackRefVisitor;
import com.zendeno.core.engine.phd.records.PhdObjectRecord;
import com.zendeno.core.engine.phd.records.PhdRootRecord;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.AnalysisOptions;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.engine.ReadContext;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.heapdump.writer.RecordVisitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.BitSet;
import java.util.Collection;

public class PhdHeapSnapshot extends AbstractHeapAnalysis {
    /**
     * Side file in the analysis directory, written by writeExtra and read by readExtra.
     */
    private static final String DUMP_FILE_NAME = "phd.dat";

    private int version;
    private boolean compressedReferences;
    private String javaVersion;
    /**
     * Stream position of the first record, just after the header; visit rewinds here.
     */
    private long dataStartOffset;
    
    /**
     * Current address, moved by each record's id delta; references are deltas from it but do not
     * move it.
     */
    private transient long addressCursor;
    /**
     * Next candidate id for synthetic array classes; ids already present in the class map are
     * skipped.
     */
    private transient long syntheticIdCounter;
    /**
     * Ring of the last four class pointers read by readAndRememberValue, indexed directly by the
     * short instance form.
     */
    private transient long[] recentValues;
    private transient int recentIndex;

    public PhdHeapSnapshot(PhdSession session, boolean loadInBackground, AnalysisOptions readContext, File inputFile,
            RecordingWriter jfrSink, boolean cheapAnalysisOnly) throws IOException {
        // The read context uses ids and addresses unchanged.
        super(inputFile, 0, inputFile.length(), session, new ReadContext() {
            @Override
            public long mapId(long phdNodeId) {
                return phdNodeId;
            }

            @Override
            public long mapAddress(long address) {
                return address;
            }
        }, session.getProtocolVersion(), new PhdReader(), cheapAnalysisOnly, jfrSink);

        initialize(readContext, inputFile, loadInBackground);
    }

    /**
     * Addresses in the dump are deltas from the previous record, so a record cannot be decoded on
     * its own: the item is rebuilt from its stored record, and the references (item indexes, -1
     * for none) are read from the record file.
     */
    @Override
    protected HeapItem readHeapItemAt(int id, ObjectVisitor fork) throws IOException {
        HeapItem heapItem = readItemByIndex(id, false);
        if (fork != null && fork.accepts(heapItem.getType())) {
            fork.writeCount(heapItem, -1);
            scanRecord(id, new RecordVisitor() {
                @Override
                public boolean visitReference(int referrerId, int referents, boolean isWeak) throws IOException {
                    fork.writeValue(heapItem, referrerId, isWeak, referents);
                    return true;
                }
            });
        }
        return heapItem;
    }

    /**
     * No per-item release is needed, random access is supported and no separate indexes are
     * loaded.
     */
    protected void releaseItem(HeapItem heapItem) {
    }

    protected boolean supportsRandomAccess() {
        return true;
    }
    
    protected void loadIndexes() throws IOException {
    }

    @Override
    protected boolean doLoad() throws IOException {
        readHeader();
        this.includeWeakRefs = false;
        // The dump holds no primitive values.
        this.primitiveData = false;
        this.dataStartOffset = heapReader.getPosition();
        recentValues = new long[4];
        // Synthetic array class ids start at 10 and move past any id already taken.
        syntheticIdCounter = 10;
        // Placeholder classes for the primitive arrays are registered first, so that synthetic
        // array class ids skip their ids; the index is built again once the scan knows the classes.
        initClassDescsByType();
        try {
            scanHeapDump();
        } catch (UnsupportedOperationException e) {
            System.err.println(heapReader.getPosition());
            throw e;
        }
        initClassDescsByType();
        calculateReferences(false, false);
        // Every class becomes a sticky class root.
        for (ClassDump classDump : getClassDumpMap().values()) {
            addRoot(new PhdRootRecord(ReferenceType.STICKY_CLASS, classDump.getId()));
        }
        // First pass over the address map (progress 0-30): an item that the reference store
        // reports as having no references, and that is not a class object, becomes an unknown
        // root.
        getAddressMap().forEachEntry(new BackRefVisitor() {
            Int2ObjectMap<ClassDump> instancesById = PhdHeapSnapshot.this.getInstanceById();
            
            @Override
            public void visit(int id, BackRefEntry entry) {
                if (!PhdHeapSnapshot.this.referenceStore.hasRefs(id, entry)) {
                    if (!instancesById.containsKey(id)) {
                        PhdHeapSnapshot.this.addRoot(new PhdRootRecord(ReferenceType.UNKNOWN, id));
                    }
                }
            }

            @Override
            public void progress(int percent) {
                PhdHeapSnapshot.this.reportProgress(ProgressState.CALCULATING_SYNTHETIC_ROOTS, 30 * percent / 100);
            }
        });
        // colored marks the items the heap walker reached from the roots added so far; the loop
        // below adds a root for each item left unmarked.
        BitSet colored = heapWalker.collectSet(null, ProgressState.CALCULATING_SYNTHETIC_ROOTS, 30L, 40L);
        int lastPercent = 0;
        int addressMapSize = getMapSize();
        // Item indexes run from 0 to addressMapSize - 1. Each unreached id
        // becomes a root and is marked so that what it reaches is not made a root too.
        for (int i = 0; i < addressMapSize; i++) {
            if (!colored.get(i)) {
                addRoot(new PhdRootRecord(ReferenceType.UNKNOWN, i));
                heapWalker.markFrom(colored, i);
            }

            // Progress is checked every 1000 items and mapped to 70-100; e.g. item 2000 of 5000 is
            // 40 percent, reported as 70 + 12 = 82.
            if (i % 1000 == 0) {
                int percent = (int) (i * 100L / addressMapSize);
                if (percent > lastPercent) {
                    reportProgress(ProgressState.CALCULATING_SYNTHETIC_ROOTS, 70 + 30 * percent / 100);
                    lastPercent = percent;
                }
            }
        }
        return true;
    }

    /**
     * The roots are added once the item indexes are known, so a root's object id is its index.
     * The roots are kept in memory until the load ends, so adding one does not write.
     */
    private void addRoot(PhdRootRecord root) {
        root.setIndex((int) root.getObjectId());
        try {
            addGcRoot(root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void visit(AbstractHeapAnalysis.VisitMode type, AbstractHeapAnalysis.HeapVisitor visitor, ObjectVisitor fork) throws IOException {
        // Resetting the cursor and ring position before rewinding makes every pass decode the same
        // ids; values left from a previous pass would shift all deltas.
        addressCursor = 0;
        recentIndex = 0;

        heapReader.setPosition(dataStartOffset);
        
        long heapDumpSize = heapReader.getLength();
        long lastPosition = heapReader.getPosition();
        
        while (lastPosition < heapDumpSize) {
            visitor.visitAddress(lastPosition);
            HeapItem heapItem = readHeapItemCached(type, false, fork);
            
            // Records that produce no item only have their address visited.
            if (heapItem != null) {
                visitor.visitItem(heapItem);
            }
        
            lastPosition = heapReader.getPosition();
        }
    }

    public boolean isVersion6OrLater() {
        return version >= 6;
    }

    /**
     * Header: a UTF magic string, an int version (4, 5 or 6), and an int attribute word (bit 0
     * selects 8-byte pointers, bit 2 must be set, bit 1 marks compressed references). Then come a
     * 0x1 byte, tagged header fields up to tag 0x2, and a 0x2 byte that opens the dump.
     */
    private void readHeader() throws IOException {
        if (heapReader.getFile().length() < 31) {
            throw new IOException("file to short");
        }
        String magic = heapReader.readUTF();
        if (!magic.equals("portable heap dump")) {
            throw new IOException("no valid PHD magic");
        }
        
        // first section
        version = heapReader.readInt();
        if (version != 4 && version != 5 && version != 6) {
            throw new IOException("unknown file version "+version);
        }
        int attributes = heapReader.readInt();
        if ((attributes & 0x1) > 0) {
            setFormat(8, 8);
        } else {
            setFormat(4, 4);
        }
        if ((attributes & 0x4) == 0) {
            throw new IOException("not created by a J9 JVM");
        }
        compressedReferences = (attributes & 0x2) > 0;
        
        if (heapReader.readByte() != 0x1) {
            throw new IOException("wrong start of header tag");
        }
        
        // header tags
        byte tag;
        // Tag 0x4 carries the Java version string, tags 0x1 and 0x3 carry 8 bytes that are
        // skipped, tag 0x2 ends the header, and any other tag throws.
        do {
            tag = heapReader.readByte();
            if (tag == 0x4) {
                javaVersion = heapReader.readUTF();
            } else if (tag == 0x1) {
                heapReader.skipBytes(8);
            } else if (tag == 0x3) {
                heapReader.skipBytes(8);
            } else if (tag == 0x2) {
            } else {
                throw new IOException("unknown header tag "+tag);
            }
        } while (tag != 0x2);
        
        if (heapReader.readByte() != 0x2) {
            throw new IOException("wrong start of dump tag");
        }
    }

    public boolean isSplitDump() {
        return false;
    }

    @Override
    public boolean isCompressed() {
        return false;
    }

    @Override
    protected void writeExtra(AnalysisDataOutput aos) throws IOException {
        // Layout: int class count, each class as written by PhdObjectRecord.writeTo, then version,
        // compressed flag, Java version and data start offset; readExtra reads the same order and
        // must stay in step with it.
        DataOutputStream out = new DataOutputStream(new BufferedFileStream(new FileOutputStream(new File(getAnalysisDir(), DUMP_FILE_NAME))));
        
        Collection<ClassRecord> allClasses = getClassRecords().values();
        out.writeInt(allClasses.size());
        for (ClassRecord classRecord : allClasses) {
            if (classRecord instanceof PhdObjectRecord) {
                ((PhdObjectRecord) classRecord).writeTo(out);
            } else {
                // Class records not created by this reader are copied so they can be written in
                // the same form.
                new PhdObjectRecord(classRecord).writeTo(out);
            }
        }

        out.writeInt(version);
        out.writeBoolean(compressedReferences);
        out.writeUTF(javaVersion);
        out.writeLong(dataStartOffset);
        
        out.close();
    }
    
    @Override
    protected void readExtra(AnalysisDataInput input) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedReadStream(new FileInputStream(new File(getAnalysisDir(), DUMP_FILE_NAME))));

        Long2ObjectMap allClasses = getClassRecords();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Records read back are PhdObjectRecord instances marked as having field data.
            PhdObjectRecord classRecord = new PhdObjectRecord(in, this.classLookup);
            allClasses.put(classRecord.getClassId(), classRecord);
        }

        version = in.readInt();
        compressedReferences = in.readBoolean();
        javaVersion = in.readUTF();
        dataStartOffset = in.readLong();

        in.close();
    }

    /**
     * Addresses keep all 64 bits when the format version is 8 and only the low 32 bits otherwise.
     */
    private long addressMask() {
        return getFormatVersion() == 8 ? -1L : 0xFFFFFFFFL;
    }

    /**
     * Reads a delta of 1 << valueIndex bytes, scales it by 4 and adds it to the address cursor,
     * wrapping within the address mask. Only useRecent calls move the cursor, so a record's id
     * sets the base for its references. Example: cursor 0x1000 and a delta of 0x10 give 0x1040.
     */
    public long advanceAddress(int valueIndex, boolean useRecent) throws IOException {
        long value = readValue(valueIndex);
        value = (value * 4) & addressMask();
        long newAddress = (addressCursor + value) & addressMask();
        if (useRecent) {
            addressCursor = newAddress;
        }
        // ignore the upper 32 bits a pointer with 32 bit size
        if (heapReader.getPointerSize() == 4) {
            return (int) newAddress;
        }
        return newAddress;
    }

    /**
     * valueIndex 0, 1 and 2 read 1, 2 and 4 bytes; any other value reads 8.
     */
    public long readValue(int valueIndex) {
        long value;
        if (valueIndex == 0) { 
            value = heapReader.readByte();
        } else if (valueIndex == 1) {
            value = heapReader.readShort();
        } else if (valueIndex == 2) {
            value = heapReader.readInt();
        } else {
            value = heapReader.readLong();
        }
        
        return value;
    }

    /**
     * index is a slot number 0-3 of the ring, not an offset from the latest value.
     */
    public long getRecentValue(int index) {
        return recentValues[index];
    }

    /**
     * Reads a full pointer and stores it in the next ring slot, wrapping after four, so after five
     * calls slot 0 holds the fifth value.
     */
    public long readAndRememberValue() throws IOException {
        long value = heapReader.readPointer();
        recentValues[recentIndex] = value;
        recentIndex = (recentIndex + 1) % 4;
        return value;
    }

    /**
     * With compressed references every id is followed by 2 bytes; otherwise 4 bytes follow only
     * when the record's padding flag is set.
     */
    public void skipIdPadding(boolean includePadding) throws IOException {
        if (compressedReferences) {
            heapReader.skipBytes(2);
        } else {
            if (includePadding) {
                heapReader.skipBytes(4);
            }
        }
    }

    /**
     * Keeps the first record for a class id and ignores later ones. The name has '/' replaced by
     * '.' and one trailing ';' removed, so 'Ljava/lang/String;' becomes 'Ljava.lang.String' before
     * the cache context and the record constructor process it further.
     */
    public void registerClassRecord(long classId, String className, int instanceSize, long superId) {
        Long2ObjectMap allClasses = getClassRecords();
        if (allClasses.get(classId) == null) {
            className = className.replace('/', '.');
            if (className.endsWith(";")) {
                className = className.substring(0, className.length() - 1);
            }
            className = getCacheContext().deobfuscate(className);
            allClasses.put(classId, new PhdObjectRecord(classId, className, instanceSize, superId, classLookup));
        }
    }

    /**
     * Null until initClassDescsByType has built the by-type index, which doLoad calls before and
     * after scanning.
     */
    public ClassRecord lookupRecord(HeapItemType type) {
        return classDescByType == null ? null : classDescByType.get(type);
    }

    /**
     * Maps an element class id to a synthetic array class, created once per element class and
     * cached on it with instance size 0 and super id 0. The name is '[' plus 'L' unless the
     * element name already starts with '[', e.g. 'java.lang.String' gives '[Ljava.lang.String' and
     * '[I' gives '[[I'. Returns 0 when classId is not a record of this reader.
     */
    public long resolveArrayClass(long classId) throws IOException {
        Long2ObjectMap allClasses = getClassRecords();
        ClassRecord record = (ClassRecord) allClasses.get(classId);
        if (record instanceof PhdObjectRecord) {
            PhdObjectRecord phdClassRecord = (PhdObjectRecord) record;
            PhdObjectRecord arrayClass = phdClassRecord.getArrayClass();
            if (arrayClass == null) {
                while (allClasses.containsKey(syntheticIdCounter)) {
                    syntheticIdCounter++;
                }
                
                arrayClass = new PhdObjectRecord(syntheticIdCounter, "[" + (record.getClassName().startsWith("[") ? "" : "L") + record.getClassName(), 0, 0, classLookup);
                allClasses.put(syntheticIdCounter, arrayClass);
                
                phdClassRecord.setArrayClass(arrayClass);
            }
            return arrayClass.getClassId();
        }
        
        return 0;
    }

    @Override
    protected InspectionDispatcher createGroupAnalyzer() {
        // The listed inspection kinds return an error result instead of running; every other kind
        // goes to the inherited inspection.
        return new InspectionDispatcher(this) {
            @Override
            public ProfilingData inspect(Inspection query) throws IOException {
                switch (query.getKind()) {
                case DUPLICATE_ARRAYS:
                case DUPLICATE_STRINGS:
                case NULL_FIELDS:
                case GROUP_INSTANCES_BY_LOADER:
                case GROUP_CLASSES_BY_LOADER:
                case HASH_MAP_DISTRIBUTION:
                case DUPLICATE_PRIMITIVE_WRAPPERS:
                case DERIVED_INSTANCES:
                case ZERO_LENGTH_ARRAYS:
                case SPARSE_ARRAYS:
                case WEAKLY_REFERENCED:
                case REMOVE_WEAKLY_REFERENCED:
                case STACK_REFERENCED:
                case REMOVE_STACK_REFERENCED:
                case THREAD_LOCAL:
                    return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.not.available.for.phd"));
                default:
                    return super.inspect(query);
                }
            }
        };
    }

    @Override
    protected DataPool loadDataSet(long maxSize) {
        return createTempDataSet(false);
    }

    /**
     * The classes read from the dump live in the session's class registry, as for HPROF.
     */
    @Override
    public Long2ObjectMap<ClassRecord> getClassDescs() {
        return heapDumpSource.getClassRegistry().getClassesById();
    }

    /**
     * Shorthand used by the registration, array-class and side-file code.
     */
    private Long2ObjectMap<ClassRecord> getClassRecords() {
        return getClassDescs();
    }
}
