/*
 * Heap dump that reads primitive instances and arrays through a primitive index, which maps object
 * ids to offsets in a primitive data section. The index and data are either separate ".pindex" and
 * ".primitive" files beside the dump, or appended to the dump ahead of a 20-byte trailer. A marker
 * in the last four bytes tells which layout is used. loadIndex builds an in-memory map from
 * 12-byte index entries, opens a PrimitiveReader on the data section and decides between wide and
 * long handler indexes. createRecord then seeks that reader to decode each non-class item. An
 * IndexFormatException marks the dump unusable, after which reads go to the superclass.
 * addToArchive and createSupplier turn the separate-file layout into the embedded one by
 * concatenating the files and an encoded trailer.
 */
package com.zendeno.core.heap.file;

import com.zendeno.agent.data.DataSink;
import com.zendeno.agent.data.DataSource;
import com.zendeno.core.heap.HeapDumpOptions;
import com.zendeno.core.analysis.HeapIndexConfig;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.session.archive.ArchiveWriter;
import com.zendeno.core.communication.AgentCommunicationThread;
import com.zendeno.core.heap.math.IndexMath;
import com.zendeno.core.heap.io.PrimitiveReader;
import com.zendeno.core.heap.impl.AbstractHeapDump;
import com.zendeno.core.heap.impl.InstanceRecord;
import com.zendeno.core.heap.index.PrimitiveIndexEntry;
import com.zendeno.core.heap.index.handlers.HandlerIndex;
import com.zendeno.core.heap.index.handlers.LongHandlerIndex;
import com.zendeno.core.heap.index.handlers.WideHandlerIndex;
import com.zendeno.core.heap.source.settings.IndexLimits;
import com.zendeno.core.heap.source.HeapDumpSupplier;
import com.zendeno.core.events.HeapItem;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.snapshotcheck.SnapshotSource;
import com.zendeno.core.util.maps.LongIntMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A subclass of HeapDump that reads primitive data through a separate
 * primitive index.
 */
public class IndexedHeapDump extends AbstractHeapDump {

    /**
     * A magic number that indicates that the primitive index and data are
     * stored in separate files next to the heap dump.
     */
    private static final int SEPARATE_INDEX_MARKER = 178258081;

    /**
     * A magic number that indicates that the primitive index and data are
     * appended to the heap dump, followed by a trailer.
     */
    private static final int EMBEDDED_INDEX_MARKER = 178258082;

    /**
     * The length of the trailer. It consists of:
     * <ul>
     *   <li>8-byte length of the index section
     *   <li>8-byte length of the primitive data section
     *   <li>4-byte magic number
     * </ul>
     */
    private static final int TRAILER_LENGTH = 20;

    /**
     * When this system property is true, wideHandlers is set, and buildIndex passes false as the
     * map's last constructor flag.
     */
    public static final String FORCE_LONG_HANDLERS_PROPERTY = "zendeno.forceLongHandlers";

    /**
     * Maps each object id to its data offset plus one, so a stored 0 means no data and an offset
     * of 0 is stored as 1.
     */
    private LongIntMap primitiveIndex;

    private PrimitiveReader primitiveReader;
    private File indexFile;
    private File primitiveFile;
    /**
     * Value of position before the appended sections were subtracted. It is nonzero only after
     * readSegmentFooter and is then reported by getSavedEnd.
     */
    private long savedPosition;
    /**
     * Persisted through readState and writeState, so a restored dump chooses the same handler
     * index type.
     */
    private boolean wideHandlers;

    public IndexedHeapDump(File file, long baseOffset, long length,
            boolean loadHandlerIndex, AgentCommunicationThread agentCommunication,
            HeapDumpOptions options, int forceVersion, boolean persist,
            HeapIndexConfig config, File offlineDir, boolean loadLargeIndex)
            throws IOException {
        super(file, baseOffset, length, loadHandlerIndex, agentCommunication, options,
                forceVersion, persist, config, offlineDir, loadLargeIndex);
    }

    @Override
    protected void verifyFooter() throws IOException {
        super.verifyFooter();

        if (usable) {
            try {
                // Only the embedded marker is accepted here; any other marker, including the
                // separate-file one, raises IOException. readSegmentFooter(false) opens the data
                // reader without building the map.
                input.seek(getEnd() - 4);
                int mark = input.readInt();
                if (mark != EMBEDDED_INDEX_MARKER) {
                    throw new IOException("unknown heap dump segment " + mark + " at " + (position - 4));
                }
                readSegmentFooter(false);
            } catch (IndexFormatException ex) {
                ex.printStackTrace();
                usable = false;
            }
        }
    }

    @Override
    protected void readState(DataSource dataSource) throws IOException {
        wideHandlers = dataSource.readBoolean();
    }

    @Override
    protected void writeState(DataSink dataOutput) throws IOException {
        dataOutput.writeBoolean(wideHandlers);
    }

    @Override
    protected void loadIndex() throws IOException {
        if (usable) {
            try {
                // The last four bytes of the dump select the layout.
                input.seek(getEnd() - 4);
                int mark = input.readInt();
                long primitiveLength;
                if (mark == SEPARATE_INDEX_MARKER) {
                    indexFile = indexFileFor(getFile());
                    if (!indexFile.isFile()) {
                        throw new IOException("did not find " + indexFile);
                    }

                    primitiveFile = primitiveFileFor(getFile());
                    if (!primitiveFile.isFile()) {
                        throw new IOException("did not find " + primitiveFile);
                    }

                    primitiveLength = primitiveFile.length();
                    // The index file is read once through a buffered stream and closed when the
                    // map is built, while the data file stays open through primitiveReader.
                    try (DataInputStream indexInput = new DataInputStream(new BufferedInputStream(new FileInputStream(indexFile)))) {
                        primitiveIndex = buildIndex(indexInput, primitiveLength, indexFile.length());
                    }

                    primitiveReader = PrimitiveReader.open(primitiveFile, 0, primitiveFile.length(), isWideIds(), this);
                } else if (mark == EMBEDDED_INDEX_MARKER) {
                    primitiveLength = readSegmentFooter(true);
                } else {
                    throw new IOException("unknown heap dump segment " + mark + " at " + (position - 4));
                }

                // Wide handlers are chosen when the property forces them, or when LongHandlerIndex
                // cannot index either primitiveLength + 1 or the dump end.
                wideHandlers =
                        Boolean.getBoolean(FORCE_LONG_HANDLERS_PROPERTY)
                        || !LongHandlerIndex.isIndexable(primitiveLength + 1)
                        || !LongHandlerIndex.isIndexable(getEnd());
            } catch (IndexFormatException ex) {
                ex.printStackTrace();
                usable = false;
            }
        }

        // The superclass index is loaded in every case, even when this dump has just been marked
        // unusable.
        super.loadIndex();
    }

    @Override
    protected void closeIndex(boolean persist, boolean keepState) throws IOException {
        // The superclass index is closed first, then the primitive map.
        super.closeIndex(persist, keepState);
        if (primitiveIndex != null) {
            primitiveIndex.close();
            primitiveIndex = null;
        }
    }

    /**
     * Reads the trailer of a dump with an appended primitive index and
     * initializes the primitive data reader.
     *
     * @param buildIndex whether the primitive index is built as well
     * @return the length of the primitive data
     */
    private long readSegmentFooter(boolean buildIndex) throws IOException, IndexFormatException {
        // The trailer holds the index length, the data length and the marker, and this seeks to
        // its start.
        long trailerStart = getEnd() - TRAILER_LENGTH;
        input.seek(trailerStart);

        long indexLength = input.readLong();
        long primitiveLength = input.readLong();

        // The sections lie in the order index, data, trailer, ending at getEnd(), and baseOffset
        // makes the offsets absolute within the file. Example: getEnd() 1000, index 120 and data
        // 300 put the trailer at 980, the data at 680..980 and the index at 560..680, all plus
        // baseOffset.
        long indexStart = baseOffset + trailerStart - primitiveLength - indexLength;
        if (buildIndex) {
            try (PrimitiveReader reader = PrimitiveReader.open(getFile(), indexStart, indexStart + indexLength, isWideIds(), this)) {
                primitiveIndex = buildIndex(reader, primitiveLength, indexLength);
            }
        }

        // position is moved back past all three appended sections, and the earlier value is kept
        // for getSavedEnd.
        savedPosition = position;
        position -= primitiveLength + indexLength + TRAILER_LENGTH;

        long primitiveStart = baseOffset + trailerStart - primitiveLength;
        primitiveReader = PrimitiveReader.open(getFile(), primitiveStart, primitiveStart + primitiveLength, isWideIds(), this);

        return primitiveLength;
    }

    @Override
    protected long getSavedEnd() {
        return savedPosition != 0L ? savedPosition : super.getSavedEnd();
    }

    @Override
    protected HeapDumpSupplier<SnapshotSource> createSupplier() {
        // Used only for the separate-file layout. The source chains the dump, the index file, the
        // data file and an encoded trailer, in the order readSegmentFooter expects.
        if (indexFile == null || primitiveFile == null) return super.createSupplier();
        return () -> new SegmentedInput(encodeFooter(indexFile.length(), primitiveFile.length()),
                getFile(), indexFile, primitiveFile);
    }

    /**
     * Builds the in-memory primitive index from index entries of 12 bytes each.
     */
    private LongIntMap buildIndex(DataInput indexInput, long primitiveLength, long indexLength)
            throws IOException, IndexFormatException {
        // build in memory primitive index
        long entries = indexLength / 12;
        // Capacity is entries times 15/11. For example, 13200 index bytes make 1100 entries, which
        // request 1500 slots, and the map can still grow on its own.
        long requiredCapacity = entries * 15 / 11;
        // The computed capacity must stay at or below Integer.MAX_VALUE - 1. Otherwise the index
        // is rejected, and the caller marks the dump unusable.
        if (IndexMath.capacity(requiredCapacity) > 2147483646L) {
            throw new IndexFormatException("too many primitive data items: " + entries);
        }
        long base = 0;
        long last = 0;
        LongIntMap primitiveIndex = new LongIntMap(
                (int) requiredCapacity,
                1.0,
                !Boolean.getBoolean(FORCE_LONG_HANDLERS_PROPERTY) &&
                        primitiveLength <= IndexLimits.SMALL_HEAP_LIMIT);
        primitiveIndex.setAutoGrow(true);
        for (int i = 0; i < entries; i++) {
            long key = indexInput.readLong();
            long value = Integer.toUnsignedLong(indexInput.readInt());
            // Entries hold unsigned 32-bit offsets in increasing order, so a value smaller than
            // the previous one means a 4 GiB boundary was crossed and base grows by 2^32. Example:
            // 0xFFFFFFF0 followed by 0x10 yields offsets 4294967280 and 4294967312.
            if (value < last) {
                base += 1L << 32;
            }
            last = value;
            // Values are stored plus one, so put returning 0 means the key was new. A nonzero
            // result is reported on stderr as a duplicate.
            long oldValue = primitiveIndex.put(key, base + value + 1);
            if (oldValue != 0) {
                System.err.println("unexpected duplicate at " + key);
            }
        }
        return primitiveIndex;
    }

    @Override
    public HandlerIndex getHandlerIndex() {
        if (!usable) return super.getHandlerIndex();
        // Both handler index types wrap the same primitive index; wideHandlers decides which one
        // is built.
        if (wideHandlers) return new WideHandlerIndex(getPrimitiveIndex());
        else return new LongHandlerIndex(getPrimitiveIndex());
    }

    @Override
    protected long adjustSize(HeapItem item, long size) {
        if (!usable || item.getType() == ItemType.OBJECT_ARRAY) return size;

        return primitiveIndex.get(item.getId());
    }

    /**
     * Reads a heap item. Items other than classes are read from the
     * primitive segment.
     * @param objectInfo the object info
     * @return the heap item, or null if not found
     * @throws IOException on I/O error
     */
    @Override
    public HeapItem readObject(HeapObjectInfo objectInfo) throws IOException {
        if (!usable) return super.readObject(objectInfo);

        return createRecord(objectInfo);
    }

    /**
     * Convenience method that returns the heap item at the given index,
     * see {@link #readObject(HeapObjectInfo)} for details.
     * @param idx the index
     * @return the heap item
     * @throws IOException on I/O error
     */
    @Override
    public HeapItem readItemAt(int idx) throws IOException {
        if (!usable) return super.readItemAt(idx);

        return createRecord(getObjectInfo(idx));
    }

    private HeapItem createRecord(HeapObjectInfo info) throws IOException {
        if (info.getItemType() == ItemType.CLASS) {
            // Classes come from the item store, not from the primitive segment.
            return (HeapItem) getItemStore().getItem((int) info.getIndex());
        } else if (info.getItemType() == ItemType.OBJECT_ARRAY) {
            // Object arrays never live in the primitive segment, so asking for one is rejected as
            // an illegal argument.
            throw new IllegalArgumentException("requested primitive segment for object array " + info.getIndex());
        } else {
            // not an object type -> is in the primitive segment
            int index = (int) info.getIndex();
            PrimitiveIndexEntry indexEntry = getIndexEntry(index);
            if (indexEntry == null) return null;
            // Subtracting 1 undoes the stored plus-one. A stored 0 therefore gives -1, meaning no
            // primitive data was recorded.
            long offset = indexEntry.lookup(index).getOffset() - 1;
            if (offset < 0) {
                if (info.getItemType().isPrimitiveArray()) {
                    // no primitive data was recorded for this array
                    return new EmptyArrayRecord(getCache(), info);
                } else {
                    return null;
                }
            }

            // Every record built here reads from this one shared reader at its current position.
            // FileArrayRecord, for example, takes that position as its data offset, so the record
            // must be built right after this seek.
            primitiveReader.seek(offset);

            if (info.getItemType() == ItemType.INSTANCE) {
                return new InstanceRecord(getCache(), info, primitiveReader);
            } else {
                return new FileArrayRecord(getCache(), info, primitiveReader);
            }
        }
    }

    @Override
    protected void closeResources() {
        // The primitive data reader is closed before the superclass releases its resources.
        if (primitiveReader != null) {
            primitiveReader.close();
        }
        super.closeResources();
    }

    @Override
    protected void deleteTempFiles() {
        super.deleteTempFiles();
        // Removes the separate index and data files too, when this dump used them.
        if (indexFile != null) {
            deleteFile(indexFile);
        }
        if (primitiveFile != null) {
            deleteFile(primitiveFile);
        }
    }

    /**
     * Adds the heap dump including its index files to the writer.
     * @param file the heap dump file
     * @param writer the archive writer
     * @throws IOException on I/O error
     */
    public static void addToArchive(File file, ArchiveWriter.ArchiveEntries writer) throws IOException {
        File indexFile = indexFileFor(file);
        File primitiveFile = primitiveFileFor(file);
        // Without both companion files, only the dump is written, preceded by its length.
        if (!indexFile.isFile() || !primitiveFile.isFile()) {
            // index not complete - just store as is
            writer.add(file.length());
            writer.add(file);
            return;
        }

        long indexLength = indexFile.length();
        long primitiveLength = primitiveFile.length();
        // Writes the combined length, then the dump, the index and the data, and finally the
        // trailer from encodeFooter. The result is the embedded layout that verifyFooter and
        // readSegmentFooter read back.
        writer.add(file.length() + indexLength + primitiveLength);
        writer.add(file);
        writer.add(indexFile);
        writer.add(primitiveFile);
        writer.add(encodeFooter(indexLength, primitiveLength));
    }

    /**
     * Produces TRAILER_LENGTH bytes: two big-endian longs followed by the embedded marker int.
     */
    private static byte[] encodeFooter(long indexLength, long primitiveLength) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (DataOutputStream dataOutput = new DataOutputStream(output)) {
            dataOutput.writeLong(indexLength);
            dataOutput.writeLong(primitiveLength);
            dataOutput.writeInt(EMBEDDED_INDEX_MARKER);
        }
        return output.toByteArray();
    }

    private static File primitiveFileFor(File file) {
        return new File(file.getAbsolutePath() + ".primitive");
    }

    private static File indexFileFor(File file) {
        return new File(file.getAbsolutePath() + ".pindex");
    }

    /**
     * Checked exception for index contents that cannot be used. verifyFooter and loadIndex catch
     * it and mark the dump unusable.
     */
    private static class IndexFormatException extends Exception {
        public IndexFormatException(String message) {
            super(message);
        }
    }
}
