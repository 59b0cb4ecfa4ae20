/*
 * Analysis backend for portable heap dump files. loadInput validates the header, records where the
 * data starts, scans references and adds class, object-map and unreached items as roots. Records
 * store addresses as deltas in 4-byte units from a running address, so scanHeap resets that
 * address and the four-slot recent-address ring before walking from dataStart to the end. Array
 * classes are synthesized on demand in the shared class registry. saveState and loadState persist
 * the registry and header fields to phd.dat in one fixed order.
 */
package com.zendeno.core.heap.phd;

import com.zendeno.agent.data.DataSink;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.heap.ContentElement;
import com.zendeno.core.analysis.FieldVisitor;
import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.core.analysis.HeapIndexConfig;
import com.zendeno.core.heap.entry.impl.BasicContentElement;
import com.zendeno.core.heap.index.ReferenceVisitor;
import com.zendeno.core.inspection.InspectionRunner;
import com.zendeno.core.heap.objectmap.traversal.ObjectMapCallback;
import com.zendeno.core.heap.objectmap.traversal.ObjectMapEntry;
import com.zendeno.core.heap.reader.records.DeferredRecord;
import com.zendeno.core.heap.reader.records.HeapRecord;
import com.zendeno.core.analysis.HeapVisitor;
import com.zendeno.core.analysis.ScanMode;
import com.zendeno.core.mapping.Deobfuscator;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.HeapItem;
import com.zendeno.core.events.HeapNode;
import com.zendeno.core.events.HeapObjectSource;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.communication.AgentCommunicationThread;
import com.zendeno.core.protocol.request.heap.inspection.InspectionRequest;
import com.zendeno.core.protocol.response.InspectionResult;
import com.zendeno.core.protocol.response.Response;
import com.zendeno.core.protocol.state.ProbeState;
import com.zendeno.core.util.collections.primitive.IndexedList;
import com.zendeno.core.util.collections.primitive.LongKeyMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.Collection;

public class HeapInput extends AbstractHeapAnalysis
{
    /**
     * State file in the analysis directory, written by saveState and read back by loadState.
     */
    private static final String FILE_NAME = "phd.dat";

    private int                 version;
    private boolean             compressedRefs;
    private String              jvmVersion;
    /**
     * Walker position just past the dump-start tag; every scanHeap pass seeks here first.
     */
    private long                dataStart;

    /**
     * Ring of the last four addresses stored by readAndRecordAddress; recentIndex is the next slot
     * to overwrite.
     */
    private transient long[]    recentAddresses;
    private transient int       recentIndex;
    /**
     * Next candidate id for a synthesized array class; getArrayClassId moves it past ids already
     * in the registry.
     */
    private transient long      nextArrayId;
    /**
     * Base for the delta-encoded addresses in readAddress; only reads made with updating set move
     * it.
     */
    private transient long      runningAddress;


    public HeapInput (AgentCommunicationThread  ac,
		      boolean                   includeClasses,
		      HeapIndexConfig           config,
		      File                      file,
		      Deobfuscator              deobfuscator,
                      boolean                   create) throws IOException
    {
	// Addresses in this format are used as they are, so mapping and unmapping are both identity
	// functions.
	super(file, ac, new HeapDumpOptions2()
        {
            @Override
            public long mapAddress (long addr)
            {
                return addr;
            }

            @Override
            public long unmapAddress (long addr)
            {
                return addr;
            }
        }, new PhdRecordReader(), create, deobfuscator);

        // open runs only after the superclass has received the options and the PhdRecordReader.
        open(config, file, includeClasses);
    }

    @Override
    protected HeapItem readItemById (int index, final FieldVisitor visitor) throws IOException
    {
        // The item is always returned; only when a visitor is given and accepts the item's class
        // is it reported, followed by one field visit per reference.
        final HeapItem item = readItemByIndex(index, false);
        if (visitor != null && visitor.acceptsClass(item.getClassId()))
        {
            visitor.visitItem(item, -1);

            // The callback's index parameter shadows the outer index, so visitField receives the
            // index passed to visitReference, not the item's own index.
            putItem(index, new ReferenceVisitor()
            {
                @Override
                public boolean visitReference (int index, int fieldIndex, boolean isStatic) throws IOException
                {
                    visitor.visitField(item, index, isStatic, fieldIndex);
                    return true;
                }
            });
        }
        return item;
    }

    @Override
    protected void queryItemRefs(HeapItem item)
    {
        // nothing to do
    }

    @Override
    protected boolean isIncremental()
    {
        return true;
    }

    @Override
    protected void prepareDataset () throws IOException
    {
        // nothing to do
    }

    @Override
    protected boolean loadInput() throws IOException
    {
        readHeader();

        keepAllItems = false;
        // Captured right after readHeader so that it marks the first record.
        dataStart = heapWalker.getPosition();
        // Sized for the four-slot ring that readAndRecordAddress and recentAddress use.
        recentAddresses = new long[4];

        nextArrayId = 10;
        try
        {
            scanReferences ();
        }
        catch (UnsupportedOperationException ex)
        {
            // The walker position is printed before rethrowing, so the location of the failing
            // record is visible.
            System.err.println(heapWalker.getPosition());
            throw ex; 
        }

        // Class roots and references are set up before any roots are added below.
        initClassRoots();

        computeReferences (false, false);

        // Every class node becomes a sticky-class root.
        for (HeapNode rootNode : getItemsByClass().values())
        {
            addRoot(new DeferredRecord(HeapObjectSource.STICKY_CLASS, rootNode.getIndex()));
        }

        objectMap.scan(new ObjectMapCallback()
        {
            IndexedList<HeapNode> nodes = getItemsById();

            @Override
            public void visitEntry (int index, ObjectMapEntry resultCode) throws IOException
            {
                // An entry becomes an unknown root only when register returns false and no node
                // exists for its index. This phase reports 0 to 30 percent, so a scan at 50
                // percent reports 15.
                if (!indexWriter.register(index, resultCode) && !nodes.contains(index))
                {
                    addRoot (new DeferredRecord(HeapObjectSource.UNKNOWN, index));
                }
            }

            @Override
            public void reportProgress (int percent)
            {
                reportProgressInt(ProbeState.CALCULATING_SYNTHETIC_ROOTS, 30 * percent / 100);
            }
        });

        // objects that are not reachable yet become unknown roots

        BitSet visited = reachability.computeReachable(null, ProbeState.CALCULATING_SYNTHETIC_ROOTS, 30L, 70L);

        int progress;
        int oldProgress = 0;
        // Reachability fills 30 to 70 percent of progress, and the sweep below fills 70 to 100.
        int mapSize = getMapSize();

        // Every index not set in visited becomes an unknown root and is passed to markReachable
        // with the same BitSet, so indices that call sets are skipped later in the sweep.
        for (int i = 0; i <= mapSize; i++)
        {
            if (!visited.get(i))
            {
                addRoot(new DeferredRecord(HeapObjectSource.UNKNOWN, i));
                reachability.markReachable(visited, i);
            }

            // Progress is checked every 1000 indices and reported only when the percentage rises;
            // for example i=5000 with mapSize 10000 gives 50, reported as 70 + 15 = 85.
            if (i % 1000 == 0)
            {
                progress = i * 100 / mapSize;
                if (progress > oldProgress)
                {
                    oldProgress = progress;

                    reportProgressInt(ProbeState.CALCULATING_SYNTHETIC_ROOTS, 70 + 30 * progress / 100);
                }
            }
        }

        return true;
    }

    @Override
    public void scanHeap (ScanMode scanMode, HeapVisitor address, FieldVisitor idVisitor) throws IOException
    {
        // Addresses are deltas and the recent-address ring is positional, so both must be reset
        // before each pass starts from dataStart.
        runningAddress = 0;
        recentIndex = 0;
        heapWalker.seek(dataStart);

        long dataEnd = heapWalker.getEnd();

        for (long itemStart = heapWalker.getPosition(); itemStart < dataEnd; itemStart = heapWalker.getPosition())
        {
            // Each record's start position is reported before the record is read; when
            // scanItemsFiltered returns null, only this address is visited.
            address.visitAddress(itemStart);

            HeapItem item = scanItemsFiltered(scanMode, false, idVisitor);

            if (item != null)
            {
                address.visitItem(item);
            }
        }
    }

    public boolean hasExtendedHeader()
    {
        // True only for version 6, because readHeader rejects every version above 6.
        return version >= 6;
    }

    @Override
    protected ContentElement createEntryReader()
    {
        return new BasicContentElement();
    }

    private void readHeader() throws IOException
    {
        // Files under 31 bytes are rejected before any field is read.
        if (heapWalker.getFile().length() < 31)
        {
            throw new IOException("file to short");
        }

        if (!heapWalker.readUTF().equals("portable heap dump"))
        {
            throw new IOException("no valid PHD magic");
        }

        // Only versions 4, 5 and 6 are accepted.
        version = heapWalker.readInt();

        if (version != 4 && version != 5 && version != 6)
        {
            throw new IOException("unknown file version " + version);
        }

        int flags = heapWalker.readInt();

        // Flag 0x1 selects 8-byte ids and object counts, otherwise 4-byte ones are used; flag 0x4
        // must be set, and flag 0x2 records compressed references.
        if ((flags & 1) > 0)
        {
            setIdAndObjectCount(8, 8);
        }
        else
        {
            setIdAndObjectCount(4, 4);
        }

        if ((flags & 4) == 0)
        {
            throw new IOException("not created by a J9 JVM");
        }

        // Decides how many padding bytes skipPadding skips.
        compressedRefs = (flags & 2) > 0;

        if (heapWalker.readByte() != 1)
        {
            throw new IOException("wrong start of header tag");
        }

        // Tags are read until tag 2. Tag 4 carries the JVM version string, tags 1 and 3 each skip
        // 8 bytes, and any other tag throws.
        byte tag;
        do
        {
            tag = heapWalker.readByte();

            if (tag == 4)
            {
                jvmVersion = heapWalker.readUTF();
            }
            else if (tag == 1)
            {
                heapWalker.skipBytes(8);
            }
            else if (tag == 3)
            {
                heapWalker.skipBytes(8);
            }
            else if (tag == 2)
            {
                // end of header
            }
            else
            {
                throw new IOException("unknown header tag " + tag);
            }
        }
        while (tag != 2);

        // The byte that follows the header end must be 2 before records can begin.
        if (heapWalker.readByte() != 2)
        {
            throw new IOException("wrong start of dump tag");
        }
    }

    @Override
    public boolean needsFullPass ()
    {
        return false;
    }

    @Override
    public boolean supportsSlices ()
    {
        return false;
    }

    @Override
    public void saveState (DataSink ds) throws IOException
    {
        // Classes are written first, then version, compressedRefs, jvmVersion and dataStart;
        // loadState reads them in exactly this order, so both methods must change together.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(getAnalysisDir(), FILE_NAME))));

        Collection<ClassRecord> classes = getClassRegistry().values();
        out.writeInt(classes.size());
        for (ClassRecord heapRecord : classes)
        {
            // Registry entries that are not HeapRecord are wrapped, so every class is written in
            // the HeapRecord form that loadState rebuilds.
            if (heapRecord instanceof HeapRecord)
            {
                ((HeapRecord)heapRecord).write(out);
            }
            else
            {
                new HeapRecord(heapRecord).write(out);
            }
        }

        out.writeInt(version);
        out.writeBoolean (compressedRefs);
        out.writeUTF(jvmVersion);
        out.writeLong(dataStart);

        out.close();
    }

    @Override
    protected void loadState () throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(getAnalysisDir(), FILE_NAME))));

        LongKeyMap heapRecords = getClassRegistry();

        int classCount = in.readInt();
        HeapRecord heapRecord;
        for (int i = 0; i < classCount; i++)
        {
            heapRecord = new HeapRecord(in, heapRecords);
            heapRecords.put(heapRecord.getId(), heapRecord);
        }

        version = in.readInt();
        compressedRefs = in.readBoolean();
        jvmVersion = in.readUTF();
        dataStart = in.readLong();

        in.close();

        // Base state is loaded only after the classes and header fields have been restored.
        super.loadState();
    }

    private long idMask()
    {
        // With 4-byte ids the mask keeps only the low 32 bits, so address arithmetic wraps within
        // a 32-bit range.
        return getIdSize() == 8 ? -1l : 0xffffffffl;
    }

    public long readAddress (int itemLength, boolean updating) throws IOException
    {
        // addresses are stored as deltas to the previous address, in units of 4 bytes
        long offset = readValue(itemLength) * 4 & idMask();
        // Example with 4-byte ids: runningAddress 0x1000 and a stored delta of 0x10 give offset
        // 0x40 and address 0x1040; a sum past 0xffffffff wraps.
        long address = (runningAddress + offset) & idMask();

        // Only updating reads advance the base, so a read made without updating leaves the base
        // for the next record unchanged.
        if (updating)
        {
            runningAddress = address;
        }

        // For 4-byte addresses the int cast sign-extends, so an address at or above 0x80000000
        // comes back negative.
        if (heapWalker.getAddressSize() == 4)
        {
            return (int)address;
        }
        else
        {
            return address;
        }
    }

    public long readValue (int valueLength)
    {
        long value;

        // valueLength is a size code, not a byte count: 0, 1 and 2 read 1, 2 and 4 bytes, and any
        // other code reads 8.
        if (valueLength == 0)
        {
            value = heapWalker.readByte();
        }
        else if (valueLength == 1)
        {
            value = heapWalker.readShort();
        }
        else if (valueLength == 2)
        {
            value = heapWalker.readInt();
        }
        else
        {
            value = heapWalker.readLong();
        }

        return value;
    }

    public long recentAddress (int n)
    {
        // n is a ring slot from 0 to 3, not an age; the newest address sits in the slot just
        // before recentIndex.
        return recentAddresses[n];
    }

    public long readAndRecordAddress () throws IOException
    {
        long address = heapWalker.readId();
        recentAddresses[recentIndex] = address;
        // Wraps after four addresses, overwriting the oldest.
        recentIndex = (recentIndex + 1) % 4;
        return address;
    }

    public void skipPadding (boolean array)
        throws IOException
    {
        // Dumps with compressed references skip 2 bytes for every record; without them only arrays
        // skip 4 bytes.
        if (compressedRefs)
        {
            heapWalker.skipBytes(2);
        }
        else if (array)
        {
            heapWalker.skipBytes(4);
        }
    }

    public ClassRecord getOrCreateClass (long id, String classNameStr, int fieldCount, long totalFixedSize)
    {
        LongKeyMap hr = getClassRegistry();

        // An id that already exists returns its record unchanged and ignores the new name and
        // sizes.
        ClassRecord hrec = (ClassRecord)hr.get(id);
        if (hrec == null)
        {
            // Names are normalized before they are resolved; for example "java/util/Map;" becomes
            // "java.util.Map".
            String s = classNameStr.replace('/', '.');
            if (s.endsWith(";"))
            {
                s = s.substring(0, s.length() - 1);
            }
            s = getDumpSource().resolveClassName(s);
            hrec = new HeapRecord(id, s, fieldCount, totalFixedSize, hr);
            hr.put(id, hrec);
        }
        return hrec;
    }

    @Override
    public ClassRecord getClassByType (ItemType type)
    {
        // Returns null while typeClasses is unset.
        return typeClasses == null ? null : typeClasses.get(type);
    }

    public long getArrayClassId (long elementClass) throws IOException
    {
        LongKeyMap phdRecords = getClassRegistry();
        ClassRecord record = (ClassRecord)phdRecords.get(elementClass);

        // Returns 0 when the element class is missing or is not a HeapRecord.
        if (record instanceof HeapRecord)
        {
            HeapRecord hRec = (HeapRecord)record;
            HeapRecord arrayClass = hRec.getParent();

            // The element record's parent slot caches its array class, so each element class gets
            // at most one synthesized array class.
            if (arrayClass == null)
            {
                // Skips ids already in the registry, so a synthesized class never replaces an
                // existing one.
                while (phdRecords.containsKey(nextArrayId))
                {
                    nextArrayId++;
                }
                // Example: element "java.lang.String" gives "[Ljava.lang.String", while element
                // "[I" gives "[[I".
                arrayClass = new HeapRecord(nextArrayId, "[" + (record.getName().startsWith("[") ? "" : "L") + record.getName(), 0, 0, phdRecords);
                phdRecords.put(nextArrayId, arrayClass);

                hRec.setParent(arrayClass);
            }

            return arrayClass.getId();
        }

        return 0;
    }

    @Override
    protected InspectionRunner createScriptEvaluator ()
    {
        return new InspectionRunner(this)
        {
            @Override
            public Response run (InspectionRequest request) throws IOException
            {
                // The inspections listed here return a not-available message instead of running;
                // all other types go to the default runner.
                switch (request.getType())
                {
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
                     return new InspectionResult(CoreMessages.getString("heap.dump.set.empty.not.available.for.phd"));
                 default:
                     return super.run(request);
                }
            }
        };
    }
}
