/*
 * Extends the file heap dump to dumps whose instance and primitive array data is kept apart from
 * the main records. That data is either appended to the dump as an offset index, a data block and
 * a 20-byte trailer, or held in sibling files with .pindex and .primitive suffixes. prepareIndex
 * locates it, loads the id-to-offset index and picks int or long index handlers before the base
 * indexing runs; openDump accepts only the appended form and reopens its data reader. Objects are
 * then loaded from primitiveReader at one-based stored offsets. A PrimitiveDumpException turns
 * primitive data off instead of failing the load.
 */
package com.zendeno.core.heap.primitive;

import com.zendeno.agent.data.SnapshotInput;
import com.zendeno.agent.data.SnapshotOutput;
import com.zendeno.core.base.config.LoadOptions;
import com.zendeno.core.base.snapshot.SnapshotArchive;
import com.zendeno.core.heap.DumpSettings;
import com.zendeno.core.heap.ObjectEntry;
import com.zendeno.core.heap.ProgressHandler;
import com.zendeno.core.heap.collections.HashSizes;
import com.zendeno.core.heap.data.model.DataSource;
import com.zendeno.core.heap.index.IndexSegment;
import com.zendeno.core.heap.index.handlers.HandlerFactory;
import com.zendeno.core.heap.index.handlers.IntHandlerFactory;
import com.zendeno.core.heap.index.handlers.LongHandlerFactory;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.heap.sources.SourceFactory;
import com.zendeno.core.heap.sources.limits.IndexLimits;
import com.zendeno.core.heap.stored.FileHeapDump;
import com.zendeno.core.heap.stored.StoredInstance;
import com.zendeno.core.model.HeapObject;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.util.collections.LongLongMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PrimitiveHeapDump extends FileHeapDump {
    // marker at the end of a dump whose primitive data lives in separate files
    private static final int SEPARATE_FILES_MAGIC = 178258081;
    // marker at the end of a dump with embedded primitive data
    private static final int EMBEDDED_MAGIC = 178258082;
    // two lengths and the marker
    private static final int TRAILER_SIZE = 20;
    /**
     * System property that, when true, forces long handlers and a long-valued offset map.
     */
    public static final String FORCE_LONG_HANDLERS = "zendeno.forceLongHandlers";
    /**
     * Maps object ids to one-based offsets in the primitive data; 0 means no entry.
     */
    private LongLongMap primitiveOffsets;
    private DumpReader primitiveReader;
    private File indexFile;
    private File primitiveFile;
    /**
     * Segment end before the appended data was cut off; 0 until readEmbeddedSegment runs.
     */
    private long originalEnd;
    private boolean longHandlers;

    public PrimitiveHeapDump(File file, long startPosition, long endPosition, boolean openExisting, LoadOptions options,
            DumpSettings settings, int maxThreads, boolean verify, ProgressHandler progress,
            File workDir, boolean cleanUp) throws IOException {
        super(file, startPosition, endPosition, openExisting, options, settings, maxThreads, verify, progress, workDir, cleanUp);
    }

    @Override
    protected void openDump() throws IOException {
        super.openDump();
        // A PrimitiveDumpException here prints its trace and disables primitive data; other
        // IOExceptions propagate.
        if (hasPrimitiveData) {
            try {
                dumpReader.setPosition(getDumpLength() - 4L);
                int magic = dumpReader.readInt();
                if (magic != EMBEDDED_MAGIC) {
                    throw new IOException("unknown heap dump segment " + magic + " at " + (segmentEnd - 4L));
                }
                readEmbeddedSegment(false);
            } catch (PrimitiveDumpException e) {
                e.printStackTrace();
                hasPrimitiveData = false;
            }
        }
    }

    @Override
    protected void readSettings(SnapshotInput input) throws IOException {
        // Restores the handler width that writeSettings stored.
        longHandlers = input.readBoolean();
    }

    @Override
    protected void writeSettings(SnapshotOutput output) throws IOException {
        output.writeBoolean(longHandlers);
    }

    @Override
    protected void prepareIndex() throws IOException {
        if (hasPrimitiveData) {
            try {
                dumpReader.setPosition(getDumpLength() - 4L);
                int magic = dumpReader.readInt();
                long length;
                // The separate-file form requires both sibling files; a missing one is an
                // IOException, not a fallback.
                if (magic == SEPARATE_FILES_MAGIC) {
                    indexFile = indexFileOf(getDumpFile());
                    if (!indexFile.isFile()) {
                        throw new IOException("did not find " + indexFile);
                    }
                    primitiveFile = primitiveFileOf(getDumpFile());
                    if (!primitiveFile.isFile()) {
                        throw new IOException("did not find " + primitiveFile);
                    }
                    length = primitiveFile.length();
                    try (DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(indexFile)))) {
                        primitiveOffsets = readOffsetIndex(stream, length, indexFile.length());
                    }
                    primitiveReader = DumpReader.open(primitiveFile, 0L, primitiveFile.length(), getBufferSize(), this);
                } else {
                    if (magic != EMBEDDED_MAGIC) {
                        throw new IOException("unknown heap dump segment " + magic + " at " + (segmentEnd - 4L));
                    }
                    length = readEmbeddedSegment(true);
                }
                // Long handlers are needed when forced, or when int handlers cannot cover the data
                // length plus one for the one-based offsets, or the dump length; this is set
                // before super.prepareIndex runs.
                longHandlers = Boolean.getBoolean(FORCE_LONG_HANDLERS) || !IntHandlerFactory.supports(length + 1L)
                        || !IntHandlerFactory.supports(getDumpLength());
            } catch (PrimitiveDumpException e) {
                e.printStackTrace();
                hasPrimitiveData = false;
            }
        }
        super.prepareIndex();
    }

    @Override
    protected void dispose(boolean releaseFiles, boolean keepCache) throws IOException {
        super.dispose(releaseFiles, keepCache);
        if (primitiveOffsets != null) {
            primitiveOffsets.close();
            primitiveOffsets = null;
        }
    }

    // The dump ends with the offset index, the primitive data and a trailer holding both lengths.
    private long readEmbeddedSegment(boolean readIndex) throws IOException, PrimitiveDumpException {
        // Trailer positions are relative to the dump start, so startOffset is added for readers
        // opened on the file; e.g. dump length 1000, index 120 and data 300 put the trailer at
        // 980, data at start + 680 and the index at start + 560.
        long trailerStart = getDumpLength() - TRAILER_SIZE;
        dumpReader.setPosition(trailerStart);
        long indexLength = dumpReader.readLong();
        long dataLength = dumpReader.readLong();
        long indexStart = startOffset + trailerStart - dataLength - indexLength;
        // With readIndex false the existing offset map is kept and only the data reader is
        // reopened.
        if (readIndex) {
            try (DumpReader reader = DumpReader.open(getDumpFile(), indexStart, indexStart + indexLength, getBufferSize(), this)) {
                primitiveOffsets = readOffsetIndex(reader, dataLength, indexLength);
            }
        }
        // segmentEnd shrinks by index, data and trailer, 440 bytes in the example, so record
        // parsing stops before them, while originalEnd keeps the old end for getDataEnd.
        originalEnd = segmentEnd;
        segmentEnd -= dataLength + indexLength + TRAILER_SIZE;
        long dataStart = startOffset + trailerStart - dataLength;
        primitiveReader = DumpReader.open(getDumpFile(), dataStart, dataStart + dataLength, getBufferSize(), this);
        return dataLength;
    }

    @Override
    protected long getDataEnd() {
        return originalEnd == 0L ? super.getDataEnd() : originalEnd;
    }

    @Override
    protected SourceFactory<DataSource> getSourceFactory() {
        // Separate files are exposed through a trailer built from their current lengths, matching
        // the appended layout.
        if (indexFile != null && primitiveFile != null) {
            return () -> new PrimitiveDataSource(createTrailer(indexFile.length(), primitiveFile.length()), getDumpFile(), indexFile, primitiveFile);
        }
        return super.getSourceFactory();
    }

    /**
     * Capacity is count times 15/11, e.g. 1100 entries give 1500; a hash table over 2147483646
     * slots raises PrimitiveDumpException, which callers turn into disabling primitive data.
     */
    private LongLongMap readOffsetIndex(DataInput input, long dataLength, long indexLength) throws IOException, PrimitiveDumpException {
        // each entry is an 8-byte id and a 4-byte offset
        long count = indexLength / 12L;
        long capacity = count * 15L / 11L;
        if (HashSizes.tableSize(capacity) > 2147483646L) {
            throw new PrimitiveDumpException("too many primitive data items: " + count);
        }
        long wrapOffset = 0L;
        long previous = 0L;
        // Int values suffice when the data fits IndexLimits.MAX_OFFSET and long handlers are not
        // forced.
        LongLongMap offsets = new LongLongMap((int) capacity, 1.0, !Boolean.getBoolean(FORCE_LONG_HANDLERS) && dataLength <= IndexLimits.MAX_OFFSET);
        offsets.setReadOptimized(true);
        for (int i = 0; i < count; i++) {
            long id = input.readLong();
            long offset = Integer.toUnsignedLong(input.readInt());
            // offsets are stored as 32 bits and increase; a smaller value means they wrapped around
            if (offset < previous) {
                // Example: offsets 4294967000 then 100 add 4294967296, so the second is stored as
                // 4294967397.
                wrapOffset += 4294967296L;
            }
            previous = offset;
            // stored one-based so that zero means no entry
            if (offsets.put(id, offset + wrapOffset + 1L) != 0L) {
                // A nonzero result from put means the id already had an entry; it is reported on
                // stderr and loading goes on.
                System.err.println("unexpected duplicate at " + id);
            }
        }
        return offsets;
    }

    @Override
    public HandlerFactory createHandlerFactory() {
        if (!hasPrimitiveData) {
            return super.createHandlerFactory();
        }
        // Both factories are sized by the object count; the width follows longHandlers.
        if (longHandlers) {
            return new LongHandlerFactory(getObjectCount());
        }
        return new IntHandlerFactory(getObjectCount());
    }

    @Override
    protected long getDataOffset(HeapObject object, long offset) {
        // Every type but object arrays is looked up in the offset index by id; object arrays keep
        // their offset in the main dump.
        if (hasPrimitiveData && object.getType() != HeapObjectType.OBJECT_ARRAY) {
            return primitiveOffsets.get(object.getId());
        }
        return offset;
    }

    @Override
    public HeapObject getObject(ObjectEntry entry) throws IOException {
        if (!hasPrimitiveData) {
            return super.getObject(entry);
        }
        return loadObject(entry);
    }

    @Override
    public HeapObject getObjectAt(int index) throws IOException {
        if (!hasPrimitiveData) {
            return super.getObjectAt(index);
        }
        return loadObject(getEntry(index));
    }

    /**
     * Classes come from the class table and object arrays are rejected. Other entries use the
     * one-based value from their index segment: 0 becomes -1, giving an empty array for primitive
     * arrays and null otherwise.
     */
    private HeapObject loadObject(ObjectEntry entry) throws IOException {
        if (entry.getType() == HeapObjectType.CLASS) {
            return (HeapObject) getClassTable().getById((int) entry.getId());
        }
        if (entry.getType() == HeapObjectType.OBJECT_ARRAY) {
            throw new IllegalArgumentException("requested primitive segment for object array " + entry.getId());
        }
        int id = (int) entry.getId();
        IndexSegment segment = getIndexSegment(id);
        if (segment == null) {
            return null;
        }
        long offset = segment.lookup(id).getValue() - 1L;
        if (offset < 0L) {
            if (entry.getType().isPrimitiveArray()) {
                return new EmptyPrimitiveArray(classLookup, entry);
            }
            return null;
        }
        // primitiveReader is shared, and the constructors below read from its current position, so
        // it must be set right before them.
        primitiveReader.setPosition(offset);
        if (entry.getType() == HeapObjectType.INSTANCE) {
            return new StoredInstance(classLookup, entry, primitiveReader);
        }
        return new StoredPrimitiveArray(classLookup, entry, primitiveReader);
    }

    @Override
    protected void closeReaders() {
        if (primitiveReader != null) {
            primitiveReader.close();
        }
        super.closeReaders();
    }

    @Override
    protected void releaseFiles() {
        // The sibling files are released only when prepareIndex found them.
        super.releaseFiles();
        if (indexFile != null) {
            releaseFile(indexFile);
        }
        if (primitiveFile != null) {
            releaseFile(primitiveFile);
        }
    }

    /**
     * Archives the dump with both sibling files and a trailer after them, giving the appended
     * layout that readEmbeddedSegment reads; without both files only the dump is added.
     */
    public static void addFiles(File file, SnapshotArchive.Entries entries) throws IOException {
        File index = indexFileOf(file);
        File data = primitiveFileOf(file);
        if (index.isFile() && data.isFile()) {
            long indexLength = index.length();
            long dataLength = data.length();
            entries.addSize(file.length() + indexLength + dataLength);
            entries.addFile(file);
            entries.addFile(index);
            entries.addFile(data);
            entries.addData(createTrailer(indexLength, dataLength));
        } else {
            entries.addSize(file.length());
            entries.addFile(file);
        }
    }

    /**
     * Writes 8 + 8 + 4 bytes, matching TRAILER_SIZE.
     */
    private static byte[] createTrailer(long indexLength, long dataLength) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(stream)) {
            output.writeLong(indexLength);
            output.writeLong(dataLength);
            output.writeInt(EMBEDDED_MAGIC);
        }
        return stream.toByteArray();
    }

    private static File primitiveFileOf(File file) {
        return new File(file.getAbsolutePath() + ".primitive");
    }

    private static File indexFileOf(File file) {
        return new File(file.getAbsolutePath() + ".pindex");
    }

    /**
     * Raised only by readOffsetIndex for an oversized index; openDump and prepareIndex catch it.
     */
    private static class PrimitiveDumpException extends Exception {
        public PrimitiveDumpException(String message) {
            super(message);
        }
    }
}
