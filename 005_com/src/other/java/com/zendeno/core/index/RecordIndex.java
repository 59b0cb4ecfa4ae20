/*
 * Stores one kind's records in a data file and reads them back by logical index. Records follow an
 * 8-byte lead at a fixed stride of header plus prefix-store bytes, so offsetOf() is plain
 * arithmetic here, while subclasses override it with a table. open() either attaches a reader to
 * an existing data file or creates a writer. After writing, updateLength() calls the writer's
 * finish(), which opens the reader. Reads fill one shared HeapEntry.
 */
package com.zendeno.core.index;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.engine.index.prefix.RecordPrefixStore;
import com.zendeno.core.model.HeapObjectType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RecordIndex {

    protected final HeapObjectType kind;
    protected final File dir;

    /**
     * The size of record index entries
     */
    protected int entrySize;

    protected final HeapAnalysis settings;

    /**
     * The index (logical) of the first element in this item
     */
    protected int firstIndex;

    protected File datFile2;

    protected DumpReader reader;
    protected File tmpFile;
    protected RandomAccessFile raf;

    /**
     * @noinspection FieldCanBeLocal
     */
    protected RecordWriter writer;

    private final HeapEntry entry;
    final RecordPrefixStore store;
    protected final long recordBase;
    private long fileLength;
    private int count;

    public RecordIndex(HeapObjectType kind, File dir, HeapAnalysis settings) {
        this.kind = kind;
        this.dir = dir;
        // Taken from settings.getStatus(); readValue() reads an int when it is 4 and a long
        // otherwise.
        this.entrySize = settings.getStatus();
        this.settings = settings;
        store = this.settings.createResultCache();
        entry = new HeapEntry(kind);
        // Fixed bytes per record: the header size from HeapEntry.sizeOf() plus the prefix store's
        // size. Offset subclasses subtract it from a record's length to count references.
        recordBase = HeapEntry.sizeOf(settings, kind) + store.size();
    }

    protected long nextOffset(int id) {
        // The last record of this kind's range has no successor, so it ends at the file length set
        // by open() or updateLength().
        if (id - firstIndex + 1 >= count) {
            return fileLength;
        }
        return offsetOf(id + 1);
    }

    public void open(int first, int length) throws IOException {

        this.count = length;
        this.firstIndex = first;

        // A temporary id file is created only for big-endian settings; without it, readValue()
        // returns 0.
        if (this.settings.isBigEndian()) {
            tmpFile = File.createTempFile("jpo", ".id" + kind.ordinal(), AgentEnvironment.getTempDir());
        }

        datFile2 = datFile();

        // An existing data file is opened for reading and no writer is created. Otherwise the
        // index is in writing mode and has no reader until updateLength().
        if (datFile2.isFile()) {
            this.fileLength = datFile2.length();
            this.reader = DumpReader.open(datFile2, this.settings);
            this.reader.setSizes(this.settings.getVersion(), this.settings.getStatus());

            // Prefix store contents are loaded only when save() wrote them.
            if (origFile().isFile()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(origFile())));
                store.load(in);
                in.close();
            }
        } else {
            createWriter();
        }
    }

    private File datFile() {
        return new File(dir, "outgoing.dat" + kind.ordinal());
    }

    private File origFile() {
        return new File(dir, "outgoing.orig" + kind.ordinal());
    }

    protected void createWriter() throws IOException {
        writer = new RecordWriter(this);
    }

    public RecordWriter getWriter() {
        return writer;
    }

    public void save() throws IOException {

        // Nothing is written when the store is empty, and open() then finds no file to load.
        if (!store.hasData()) {
            return;
        }

        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(origFile())));
        store.save(out);
        out.close();
    }

    public void close() {

        // Each resource is closed on its own and close errors are ignored, so a failure in one
        // does not stop the rest.
        if (writer != null) {
            try {
                writer.closeStreams();
            } catch (IOException ex) {
                // ignore
            }
        }

        if (raf != null) {
            try {
                raf.close();
            } catch (IOException ex) {
                // ignore
            }
        }

        if (tmpFile != null && tmpFile.isFile()) {
            // If the temporary file cannot be deleted now, deletion is scheduled for JVM exit.
            if (!tmpFile.delete()) {
                tmpFile.deleteOnExit();
            }
        }

        if (reader != null) {
            reader.close();
        }
    }

    public void visit(int index, EdgeVisitor visitor) throws IOException {

        // The position is saved before the -1 check and restored in finally, so a visit leaves the
        // reader where it found it even when reading fails.
        long position = reader.getPosition();

        if (index == -1) {
            return;
        }

        try {
            long offset = offsetOf(index);
            HeapEntry entry = readEntry(index, offset);
            // visitEnd() runs only when the visitor accepted the entry and every reference.
            if (visitor.visitEntry(entry)) {
                if (readReferences(visitor, entry, rowCount(index, offset))) {
                    visitor.visitEnd();
                }
            }
        } finally {
            reader.setPosition(position);
        }
    }

    protected int rowCount(int index, long offset) {
        return 0;
    }

    protected boolean readReferences(EdgeVisitor visitor, HeapEntry entry, int amount) throws IOException {
        return true;
    }

    public int referenceCount(int index) {
        return 0;
    }

    /**
     * Returns the shared entry, which the next read overwrites. With ref set the reader is put
     * back where it was; otherwise it stays just after the header, where the references begin.
     */
    public HeapEntry entryAt(int index, boolean ref) throws IOException {

        if (index == -1) {
            return null;
        }

        long position = reader.getPosition();
        long offset = offsetOf(index);
        readEntry(index, offset);

        if (ref) {
            reader.setPosition(position);
        }

        return entry;
    }

    /**
     * Positions the reader at the record and reads its header into the shared entry
     *
     * @return the shared entry
     */
    private HeapEntry readEntry(int index, long offset) throws IOException {

        boolean data = false;

        // With merge support the prefix bytes are parsed and their flag becomes the entry's root
        // flag; otherwise they are skipped and the flag is false.
        if (settings.supportsMerge()) {
            reader.setPosition(offset);
            data = store.read(reader);
        } else {
            reader.setPosition(offset + store.size());
        }

        try {
            // Failures are printed and swallowed, so the caller receives the entry with whatever
            // fields were filled.
            entry.read(settings, reader, index, data);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return entry;
    }

    protected long offsetOf(int id) {
        // The 8 skips the zero long that RecordWriter writes at the start of the file. Example:
        // recordBase 12, firstIndex 100 and id 103 give 8 + 12 * 3 = 44.
        return 8 + recordBase * (id - firstIndex);
    }

    public RecordIndex.Slot infoAt(int id) {
        return store.readSlot(reader, id, offsetOf(id));
    }

    public void updateLength() throws IOException {
        fileLength = writer.finish();
    }

    public long readValue(int i) throws IOException {

        if (raf != null) {
            // Values are packed without gaps from firstIndex, so index i sits at (i - firstIndex)
            // * entrySize bytes.
            raf.seek((i - firstIndex) * entrySize);

            if (entrySize == 4) {
                return raf.readInt();
            } else {
                return raf.readLong();
            }
        }

        return 0;
    }

    /**
     * Pairs an offset with a flag, as built by the prefix store's readSlot().
     */
    public static class Slot {

        private long offset;
        private boolean flag;

        public Slot(long offset, boolean flag) {
            this.offset = offset;
            this.flag = flag;
        }

        public long offset() {
            return offset;
        }

        public boolean flag() {
            return flag;
        }
    }
}
