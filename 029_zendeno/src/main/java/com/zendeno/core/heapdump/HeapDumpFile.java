/*
 * Reads a heap dump whose primitive data can sit in a separate segment. That segment is either
 * appended to the dump behind an index and a trailer, or held in two sibling files ending in
 * ".pindex" and ".primitive". scanHeapDump reads the last four bytes of the dump as a marker that
 * picks the layout, then loads the index into handleIndex, which maps item ids to one-based
 * offsets into primitiveReader. While primitiveData is set, item lookups go through loadItem,
 * which reads from primitiveReader, and getItemAddress resolves addresses through handleIndex.
 * writeFiles and buildTrailer turn the sibling-file layout into the appended one, which ends in
 * the data segment marker; a HeapDumpException during the segment checks switches primitiveData
 * off.
 */
package com.zendeno.core.heapdump;

import com.zendeno.agent.stream.AnalysisDataInput;
import com.zendeno.agent.stream.AnalysisDataOutput;
import com.zendeno.agent.util.BufferedReadStream;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.engine.AnalysisOptions;
import com.zendeno.core.engine.ReadContext;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.heap.analysis.AnalysisDirectory;
import com.zendeno.core.heap.util.LazyValue;
import com.zendeno.core.e.heapdump.AbstractHeapDumpReader;
import com.zendeno.core.e.instance.HeapObjectDispatcher;
import com.zendeno.core.e.instance.InstanceSnapshot;
import com.zendeno.core.e.instance.ThreadLocator;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.engine.memory.store.StoreLimits;
import com.zendeno.core.heapdump.writer.RecordFile;
import com.zendeno.core.engine.records.refs.IntRefTable;
import com.zendeno.core.engine.records.refs.LongRefTable;
import com.zendeno.core.heapdump.writer.refs.RefTable;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.data.SnapshotFileData;
import com.zendeno.core.util.collections.LongLongMap;
import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class HeapDumpFile extends AbstractHeapDumpReader {

    /**
     * Marker in the last four bytes of the dump saying the index and the primitive data are in the
     * sibling files named by indexFileOf and primitiveFileOf.
     */
    private static final int INDEX_SEGMENT_MARKER = 178258081;

    /**
     * Marker in the last four bytes of the dump saying the index and the primitive data are
     * appended to it, followed by the trailer that buildTrailer writes.
     */
    private static final int DATA_SEGMENT_MARKER = 178258082;

    /**
     * Trailer layout: eight-byte index size, eight-byte primitive data size and four-byte marker,
     * 20 bytes in all.
     */
    private static final int TRAILER_LENGTH = 8 + 8 + 4;

    /**
     * When this system property is true, scanHeapDump chooses long handlers whatever the sizes,
     * and readHandleIndex does not ask LongLongMap for compact values.
     */
    public static final String FORCE_LONG_HANDLERS_PROPERTY = "zendeno.forceLongHandlers";

    /**
     * The index mapping handles to offsets into {@link #primitiveReader}.
     */
    private LongLongMap handleIndex;

    /**
     * Reader for the primitive data. If this is {@code null}, the {@link #heapReader} will be used.
     */
    private AbstractBuffer primitiveReader;

    /**
     * Set only for the index-segment marker; createDumpInfoSupplier and deleteTempFile act on it
     * only when it is non-null.
     */
    private File indexFile;

    private File primitiveFile;

    /**
     * The value of {@code endOffset} before the trailer and the segments were excluded.
     */
    private long savedOffset;

    /**
     * Selects LongRefTable over IntRefTable in createSetFactory; it is saved by writeExtra and
     * restored by readExtra, so reloaded state keeps the choice.
     */
    private boolean useLongHandlers;

    public HeapDumpFile(File dumpFile, long heapOffset, long heapLength, boolean writable, BaseConnection vmServer,
        ReadContext context, int indexStart, boolean indexCalculationFinished,
        AnalysisOptions d, File segmentFile, boolean smallObjectsLoaded) throws IOException {

        super(dumpFile, heapOffset, heapLength, writable, vmServer, context,
            indexStart, new HeapObjectDispatcher(), indexCalculationFinished, d, segmentFile, smallObjectsLoaded);
    }

    @Override
    protected void readMainState() throws IOException {
        // Base state comes first. After that, a dump with primitive data must end in the data
        // segment marker, and readTrailer(false) restores endOffset and primitiveReader without
        // reading the handle index again.
        super.readMainState();

        if (primitiveData) {
            try {
                heapReader.setPosition(getDumpLength() - 4);
                int marker = heapReader.readInt();
                if (marker != DATA_SEGMENT_MARKER) {
                    // The message reports endOffset, while the read used getDumpLength().
                    throw new IOException("unknown heap dump segment " + marker + " at " + (endOffset - 4));
                }
                readTrailer(false);
            } catch (HeapDumpException e) {
                e.printStackTrace();
                primitiveData = false;
            }

        }
    }

    @Override
    protected void readExtra(AnalysisDataInput reader) throws IOException {
        // Must read the same field, in the same order, that writeExtra writes.
        useLongHandlers = reader.readBoolean();
    }

    @Override
    protected void writeExtra(AnalysisDataOutput writer) throws IOException {
        writer.writeBoolean(useLongHandlers);
    }

    @Override
    protected void scanHeapDump() throws IOException {
        // determine whether we have primitive data in the separate segment
        if (primitiveData) {
            try {
                // The marker is the last int of the whole file, so it is read at getDumpLength() -
                // 4 regardless of where the heap part ends.
                heapReader.setPosition(getDumpLength() - 4);
                int marker = heapReader.readInt();
                long primitiveDataSize;
                if (marker == INDEX_SEGMENT_MARKER) {
                    indexFile = indexFileOf(getDumpFile());
                    if (!indexFile.isFile()) {
                        throw new IOException("did not find " + indexFile);
                    }
                    primitiveFile = primitiveFileOf(getDumpFile());
                    if (!primitiveFile.isFile()) {
                        throw new IOException("did not find " + primitiveFile);
                    }
                    primitiveDataSize = primitiveFile.length();
                    try (DataInputStream indexReader = new DataInputStream(
                        new BufferedReadStream(new FileInputStream(indexFile)))) {
                        // The index file's length serves as indexSize, which readHandleIndex
                        // divides by 12 to get the entry count.
                        handleIndex = readHandleIndex(indexReader, primitiveDataSize, indexFile.length());
                    }
                    // In this layout, offsets from the index count from byte 0 of the primitive
                    // file.
                    primitiveReader =
                        AbstractBuffer.open(primitiveFile, 0, primitiveFile.length(), isLittleEndian(), this);
                } else if (marker == DATA_SEGMENT_MARKER) {
                    primitiveDataSize = readTrailer(true);
                } else {
                    throw new IOException("unknown heap dump segment " + marker + " at " + (endOffset - 4));
                }

                // IntRefTable is kept only if it can hold both the largest one-based offset, which
                // is primitiveDataSize + 1 because readHandleIndex shifts offsets by one, and the
                // dump length.
                useLongHandlers =
                    Boolean.getBoolean(FORCE_LONG_HANDLERS_PROPERTY) || !IntRefTable.canHandle(primitiveDataSize + 1) ||
                        !IntRefTable.canHandle(getDumpLength());
            } catch (HeapDumpException e) {
                e.printStackTrace();
                primitiveData = false;
            }

        }

        // Must run after the segment checks, since the base index load depends on
        // primitiveData and useLongHandlers.
        super.scanHeapDump();

    }

    @Override
    public void dispose() throws IOException {
        // The base resources are released first, then the off-heap index map is closed and the
        // reference dropped, so a second dispose skips it.
        super.dispose();

        if (handleIndex != null) {
            handleIndex.close();
            handleIndex = null;
        }
    }

    /**
     * Reads the 20-byte trailer. Optionally loads the index that sits in front of the primitive
     * data, shrinks endOffset to the heap part, opens primitiveReader over the primitive data and
     * returns its size.
     */
    private long readTrailer(boolean mapIndex) throws IOException, HeapDumpException {
        // read the trailer at the end of the dump
        long trailerOffset = getDumpLength() - TRAILER_LENGTH;
        heapReader.setPosition(trailerOffset);
        long indexSize = heapReader.readLong();
        long primitiveDataSize = heapReader.readLong();

        // Example: trailer at 1000, primitive size 300, index size 120 gives the index at
        // startOffset + 580.
        long primitiveDataOffset = startOffset + trailerOffset - primitiveDataSize - indexSize;
        if (mapIndex) {
            try (AbstractBuffer indexReader = AbstractBuffer.open(getDumpFile(), primitiveDataOffset,
                primitiveDataOffset + indexSize, isLittleEndian(), this)) {
                handleIndex = readHandleIndex(indexReader, primitiveDataSize, indexSize);
            }
        }

        // The full length is kept so getEndOffset still covers the segments, while endOffset is
        // shrunk to the heap part only.
        savedOffset = endOffset;
        // With the numbers above, endOffset shrinks by 300 + 120 + 20 = 440 bytes.
        endOffset -= primitiveDataSize + indexSize + TRAILER_LENGTH;

        // the primitive data directly precedes the trailer
        long position = startOffset + trailerOffset - primitiveDataSize;
        // Continuing the example, primitiveReader covers startOffset + 700 up to startOffset +
        // 1000, which is where the trailer starts.
        primitiveReader = AbstractBuffer.open(getDumpFile(), position, position + primitiveDataSize, isLittleEndian(), this);
        return primitiveDataSize;
    }

    @Override
    public AbstractBuffer getHeapReaderAlias() {
        // Readers of item content get the primitive segment when one is open, and otherwise the
        // heap reader.
        return primitiveReader != null ? primitiveReader : heapReader;
    }

    @Override
    protected long getEndOffset() {
        // Zero means readTrailer never ran, so the base end offset applies unchanged.
        return savedOffset == 0 ? super.getEndOffset() : savedOffset;
    }

    @Override
    protected LazyValue<AnalysisDirectory.DumpDescriptor> createDumpInfoSupplier() {
        // Only the sibling-file layout gets a segmented descriptor. It is built lazily, and an
        // IOException from it comes out as UncheckedIOException.
        if (indexFile != null && primitiveFile != null) {
            return () -> {
                try {
                    // The trailer is built from the files' current lengths, so the file set
                    // matches the layout that writeFiles produces.
                    return new SegmentedFileSet(
                        buildTrailer(indexFile.length(), primitiveFile.length()), getDumpFile(), indexFile, primitiveFile);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            };
        } else {
            return super.createDumpInfoSupplier();
        }
    }

    /**
     * Each entry is 12 bytes: an eight-byte handle and a four-byte unsigned offset into the
     * primitive data. The returned map stores offset + 1 per handle.
     */
    private LongLongMap readHandleIndex(DataInput indexReader, long primitiveDataSize,
        long indexSize) throws IOException, HeapDumpException {
        long handleCount = indexSize / 12; // 12 bytes per entry
        // Sized at 15/11 of the entry count, for example 1100 entries give capacity 1500, and
        // rejected as a HeapDumpException if fastutil's array size for it at load factor 1.0 goes
        // past Integer.MAX_VALUE - 1.
        long neededCapacity = handleCount * 15 / 11;
        if (HashCommon.bigArraySize(neededCapacity, 1.0f) > Integer.MAX_VALUE - 1) {
            throw new HeapDumpException("too many primitive data items: " + handleCount);
        }

        long overflow = 0;
        long lastValue = 0;
        // Compact values are requested only when long handlers are not forced and the primitive
        // data is no larger than StoreLimits.MAX_COMPACT_VALUE.
        LongLongMap result = new LongLongMap((int) neededCapacity, 1.0,
            !Boolean.getBoolean(FORCE_LONG_HANDLERS_PROPERTY) &&
                primitiveDataSize <= StoreLimits.MAX_COMPACT_VALUE);
        result.setGrowable(true);
        for (int i = 0; i < handleCount; i++) {
            long handle = indexReader.readLong();
            long unsignedValue = Integer.toUnsignedLong(indexReader.readInt());
            // offsets are stored as unsigned ints in ascending order, a decrease starts the next 4 GB block
            if (unsignedValue < lastValue) {
                // Example: offsets 0xFFFFFFF0 then 0x10; the drop adds 0x100000000, so the second
                // entry stores 0x100000010 + 1.
                overflow += 0x100000000L;
            }
            lastValue = unsignedValue;
            // offsets are shifted by one so that 0 means no data
            if ((result.put(handle, unsignedValue + overflow + 1)) != 0) {
                System.err.println("unexpected duplicate at " + handle);
            }
        }
        return result;
    }

    @Override
    public RefTable createSetFactory() {
        // Without primitive data the base table is used; otherwise the table type follows
        // useLongHandlers and is sized by the heap item count.
        if (!primitiveData) {
            return super.createSetFactory();
        }

        if (useLongHandlers) {
            return new LongRefTable(getHeapItemCount());
        } else {
            return new IntRefTable(getHeapItemCount());
        }
    }

    @Override
    protected long getItemAddress(HeapItem item, long result) {
        // Object arrays keep the address the base computed; other items get their one-based
        // primitive offset from handleIndex by item id.
        if (!primitiveData || item.getType() == HeapItemType.OBJECT_ARRAY) {
            return result;
        } else {
            return handleIndex.get(item.getId());
        }
    }

    @Override
    public HeapItem readHeapItemByEntry(HeapEntry entry) throws IOException {
        if (!primitiveData) {
            return super.readHeapItemByEntry(entry);
        }
        return loadItem(entry);
    }

    @Override
    public HeapItem getHeapItem(int index) throws IOException {
        if (!primitiveData) {
            return super.getHeapItem(index);
        }
        return loadItem(getRecord(index));
    }

    private HeapItem loadItem(HeapEntry entry) throws IOException {
        // Classes are served from the id-indexed instance map, with the id narrowed to int.
        if (entry.getType() == HeapItemType.CLASS) {
            return getInstanceById().get((int) entry.getId());
        }
        if (entry.getType() == HeapItemType.OBJECT_ARRAY) {
            // Object arrays are never read from the primitive segment, so reaching here with one
            // is an error.
            throw new IllegalArgumentException("requested primitive segment for object array " + entry.getId());
        }
        int objectIndex = (int) entry.getId();
        RecordFile chunk = getRecordFile(objectIndex);
        if (chunk == null) {
            return null;
        }
        // Undoes the one-shift from readHandleIndex; a stored 0 gives -1, meaning the item has no
        // data in the segment.
        long primitiveDataOffset = chunk.refRange(objectIndex).getOffset() - 1;
        if (primitiveDataOffset < 0) {
            if (entry.getType().isPrimitiveArray()) {
                return new NullSegment(classLookup, entry);
            } else {
                return null;
            }
        }
        // InstanceSnapshot and ObjectSegment start reading at the reader's current position, so it
        // must be set just before constructing them; the reader is shared across calls.
        primitiveReader.setPosition(primitiveDataOffset);
        if (entry.getType() == HeapItemType.INSTANCE) {
            return new InstanceSnapshot(classLookup, entry, primitiveReader);
        } else {
            return new ObjectSegment(classLookup, entry, primitiveReader, this);
        }
    }

    @Override
    protected void closeHeapReader() {
        // The primitive reader is closed first, then the base closes the heap reader.
        if (primitiveReader != null) {
            primitiveReader.close();
        }

        super.closeHeapReader();
    }

    @Override
    protected void deleteTempFile() {
        // Sibling files are deleted together with the base temp file, but only when the
        // sibling-file layout was found.
        super.deleteTempFile();

        if (indexFile != null) {
            deleteFile(indexFile);
        }
        if (primitiveFile != null) {
            deleteFile(primitiveFile);
        }
    }

    @Override
    public Long2ObjectMap<ClassRecord> getClassDescs() {
        // Class descriptors come straight from the heap dump source's class registry, keyed by id.
        return heapDumpSource.getClassRegistry().getClassesById();
    }

    @Override
    protected DataPool loadDataSet(long threadId) throws IOException {
        // A new ThreadLocator is built on each call to produce the data pool for the given thread
        // id.
        return new ThreadLocator(this).buildGraph(threadId);
    }

    /**
     * When both sibling files exist, the dump, the index and the primitive data are streamed in
     * that order, followed by the trailer, which is the appended layout that readTrailer reads
     * back. Otherwise only the dump is written.
     */
    public static void writeFiles(File dumpFile, SnapshotFileData.HeapDumpSink callback) throws IOException {
        File indexFile = indexFileOf(dumpFile);
        File primitiveFile = primitiveFileOf(dumpFile);
        if (indexFile.isFile() && primitiveFile.isFile()) {
            long indexSize = indexFile.length();
            long primitiveDataSize = primitiveFile.length();
            long dumpLength = dumpFile.length() + indexSize + primitiveDataSize;
            callback.setDumpLength(dumpLength);
            callback.writeFile(dumpFile);
            callback.writeFile(indexFile);
            callback.writeFile(primitiveFile);
            callback.writeBytes(buildTrailer(indexSize, primitiveDataSize));
        } else {
            callback.setDumpLength(dumpFile.length());
            callback.writeFile(dumpFile);
        }
    }

    /**
     * Produces the 20 trailer bytes through DataOutputStream, which writes big-endian.
     */
    private static byte[] buildTrailer(long indexSize, long primitiveDataSize) throws IOException {
        ByteArrayOutputStream trailer = new ByteArrayOutputStream();
        try (DataOutputStream dataOutput = new DataOutputStream(trailer)) {
            dataOutput.writeLong(indexSize);
            dataOutput.writeLong(primitiveDataSize);
            dataOutput.writeInt(DATA_SEGMENT_MARKER);
        }
        return trailer.toByteArray();
    }

    private static File primitiveFileOf(File dumpFile) {
        // Sibling path is the dump's absolute path plus ".primitive".
        return new File(dumpFile.getAbsolutePath() + ".primitive");
    }

    private static File indexFileOf(File dumpFile) {
        // Sibling path is the dump's absolute path plus ".pindex".
        return new File(dumpFile.getAbsolutePath() + ".pindex");
    }

    /**
     * Checked failure from readHandleIndex; scanHeapDump and readMainState catch it, print it and
     * clear primitiveData.
     */
    private static class HeapDumpException extends Exception {

        public HeapDumpException(String s) {
            super(s);
        }

    }

}
