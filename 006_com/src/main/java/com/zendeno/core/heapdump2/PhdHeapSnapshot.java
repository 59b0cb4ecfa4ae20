/*
 * Reads a portable heap dump file and serves it to the heap analysis base class. readData checks
 * the header, records where the records begin, loads every item, then adds placeholder roots
 * through RootReferenceListener and SyntheticRootCollector. While records are read, the record
 * parsing calls back into the public helpers here: delta-decoded addresses build on currentOffset,
 * and full ids fill a four-slot ring of recent addresses. getFile and readMainDat save and restore
 * the class index and header fields in phd.dat, so a stored analysis reopens without parsing the
 * header again.
 */
package com.zendeno.core.heapdump2;

import com.zendeno.agent.serial.Message;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapItemVisitor;
import com.zendeno.core.analysis.HeapRecord;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.analysis2.InspectionDispatcher;
import com.zendeno.core.analysis.heapdump2.record.ClassRecord;
import com.zendeno.core.analysis.heapdump2.record.PlaceholderRecord;
import com.zendeno.core.heap.hprof.records.RootRecord;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.comm.response.ProbeInfoResponse;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.ResponseResult;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections.lookup.ClassMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a heap snapshot in the portable heap dump (PHD) format.
 */
public class PhdHeapSnapshot extends HeapAnalysis {

    /**
     * Public static flag; nothing in this class reads it.
     */
    public static boolean enabled = true;

    private static final String DUMP_FILE_NAME = "phd.dat";

    private File tempFile; //temporary file, deleted on close
    private int version; //value of version field in .phd file
    private boolean compressedReferences; //value of compressedReferences in .phd file
    private String headerLabel; //label specified in .phd file
    private long startPosition; //file pointer position after reading the header

    private transient long currentOffset; //temporary current heap iteration offset
    /**
     * Starts at 10 in readData and is only moved forward past ids already in the class index.
     */
    private transient long nextId; //next candidate id for synthesized array classes

    //recently read heap addresses
    private transient long[] recentAddresses;
    /**
     * Slot that the next full id read by closeStreams fills; it wraps from 3 back to 0.
     */
    private transient int recentIndex;

    //fallbacks if the superclass provides none
    private Map fallbackLookup;
    /**
     * Lazily created maps used only when the base class returns null; once created, the same
     * instance is returned on every later call, so entries put into it are kept.
     */
    private Map fallbackTable;
    private ClassLookup fallbackIndex;

    public PhdHeapSnapshot(AbstractConnection connection, CommConfig commConfig, int version, File phdFile, File tempFile)
        throws IOException {
        // Reads from the temporary copy when one is given and from the dump itself otherwise.
        // Addresses are used as offsets unchanged, and PhdRecordReader decodes the record headers.
        super(tempFile ==  null ? phdFile : tempFile, connection, new IdentityAddressMapper(), 0, new PhdRecordReader(),
            commConfig, version, phdFile);

        this.tempFile = tempFile;
    }

    @Override
    public void close() throws IOException {
        super.close();
        //delete temporary file
        if (tempFile !=  null && !(tempFile.delete() || !tempFile.exists())) {
            tempFile.deleteOnExit();
        }
    }

    @Override
    public Map getTags() {
        Map tags = super.getTags();
        if (tags ==  null) {
            if (fallbackLookup ==  null) {
                fallbackLookup = new HashMap();
            }

            tags = fallbackLookup;
        }

        return tags;
    }

    @Override
    public Map getMetadata() {
        Map metadata = super.getMetadata();
        if (metadata ==  null) {
            if (fallbackTable ==  null) {
                fallbackTable = new HashMap();
            }

            metadata = fallbackTable;
        }

        return metadata;
    }

    @Override
    public ClassLookup getClassIndex() {
        ClassLookup idIndex = super.getClassIndex();
        if (idIndex ==  null) {
            if (fallbackIndex ==  null) {
                fallbackIndex = new ClassMap();
            }

            idIndex = fallbackIndex;
        }

        return idIndex;
    }

    @Override
    public HeapItemDump getItem(int i, ObjectSink objectListener) throws IOException {
        // When the sink accepts the item's kind, it first gets the item itself through onReference
        // with -1, then every reference of the item through the forwarding visitor.
        HeapItemDump item = loadItemAt(i, false);
        if (objectListener !=  null && objectListener.acceptsKind(item.getKind())) {
            objectListener.onReference(item, -1);
            ForwardingObjectVisitor visitor = new ForwardingObjectVisitor(this, objectListener, item);
            addItemsFor(i, visitor);
        }

        return item;
    }

    @Override
    protected boolean supportsPaging() {
        return true;
    }

    @Override
    protected void buildRootSet() throws IOException {
        //no root set
    }

    @Override
    protected boolean readData() throws IOException {
        updateExport();

        // The walk that processRequest replays starts at startPosition, which is the reader
        // position right after the header parse.
        eagerObjects = false;
        startPosition = heapReader.getPosition();
        recentAddresses = new long[4];
        nextId = 10L;

        try {
            runLoadPhase(true);
        } catch (UnsupportedOperationException e) {
            // Prints the byte position where loading stopped before rethrowing, so the failing
            // record can be found in the file.
            System.err.println(heapReader.getPosition());
            throw e;
        }

        loadIndexes();

        // Root marking runs in three passes: sticky-class placeholders for every class entry,
        // unknown placeholders for entries the result cache does not hold as live, then after
        // markReachable an unknown placeholder for each entry still unmarked.
        if (!compactMode) {
            rebuild(false, false);

            //add placeholders for class sticky objects
            for (Object o : getClassEntries().values()) {
                ClassDump classDump = (ClassDump) o;
                addExtra(new PlaceholderRecord(ReferenceKind.STICKY_CLASS, classDump.getClassId()));
            }

            //add placeholders for all objects not marked yet
            RootReferenceListener referenceHandler = new RootReferenceListener(this);
            entryCache.visitEntries(referenceHandler);

            boolean[] roots = idIndex.markReachable(null, ProgressState.CALCULATING_SYNTHETIC_ROOTS, 30L, 70L);

            SyntheticRootCollector markHandler = new SyntheticRootCollector(this, roots);
            entryCache.visitEntries(markHandler);
        }

        return true;
    }

    @Override
    public void processRequest(HeapItemVisitor listener, ObjectSink objectListener) throws IOException {
        // Both must be reset before each pass because relative addresses are added to
        // currentOffset and short references index the recent-address ring; values left from an
        // earlier pass would shift every decoded address.
        currentOffset = 0;
        recentIndex = 0;
        heapReader.seek(startPosition);

        long l = heapReader.length();
        long pos = heapReader.getPosition();

        // getItemLoaded must move the reader forward on each call, since the loop ends only when
        // the position reaches the file length. A null item is skipped, but its bytes still count
        // as consumed.
        while (pos < l) {
            HeapItemDump item = getItemLoaded(objectListener);
            if (item !=  null) {
                listener.visitLong(pos);
                listener.visitItem(item, false);
            }

            pos = heapReader.getPosition();
        }
    }

    @Override
    protected HeapRecord createItemReader() {
        return new RootRecord();
    }

    //PARSE THE DUMP HEADER
    private void updateExport() throws IOException {
        // Checks the header in file order: size, the UTF magic string, version 4 or 5, then a
        // status word. Bit 0x1 chooses analysis version 8 over 4, bit 0x4 must be set, and bit 0x2
        // turns on compressed references.
        if (heapReader.getFile().length() < 31) {
            throw new IOException("file to short");
        }

        if (!heapReader.readUTF().equals("portable heap dump")) {
            throw new IOException("no valid PHD magic");
        }

        version = heapReader.readInt();
        if (version != 4 && version != 5) {
            throw new IOException("unknown file version " + version);
        }

        int status = heapReader.readInt();

        if ((status & 0x1) > 0) {
            setAnalysisVersion(8);
        } else {
            setAnalysisVersion(4);
        }

        if ((status & 0x4) ==  0) {
            throw new IOException("not created by a J9 JVM");
        }

        compressedReferences = ((status & 0x2) > 0);

        if (heapReader.readByte() !=  1) {
            throw new IOException("wrong start of header tag");
        }

        // Tag 4 holds the label, tags 1 and 3 carry 8 bytes each that are skipped, and tag 2
        // closes the header. Any other tag throws, so an unknown field is never silently misread.
        while (true) {
            byte nextTag = heapReader.readByte();
            if (nextTag ==  4) {
                headerLabel = heapReader.readUTF();
            } else if (nextTag ==  1) {
                heapReader.skipBytes(8);
            } else if (nextTag ==  3) {
                heapReader.skipBytes(8);
            } else if (nextTag ==  2) {
                break;
            } else {
                throw new IOException("unknown header tag " + nextTag);
            }
        }

        // After this check the reader sits on the first heap record, which readData stores as
        // startPosition.
        if (heapReader.readByte() !=  2) {
            throw new IOException("wrong start of dump tag");
        }
    }

    @Override
    public ResponseResult openStream(EvalRequestType requestType, Message message) throws IOException {
        // The base class answer wins. When it has none, only probe-description requests get their
        // own reply here, and every other request gets a result with a null response.
        ResponseResult result = super.openStream(requestType, message);
        if (result != null && result.getResponse() != null) {
            return result;
        }

        switch (requestType) {
        case GET_PROBE_DESCRIPTIONS:
            return new ResponseResult(new ProbeInfoResponse(true));

        default:
            break;
        }

        return new ResponseResult(null);
    }

    @Override
    protected void closeHeap() {
        try {
            // An IOException on close is dropped so that shutdown carries on.
            heapReader.close();
        } catch (IOException ex) {
            //ignore
        }
    }

    @Override
    public boolean supports(EvalRequestType requestType, Message message) {
        return true;
    }

    @Override
    public void writeMessage(ProfilingData message) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public File getFile() throws IOException {
        // The write order here (class count, each class, version, compressedReferences,
        // headerLabel, startPosition) must stay exactly the order readMainDat reads back.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
            new File(getAnalysisDir(), DUMP_FILE_NAME))));

        //store the class index in phd.dat
        ClassLookup classIndex = getClassIndex();
        Collection classes = classIndex.values();
        out.writeInt(classes.size());

        for (Object classe : classes) {
            HeapClassData classData = (HeapClassData) classe;
            // Index entries that are not ClassRecord are wrapped so that every class is written in
            // the single ClassRecord format readMainDat expects.
            ClassRecord jr = 
            classData instanceof ClassRecord ? (ClassRecord) classData
            : 
                new ClassRecord(classData);
            jr.write(out);
        }

        out.writeInt(version);
        out.writeBoolean(compressedReferences);
        out.writeUTF(headerLabel);
        out.writeLong(startPosition);

        out.close();

        return super.getFile();
    }

    @Override
    protected void readMainDat() throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(getAnalysisDir(),
            DUMP_FILE_NAME))));

        //read class index
        ClassLookup classIndex = getClassIndex();
        int c = in.readInt();
        for (int i = 0; i < c; i++) {
            // Each record is built against the class index it is put into and stored under its own
            // class id.
            ClassRecord jr = new ClassRecord(in, classIndex);
            classIndex.put(jr.getClassId(), jr);
        }

        version = in.readInt();
        compressedReferences = in.readBoolean();
        headerLabel = in.readUTF();

        startPosition = in.readLong();

        in.close();

        super.readMainDat();
    }

    //address mask for the current pointer size
    private long writeCheckFile() {
        // Returns all 64 bits when getVersion() is 8 and the low 32 bits otherwise; loadHeapItem
        // uses it to make address arithmetic wrap at the pointer width.
        return getVersion() ==  8  ? -1L : 0xFFFFFFFFL;
    }

    //reads an address stored as a 4-byte-unit delta relative to the current offset
    public long loadHeapItem(int bytes, boolean updatePos) throws IOException {
        long objectRefSize = writeCheckFile();
        // The signed delta counts 4-byte units. Example with a 32-bit mask and currentOffset
        // 0x100: a delta byte of -2 gives -8, masked to 0xFFFFFFF8; adding 0x100 gives
        // 0x1000000F8, masked to 0xF8.
        long l = (getSerializedItem(bytes) * 4 & objectRefSize);

        long proxy = (currentOffset + l & objectRefSize);
       if(updatePos){
           this.currentOffset = proxy;
       }

       // With a 4-byte id size the result is cast to int, so an address with bit 31 set comes back
       // sign-extended.
       return heapReader.getIdSize() ==  4  ? (int) proxy: proxy;

    }

    /**
     * The size code picks the width: 0 is a byte, 1 a short, 2 an int, and anything else a long.
     * Each value is read signed and sign-extended to long, which lets loadHeapItem deltas be
     * negative.
     */
    public long getSerializedItem(int bytes) throws IOException {
        long value;

        if (bytes ==  0) {
            value = heapReader.readByte();
        } else if (bytes ==  1) {
            value = heapReader.readShort();
        } else if (bytes ==  2) {
            value = heapReader.readInt();
        } else {
            value = heapReader.readLong();
        }

        return value;
    }

    /**
     * The index must be 0 to 3, the size of the ring that closeStreams fills.
     */
    public long findSmallObjects(int i) {
        return recentAddresses[i];
    }

    /**
     * Reads a full id and records it in the four-slot ring. For example, after five reads slot 0
     * holds the fifth address and recentIndex is 1.
     */
    public long closeStreams() throws IOException {
        long address = heapReader.readId();

        recentAddresses[recentIndex] = address;
        recentIndex = ((recentIndex + 1) % 4);

        return address;
    }

    public void skipReference(boolean isValue) throws IOException {
        // With compressed references 2 bytes are skipped whatever isValue is; otherwise 4 bytes
        // are skipped only when isValue is true, and nothing is skipped when it is false.
        if (compressedReferences) {
            heapReader.skipBytes(2);
        } else {
            if (isValue) {
                heapReader.skipBytes(4);
            }
        }
    }

    /**
     * An existing entry for the offset is returned as is and the given name is ignored. A new
     * entry gets a dotted name with one trailing semicolon removed, so "java/lang/String;" becomes
     * "java.lang.String".
     */
    public HeapClassData findOrCreateClass(long offset, String name, int wrapped, long length) {
        ClassLookup index = getClassIndex();
        HeapClassData classRecord = (HeapClassData) index.get(offset);
        if (classRecord ==  null) {
            String cleanName = name.replace('/', '.');
            if (cleanName.endsWith(";")) {
                cleanName = cleanName.substring(0, cleanName.length() - 1);
            }

            classRecord = new ClassRecord(offset, cleanName, wrapped, length, index);
            index.put(offset, classRecord);
        }

        return classRecord;
    }

    public HeapClassData findByKey(HeapItemType addressIndex) {
        return classByIndex ==  null  ? null : (HeapClassData) classByIndex.get(addressIndex);
    }

    //returns the id of the array class for the given class, creating it if necessary
    public long readOffset(long superRef) throws IOException {
        ClassLookup index = getClassIndex();
        HeapClassData classRecord = (HeapClassData) index.get(superRef);
        if (classRecord instanceof ClassRecord) {
            ClassRecord jr = (ClassRecord) classRecord;
            ClassRecord superClass = jr.getSuperClass2();
            if (superClass ==  null) {
                // nextId is not advanced past the id it hands out, but the next call skips that id
                // because it is now in the index.
                while (index.containsKey(nextId)) {
                    ++nextId;
                }

                String prefix = classRecord.getClassName().startsWith("[") ? "" : "L";
                superClass = new ClassRecord(nextId, "[" + prefix + classRecord.getClassName(), 0, 0L, index);
                index.put(nextId, superClass);

                jr.setSuperClass(superClass);
            }

            return superClass.getClassId();
        }

        return 0;
    }

    @Override
    protected InspectionDispatcher createHeapView() {
        return new PhdInspectionFilter(this, this);
    }

}
