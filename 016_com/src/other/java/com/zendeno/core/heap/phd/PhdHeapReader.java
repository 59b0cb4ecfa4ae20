/*
 * Parses a J9 portable heap dump into the shared heap model and gives each object a root so that
 * none is left unreachable. loadDump checks the header, notes where object data begins, reads the
 * structure, builds the index and reads the records. It then adds a sticky-class root for every
 * class, an unknown root for each object the filter does not handle that is not a class, and an
 * unknown root for any object still unmarked after mark collection. Pointers are decoded relative
 * to a running address, and the last four raw addresses are kept in a ring. save and load keep
 * class descriptors and header values in a side file.
 */
package com.zendeno.core.heap.phd;

import com.zendeno.agent.export.ExportSink;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.connection.analysis.heap.filter.FilterType;
import com.zendeno.core.connection.command.HeapSettings;
import com.zendeno.core.connection.data.AnalysisResult;
import com.zendeno.core.connection.data.ErrorResult;
import com.zendeno.core.connection.progress.ProgressStep;
import com.zendeno.core.dump.ClassDesc;
import com.zendeno.core.dump.ClassDump;
import com.zendeno.core.dump.FieldKind;
import com.zendeno.core.dump.HeapItemDump;
import com.zendeno.core.dump.HeapItemKind;
import com.zendeno.core.io.AddressMapper;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.io.HeapDumpReader;
import com.zendeno.core.io.HeapRecord;
import com.zendeno.core.io.HeapSummary;
import com.zendeno.core.io.Serializer;
import com.zendeno.core.io.SnapshotHeader;
import com.zendeno.core.heap.dump.RootRecordReader;
import com.zendeno.core.heap.filter.FilterFactory;
import com.zendeno.core.e.m.array.DumpObject;
import com.zendeno.core.e.m.array.RootRecord;
import com.zendeno.core.heap.record.RecordCallback;
import com.zendeno.core.heap.scan.visitor.ObjectHeader;
import com.zendeno.core.heap.scan.visitor.ObjectVisitor;
import com.zendeno.core.snapshot.SnapshotHost;
import com.zendeno.core.util.collection.primitive.IdentitySet;
import com.zendeno.core.util.collection.primitive.LongKeyMap;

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
import java.util.Iterator;

public class PhdHeapReader extends HeapDumpReader
{
    /**
     * Side file in the dump directory; save writes it and load reads it back in the same field
     * order.
     */
    private static final String FILE_NAME = "phd.dat";

    private int version;
    private boolean compressedReferences;
    private String javaVersion;
    /**
     * Input position just after the header; iterate seeks back here, and save/load persist it so a
     * reload needs no header parse.
     */
    private long dataStart;

    // base address to which relative pointers are added
    private transient long runningAddress;

    // next candidate identifier for synthetic array classes
    private transient long nextSyntheticId;

    // the 4 most recent addresses
    private transient long[] recentAddresses;
    private transient int recentIndex;

    public PhdHeapReader(HeapSettings settings, boolean rebuild, SnapshotHeader header,
            File dumpDir, SnapshotHost snapshotHost, boolean rebuildArrays) throws IOException
    {
        // Identity mapping: an address and its offset are the same number in both directions.
        super(dumpDir, settings, new AddressMapper() {

            @Override
            public long fromAddress(long address)
            {
                return address;
            }

            @Override
            public long toAddress(long offset)
            {
                return offset;
            }
        }, new PhdIndexer(), rebuildArrays, snapshotHost);

        init(header, dumpDir, rebuild);
    }

    @Override
    protected HeapItemDump readRecord(int address, final Serializer serializer) throws IOException
    {
        // When a serializer accepts the item's kind, it writes the item header with -1, then one
        // block for each record that forEachRecord reports at this address.
        final HeapItemDump item = readItem(address, false);
        if (serializer != null && serializer.accepts(item.getKind()))
        {
            serializer.writeHeader(item, -1);

            forEachRecord(address, new RecordCallback() {
                @Override
                public boolean onRecord(int address, int size, boolean compressed) throws IOException
                {
                    serializer.writeBlock(item, address, compressed, size);
                    return true;
                }
            });
        }

        return item;
    }

    @Override
    protected void afterRecord(HeapItemDump item)
    {
    }

    @Override
    protected boolean isIncremental()
    {
        return true;
    }

    @Override
    protected void finishLoad() throws IOException
    {
    }

    @Override
    protected boolean loadDump() throws IOException
    {
        // The header must be read first because it sets the address sizes and leaves input at the
        // data start. The ring and the synthetic id counter are reset so each load starts fresh.
        readHeader();
        dirty = false;
        dataStart = input.position();
        recentAddresses = new long[4];
        nextSyntheticId = 10;
        try
        {
            readStructure();
        }
        catch (UnsupportedOperationException e)
        {
            // Prints the input offset that was reached before rethrowing, so the position of the
            // unsupported data shows on stderr.
            System.err.println(input.position());
            throw e;
        }
        buildIndex();
        readRecords(false, false);

        for (ClassDump dump : getClasses().values())
        {
            addRoot(new RootRecord(FieldKind.STICKY_CLASS, dump.getObjectId()));
        }

        // First pass: an object that the filter does not handle and that is not a class becomes an
        // unknown root. Progress for this pass fills 0 to 30.
        objectScanner.scan(new ObjectVisitor() {

            IdentitySet<ClassDump> classSet = getClassSet();

            @Override
            public void visit(int i, ObjectHeader header) throws IOException
            {
                if (!objectFilter.handle(i, header) && !classSet.contains(i))
                {
                    addRoot(new RootRecord(FieldKind.UNKNOWN, i));
                }
            }

            @Override
            public void progress(int p)
            {
                // Scales scan percent into 0..30; for example, p = 50 reports 15.
                reportProgress(ProgressStep.CALCULATING_SYNTHETIC_ROOTS, 30 * p / 100);
            }
        });
        // Mark collection reports its progress in the 30 to 70 band.
        BitSet marks = objectMarks.collectMarks(null, ProgressStep.CALCULATING_SYNTHETIC_ROOTS, 30, 70);

        // objects that are still unmarked get an unknown root
        int lastProgress = 0;
        int maxIndex = getMaxIndex();
        // The bound is inclusive, so index maxIndex is checked too. Marking each new root right
        // away records it in marks before the loop moves on.
        for (int i = 0; i <= maxIndex; i++)
        {
            if (!marks.get(i))
            {
                addRoot(new RootRecord(FieldKind.UNKNOWN, i));
                objectMarks.markObject(marks, i);
            }
            if (i % 1000 == 0)
            {
                // Long arithmetic keeps i * 100 from overflowing on large heaps. For example, i =
                // 5000 and maxIndex = 20000 give 25, which reports 70 + 7 = 77, and only when the
                // value has risen.
                int progress = (int) (i * 100L / maxIndex);
                if (progress > lastProgress)
                {
                    reportProgress(ProgressStep.CALCULATING_SYNTHETIC_ROOTS, 70 + 30 * progress / 100);
                    lastProgress = progress;
                }
            }
        }

        return true;
    }

    @Override
    public void iterate(DumpWriter.DumpVisitor visitor, DumpWriter.DumpCallback callback, Serializer serializer) throws IOException
    {
        // Resets the pointer base and the ring position so that relative pointers decode as they
        // did on the first pass. Then it reads items one by one until the end position, passing
        // each start offset and each non-null item to the callback.
        runningAddress = 0;
        recentIndex = 0;
        input.seek(dataStart);
        long size = input.endPosition();
        long address = input.position();
        while (address < size)
        {
            callback.onAddress(address);
            HeapItemDump item = readVisited(visitor, false, serializer);
            if (item != null) callback.onItem(item);
            address = input.position();
        }
    }

    public boolean isVersionAtLeast6()
    {
        // readHeader accepts only versions 4, 5 and 6, so this is true only for version 6.
        return version >= 6;
    }

    @Override
    protected HeapRecord createRecordReader()
    {
        return new RootRecordReader();
    }

    private void readHeader() throws IOException
    {
        // 31 bytes is the smallest length accepted before parsing starts.
        if (input.getFile().length() < 31) throw new IOException("file to short");
        String magic = input.readUTF();
        if (!magic.equals("portable heap dump")) throw new IOException("no valid PHD magic");
        version = input.readInt();
        if (version != 4 && version != 5 && version != 6) throw new IOException("unknown file version " + version);
        int flags = input.readInt();
        // Flag bit 1 selects 8-byte addresses and ids (otherwise 4), bit 4 must be set, and bit 2
        // marks compressed references.
        if ((flags & 1) > 0)
        {
            setAddressSizes(8, 8);
        }
        else
        {
            setAddressSizes(4, 4);
        }
        if ((flags & 4) == 0) throw new IOException("not created by a J9 JVM");
        compressedReferences = (flags & 2) > 0;
        byte b = input.readByte();
        if (b != 1) throw new IOException("wrong start of header tag");
        // Header tags: 4 carries the Java version string, 1 and 3 are skipped as eight bytes each,
        // 2 ends the header, and any other tag is rejected. A second 2 must follow to open the
        // dump section.
        do
        {
            b = input.readByte();
            if (b == 4)
            {
                javaVersion = input.readUTF();
            }
            else if (b == 1)
            {
                input.skipBytes(8);
            }
            else if (b == 3)
            {
                input.skipBytes(8);
            }
            else if (b != 2)
            {
                throw new IOException("unknown header tag " + b);
            }
        }
        while (b != 2);
        b = input.readByte();
        if (b != 2) throw new IOException("wrong start of dump tag");
    }

    @Override
    public boolean supportsDelete()
    {
        return false;
    }

    @Override
    public boolean supportsCompression()
    {
        return false;
    }

    @Override
    public void save(ExportSink exportSink) throws IOException
    {
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(
                getDumpDir(), FILE_NAME))));
        // Writes the class count first, then each descriptor in DumpObject form, wrapping any
        // descriptor that is not already one, so that load can read them back as DumpObject.
        Collection classes = getObjectMap().values();
        dos.writeInt(classes.size());
        for (Iterator it = classes.iterator(); it.hasNext();)
        {
            ClassDesc cd = (ClassDesc) it.next();
            if (cd instanceof DumpObject)
            {
                ((DumpObject) cd).writeTo(dos);
            }
            else
            {
                new DumpObject(cd).writeTo(dos);
            }
        }
        dos.writeInt(version);
        dos.writeBoolean(compressedReferences);
        dos.writeUTF(javaVersion);
        dos.writeLong(dataStart);
        dos.close();
    }

    @Override
    protected void load() throws IOException
    {
        // Reads in exactly the order save wrote. Each descriptor goes back into the object map
        // under its class id before the base class load runs.
        DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(getDumpDir(),
                FILE_NAME))));
        LongKeyMap objectMap = getObjectMap();
        int numClasses = dis.readInt();
        for (int i = 0; i < numClasses; i++)
        {
            DumpObject dumpObject = new DumpObject(dis, context);
            objectMap.put(dumpObject.getClassId(), dumpObject);
        }
        version = dis.readInt();
        compressedReferences = dis.readBoolean();
        javaVersion = dis.readUTF();
        dataStart = dis.readLong();
        dis.close();
        super.load();
    }

    private long addressMask()
    {
        // All 64 bits for 8-byte ids, otherwise only the low 32, so pointer sums wrap within the
        // id width.
        return getIdSize() == 8 ? -1 : 0xffffffffL;
    }

    public long readPointer(int mode, boolean recordReference) throws IOException
    {
        // The stored value counts 4-byte units, and mode picks its width through readSized. For
        // example, with 4-byte ids and a running address of 0x1000, a read of 3 gives 0x100C; a
        // read of -1 gives relative 0xFFFFFFFC, and the masked sum is 0xFFC. With recordReference
        // set, the result becomes the base for the next pointer.
        long relative = (readSized(mode) * 4) & addressMask();
        long absolute = (runningAddress + relative) & addressMask();
        if (recordReference) runningAddress = absolute;
        // On a 4-byte word the int cast is widened back to long, so the high bit sign-extends
        // (0xFFFFFFFC returns as -4).
        return input.wordSize() == 4 ? (int) absolute : absolute;
    }

    public long readSized(int sizeFlag)
    {
        long value;
        // Width by flag: 0 byte, 1 short, 2 int, any other value long. Each read is signed, so a
        // byte 0xFF yields -1.
        if (sizeFlag == 0)
        {
            value = input.readByte();
        }
        else if (sizeFlag == 1)
        {
            value = input.readShort();
        }
        else if (sizeFlag == 2)
        {
            value = input.readInt();
        }
        else
        {
            value = input.readLong();
        }
        return value;
    }

    public long getRecentAddress(int index)
    {
        // Index must be 0 to 3; it counts ring slots, not recency.
        return recentAddresses[index];
    }

    public long readAndRecordAddress() throws IOException
    {
        long address = input.readAddress();
        // The slot index wraps modulo 4, so the fifth call overwrites slot 0.
        recentAddresses[recentIndex] = address;
        recentIndex = (recentIndex + 1) % 4;
        return address;
    }

    // skips an identifier: two bytes with compressed references, otherwise four bytes if wide
    public void skipIdentifier(boolean wide) throws IOException
    {
        // Compressed references take precedence over wide; with neither, no bytes are skipped.
        if (compressedReferences)
        {
            input.skipBytes(2);
        }
        else if (wide)
        {
            input.skipBytes(4);
        }
    }

    public void registerClass(long id, String name, int type, long instanceSize)
    {
        LongKeyMap objectMap = getObjectMap();
        Object desc = objectMap.get(id);
        // Only the first registration for an id takes effect; later calls with the same id are
        // ignored, whatever their name or size.
        if (desc == null)
        {
            // For example, "java/lang/String;" becomes "java.lang.String"; a leading "L" is kept.
            name = name.replace('/', '.');
            if (name.endsWith(";")) name = name.substring(0, name.length() - 1);
            name = getNameTable().intern(name);
            objectMap.put(id, new DumpObject(id, name, type, instanceSize, context));
        }
    }

    @Override
    public ClassDesc findByType(HeapItemKind kind)
    {
        // Returns null until typeIndex has been built.
        return typeIndex == null ? null : typeIndex.get(kind);
    }

    public long getArrayClassId(long classId) throws IOException
    {
        LongKeyMap objectMap = getObjectMap();
        ClassDesc desc = (ClassDesc) objectMap.get(classId);
        if (desc instanceof DumpObject)
        {
            DumpObject dump = (DumpObject) desc;
            DumpObject arrayDump = dump.getArrayDump();
            // Creates the array class once and caches it on the component descriptor, so later
            // calls return the same id. The new id is the first free one from nextSyntheticId up
            // (starting at 10 after loadDump).
            if (arrayDump == null)
            {
                while (objectMap.containsKey(nextSyntheticId))
                    nextSyntheticId++;
                // An element name that is already an array gets only "[" ("[I" gives "[[I"); any
                // other gets "[L" ("java.lang.String" gives "[Ljava.lang.String").
                arrayDump = new DumpObject(nextSyntheticId, "[" + (desc.getName().startsWith("[") ? "" : "L")
                        + desc.getName(), 0, 0, context);
                objectMap.put(nextSyntheticId, arrayDump);
                dump.setArrayDump(arrayDump);
            }
            return arrayDump.getClassId();
        }
        // 0 when the id is unknown or its descriptor is not a DumpObject.
        return 0L;
    }

    @Override
    protected FilterFactory createFilterFactory()
    {
        return new FilterFactory(this) {

            @Override
            public AnalysisResult analyze(FilterType type) throws IOException
            {
                // The listed analyses return an error result with a message instead of running;
                // every other kind goes to the base factory.
                switch (type.getKind())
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
                    return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.not.available.for.phd"));
                }
                return super.analyze(type);
            }
        };
    }

    @Override
    protected HeapSummary createStatistics(long timestamp)
    {
        // The timestamp is not used; the summary is built from the loaded data.
        return buildSummary(false);
    }
}
