/*
 * Wraps one of several hash index stores as a table of fixed-size records, each reached either by
 * the offset it is keyed on or by its slot index. initStore picks the backing store and loads the
 * saved side table of long lengths. Record is a cursor over one slot that reads and writes its
 * fields through the store. exportFile writes the index file and then the side table beside it.
 * recordAtOffset and recordByIndex move and return one shared Record, so a caller that keeps a
 * record across calls needs copy.
 */
package com.zendeno.core.hashindex;

import com.zendeno.core.util.collection.map.LinkInfo;
import com.zendeno.core.util.collection.map.LinkInfoImpl;
import com.zendeno.core.util.FileBackedList;
import com.zendeno.core.util.LongStore;
import com.zendeno.core.cache.StoreSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fixed-size records kept in a hash index keyed by record offset. Lengths that do not fit
 * into an int are kept in a side table that is saved next to the key file with the suffix ".lrt".
 */
public class PagedStore implements LongStore, FileBackedList {

    /**
     * Set once in initStore to a ByteBufferHashIndex, MappedHashIndex, MappedFileStore or
     * RandomAccessStore.
     */
    private HashIndex store;
    private Record records = new Record();
    private final int secondWidth;
    private final int firstWidth;
    private final int thirdWidth;
    /**
     * Holds, by slot index, the lengths too large for the int field; it is loaded from and saved
     * to the ".lrt" file.
     */
    private LinkInfo sideLog = new LinkInfoImpl();

    public interface RecordVisitor {
        void visit(int i, Record p) throws IOException;
    }

    public PagedStore(int fixedWidth, int secondWidth, int firstWidth, int thirdWidth, File keyFile) throws IOException {
        assert secondWidth == 4 || secondWidth == 8;
        assert firstWidth == 4 || firstWidth == 8;
        assert thirdWidth == 4 || thirdWidth == 8;

        this.secondWidth = secondWidth;
        this.firstWidth = firstWidth;
        this.thirdWidth = thirdWidth;

        // A record holds the count and the span (third width each), three ends (first width each)
        // and a 4-byte length: with all widths 8 that is 16 + 24 + 4 = 44 bytes.
        initStore(fixedWidth, this.thirdWidth * 2 + this.firstWidth * 3 + 4 , keyFile);
    }

    public Record recordAtOffset(long offset) {
        try {
            return Record.seek(records, offset);
        } catch(IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean isEmpty() {
        return store.isClosed();
    }

    public void visitRecords(RecordVisitor visitor) throws IOException {
        // Slots whose count field is zero are skipped as unused, and the visitor receives the same
        // shared Record each time.
        for(int i = 0; i < store.getMaxIndex(); i++) {
            Record p = recordByIndex(i);
            if(p.getCount() != 0 ) {
                visitor.visit(i, p);
            }
        }
    }

    private void initStore(int fixedWidth, int recordSize, File file) throws IOException {
        File keyFile = null;
        // A key file is passed on only when it already exists, so for a missing file each
        // file-based store starts on a temporary file. The ".lrt" table is read only beside an
        // existing key file.
        if(file != null && file.exists()) {
            keyFile = file;
            File logFile = new File(file.getAbsolutePath() + ".lrt");
            if(logFile.isFile()) {
                DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(logFile)));
                StoreSerializer.read(sideLog, dis);
                dis.close();
            }
        }

        // heap buffer if requested, else a mapped index, then a partly mapped file, then plain random access
        try {
            // The heap index is tried only when the zendeno.useHeapMap system property is true,
            // and an OutOfMemoryError there falls through to MappedHashIndex. An
            // IllegalArgumentException or IOException from that leads to MappedFileStore, and an
            // IOException from MappedFileStore leads to RandomAccessStore.
            try {
                try {
                    if(Boolean.getBoolean("zendeno.useHeapMap")) {
                        store = new ByteBufferHashIndex(fixedWidth, secondWidth, firstWidth, thirdWidth, recordSize);
                        return;
                    }
                } catch(OutOfMemoryError e) {}
                store = new MappedHashIndex(fixedWidth, secondWidth, firstWidth, thirdWidth, recordSize, keyFile);
            }
            catch(IllegalArgumentException | IOException e) {
                store = new MappedFileStore(fixedWidth, secondWidth, firstWidth, thirdWidth, recordSize, keyFile);
            }
        }
        catch(IOException e) {
            store = new RandomAccessStore(fixedWidth, secondWidth, firstWidth, thirdWidth, recordSize, keyFile);
        }
        // File-based stores get the caller's file as export target even when it did not exist and
        // a temporary file is in use, so an export writes to that path.
        if(store instanceof FileHashIndex) {
            ((FileHashIndex)store).setExportTarget(file);
        }
    }

    public void close() {
        store.close();
    }

    public File exportFile() throws IOException {
        // The returned file is the export target. The side table written beside it is what
        // initStore reloads when the store is next built on that file.
        File keyFile = store.getKeyFile();

        File logFile = new File(keyFile.getAbsolutePath() + ".lrt");
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFile)));
        StoreSerializer.write(sideLog, 8, dos);
        dos.close();

        return keyFile;
    }

    public int locate(long recordOffset, boolean insertIfMissing) throws IOException {
        // Offset 0 never names a record, so it gives -1 without touching the store.
        if(recordOffset == 0) return -1;
        return store.findSlot(recordOffset, insertIfMissing);
    }

    public int size() {
        return store.getMaxIndex();
    }

    public Record recordByIndex(int index) throws IOException {
        return Record.select(records, index);
    }

    public void setFlag(boolean flag) throws IOException {
        store.openForRead(flag);
    }

    public long nextOffset(long offset) throws IOException {
        // -1 maps to 0 without a store read.
        if(offset == -1) return 0;
        return store.readValue(offset);
    }

    public int countOf(long offset) throws IOException {
        return store.findInFile(offset);
    }

    /**
     * Each field's byte position comes from the owner's widths. Ends are stored plus one and read
     * minus one, so a zero-filled slot reads its ends as -1.
     */
    public class Record implements Cloneable {
        final PagedStore owner;
        private int index;

        public Record() {
            owner = PagedStore.this;
        }

        private Record seekTo(long offset) throws IOException {
            index = owner.store.findSlot(offset, false);
            return this;
        }

        private Record withIndex(int index) {
            this.index = index;
            return this;
        }

        /**
         * The count shares position 0 with the value written by setStart.
         */
        public long getCount() throws IOException {
            return owner.store.readField(index, 0);
        }

        public long getPrimaryEnd() {
            return owner.store.readEnd(index, owner.thirdWidth) - 1;
        }

        public long getSecondaryEnd() {
            return owner.store.readEnd(index, owner.thirdWidth + owner.firstWidth) - 1;
        }

        public long getTertiaryEnd() {
            return owner.store.readEnd(index, owner.thirdWidth + 2 * owner.firstWidth) - 1;
        }

        public long getSpan() {
            return owner.store.readField(index, owner.thirdWidth + 3 * owner.firstWidth);
        }

        public long getLength() {
            // A positive side-table entry wins over the int field, which setValue leaves untouched
            // for large values.
            long v = owner.sideLog.getLength(index);
            if(v > 0) return v;
            try {
                return owner.store.readInt(index, owner.thirdWidth * 2 + owner.firstWidth * 3);
            } catch(IOException e) {
                throw new RuntimeException(e);
            }
        }

        public void setStart(long start) {
            owner.store.writeField(index, 0, start);
        }

        public void setPrimaryEnd(long end) {
            owner.store.writeEnd(index, owner.thirdWidth, end + 1);
        }

        public void setSecondaryEnd(long end) {
            owner.store.writeEnd(index, owner.thirdWidth + owner.firstWidth, end + 1);
        }

        public void setTertiaryEnd(long end) {
            owner.store.writeEnd(index, owner.thirdWidth + owner.firstWidth * 2, end + 1);
        }

        public void setSpanEnd(long end) {
            owner.store.writeField(index, owner.thirdWidth + owner.firstWidth * 3, end);
        }

        public void setValue(long value) {
            // Values below Integer.MAX_VALUE go to the int field, for example 100.
            // Integer.MAX_VALUE itself and larger values, such as 3,000,000,000, go to the side
            // table.
            if(value < Integer.MAX_VALUE) {
                try {
                    owner.store.writeInt(index, owner.thirdWidth * 2 + owner.firstWidth * 3, (int)value);
                } catch(IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                owner.sideLog.setLength(index, value);
            }
        }

        public final Record copy() {
            // Gives a separate Record on the same slot, which keeps its slot when the shared
            // Record is moved.
            return owner.new Record().withIndex(index);
        }

        public long getRecordOffset() {
            try {
                return owner.store.getValue(index);
            } catch(IOException e) {
                throw new RuntimeException(e);
            }
        }

        public int getIndex() {
            return index;
        }

        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        /**
         * seek and select move the Record they are given and return it, rather than making a new
         * one.
         */
        static Record seek(Record recordExample, long recordOffset) throws IOException {
            return recordExample.seekTo(recordOffset);
        }

        static Record select(Record recordExample, int index) {
            return recordExample.withIndex(index);
        }
    }
}
