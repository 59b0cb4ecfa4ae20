/*
 * Records, for each heap object index, which objects refer to it, and persists that data. The
 * first three referrers sit inline in the object's ObjectStore.Entry slots. A fourth referrer
 * moves all of them into a RefStorageEntry list held in refTable, and from then on that list takes
 * precedence over the slots in every lookup. Weak referrers are stored encoded as -3 - referrer,
 * and FilteredIterator decodes them when reading. save writes refTable to backref.dat, and the
 * constructor reads it back through load whenever that file exists.
 */
package com.zendeno.core.backref;

import com.zendeno.core.util.collections.maps.ClassLookup;
import com.zendeno.core.util.collections.maps.LookupCursor;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.collections.api.sets.IntSet;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.collections.api.hash.IntHashing;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.RefStorageEntry;
import com.zendeno.core.util.reflist.shared.SharedRefList;
import com.zendeno.core.util.reflist.shared.SharedStore;
import com.zendeno.core.util.reflist.AllocationIdFactory;
import com.zendeno.core.util.reflist.FileRefList;
import com.zendeno.core.util.reflist.ListSerializer;
import com.zendeno.core.util.FileBackedList;
import com.zendeno.core.util.Persistent;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.hashindex.ObjectStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sf.retrotranslator.runtime.java.io._Closeable;

public class BackrefStore implements Persistent, FileBackedList {

    /**
     * Maps an object index to its referrer list, only for objects that outgrew the three inline
     * slots.
     */
    private ClassLookup<RefStorageEntry> refTable;
    /**
     * Non-null when lists are kept in the single backrefl.dat store. When it is set, storeDir
     * stays null.
     */
    private SharedStore sharedStore;
    /**
     * Directory for file-backed lists. It is null when sharedStore is used or when the analysis
     * has no directory, and in the second case large lists stay in memory.
     */
    private File storeDir;
    private HeapAnalysis analysis;
    /**
     * A single instance that referrersOf reuses, so the iterator from one call must be used up
     * before the next call.
     */
    private EntryRefIterator refIterator = new EntryRefIterator();
    private static int cacheSize = 500; // list size at which a reference list is moved to a larger store

    /**
     * Index file written by save: a count, then for each entry a long index, a boolean flag and
     * the list data or a reference to it.
     */
    public static final String BACKREF_FILE = "backref.dat";
    public static final String BACKREF_LIST_FILE = "backrefl.dat";
    public static final String BACKREF_LIST_DIR = "backrefls";

    /**
     * The shared store is chosen when the zendeno.useSharedBackrefFile system property is true or
     * backrefl.dat already exists, so an analysis saved with a shared store reopens with one.
     */
    public BackrefStore(HeapAnalysis analysis) throws IOException {
        this.analysis = analysis;
        refTable = AllocationIdFactory.create(4);
        File analysisDir = analysis.getAnalysisDir();
        File backrefListFile = analysisDir != null ? new File(analysisDir, BACKREF_LIST_FILE) : null;
        if (Boolean.getBoolean("zendeno.useSharedBackrefFile") || (backrefListFile != null && backrefListFile.exists())) {
            // The 750 passed here is (int)(500 * 1.5).
            sharedStore = AllocationIdFactory.createShared(4, (int)(cacheSize * 1.5), 10000, backrefListFile);
        } else if (analysisDir != null) {
            storeDir = new File(analysisDir, BACKREF_LIST_DIR);
            storeDir.mkdir();
        }
        // load needs sharedStore or storeDir already chosen above, because it rebuilds lists of
        // the matching kind.
        if (analysisDir != null && new File(analysisDir, BackrefStore.BACKREF_FILE).isFile()) {
            load();
        }
    }

    /**
     * Returns the referrer count. With no list, it counts the filled inline slots, testing the
     * third slot first because slots are filled in order. An IOException is printed and reported
     * as 0.
     */
    public int refKind(long idx) {
        RefStorageEntry list = refTable.get(idx);
        if (list != null) {
            return list.size();
        } else {
            try {
                ObjectStore.Entry entry = analysis.getObjectStore().get((int)idx);
                if (entry == null) return 0;
                if (entry.getThirdRef() != -1) return 3;
                if (entry.getSecondRef() != -1) return 2;
                return entry.getFirstRef() == -1 ? 0 : 1;
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * Returns null when the object has no list and no ref entry. Weak referrers are dropped, or
     * decoded when includeWeak is true.
     */
    public IntIterator referrersOf(long idx, boolean includeWeak) throws IOException {
        IntIterator iter = null;
        RefStorageEntry refList = refTable.get(idx);
        if (refList != null) {
            iter = refList.iterator();
        } else {
            ObjectStore.Entry refEntry = analysis.getObjectStore().get((int) idx).getRefEntry();
            if (refEntry != null) {
                iter = refIterator.reset(refEntry);
            }
        }
        return iter != null ? new FilteredIterator(iter, includeWeak) : null;
    }

    /**
     * Weak referrer 5 is stored as -3 - 5 = -8, and every encoded weak value is at most -3.
     */
    public void addRef(long referrer, long idx, boolean isWeak) throws IOException {
        if (idx == -1) {
            return;
        }
        RefStorageEntry refList = refTable.get(idx);
        if (isWeak) {
            referrer = -3 - referrer;
        }
        if (refList != null) {
            // A list that reaches cacheSize is replaced by a larger one, shared or file backed where possible
            int size = refList.size();
            // The move is tried when the size is 500 or 501 before this add, and never for lists
            // that are already FileBackedList.
            if ((size == cacheSize || size == cacheSize + 1)
                    && !(refList instanceof FileBackedList)) {
                try {
                    RefStorageEntry newRefList;
                    if (sharedStore != null) {
                        newRefList = AllocationIdFactory.fromShared(sharedStore);
                    } else if (storeDir == null) {
                        newRefList = AllocationIdFactory.createMemory(analysis.getVersion(), cacheSize);
                    } else {
                        newRefList = AllocationIdFactory.createFileBacked(analysis.getVersion(), cacheSize, storeDir, null);
                    }
                    // The new list is filled with the old contents before it replaces the old one
                    // in refTable.
                    newRefList.addAllFrom(refList);
                    refList = newRefList;
                    refTable.put(idx, refList);
                } catch (FileNotFoundException e) {
                    // keep the current list
                }
            }
            // Runs whether or not the move happened, so a FileNotFoundException still keeps the
            // referrer in the old list.
            refList.add(referrer);
        } else {
            appendRef(referrer, idx);
        }
    }

    /**
     * Fills the first empty slot of the target's entry. On the fourth referrer it copies the three
     * slots plus the new one into a new list of size 4. The slots are left as they are, because
     * refTable now shadows them. A missing entry is ignored.
     */
    private void appendRef(long referrer, long target) throws IOException {
        ObjectStore.Entry entry = analysis.getObjectStore().get((int)target);
        if (entry == null) return;
        long ref1 = entry.getFirstRef();
        if (ref1 == -1) {
            entry.setFirstRef(referrer);
        } else if (entry.getSecondRef() == -1) {
            entry.setSecondRef(referrer);
        } else if (entry.getThirdRef() == -1) {
            entry.setThirdRef(referrer);
        } else {
            RefStorageEntry refList = AllocationIdFactory.createSimple(analysis.getVersion());
            refList.add(ref1);
            refList.add(entry.getSecondRef());
            refList.add(entry.getThirdRef());
            refList.add(referrer);
            refTable.put(target, refList);
        }
    }

    /**
     * Prints a histogram of list lengths. The table must not be empty, because the average uses
     * integer division by its size.
     */
    public void printStats() {
        int maxLength = 0;
        LookupCursor iter = refTable.iterator();
        while (iter.hasNext()) {
            iter.advance();
            if (((RefStorageEntry)iter.value()).size() > maxLength) {
                maxLength = ((RefStorageEntry)iter.value()).size();
            }
        }
        System.out.println("maxLength: " + maxLength + ", count: " + refTable.size());
        // bucket[n] counts the lists of length n.
        int[] bucket = new int[maxLength + 1];
        iter = refTable.iterator();
        while (iter.hasNext()) {
            iter.advance();
            bucket[((RefStorageEntry)iter.value()).size()]++;
        }
        int total = 0;
        for (int i = 1; i < bucket.length; i++) {
            int size = bucket[i];
            total += i * size;
            if (size > 0) System.out.println(i + ": " + size);
        }
        // This is the mean length times 100. For lists of lengths 4, 4 and 7, total is 15 and
        // average is 15 * 100 / 3 = 500.
        double average = total * 100 / refTable.size();
        System.out.println("average: " + average + ", total: " + total);
        int entriesBelow500 = 0;
        // Sums the referrers held in lists shorter than 500, while the next loop counts the lists
        // of length 500 or more.
        for (int i = 1; i < Math.min(bucket.length, 500); i++) {
            entriesBelow500 += i * bucket[i];
        }
        System.out.println("entries below 500: " + entriesBelow500);
        int listsAbove500 = 0;
        for (int i = 500; i < bucket.length; i++) {
            listsAbove500 += bucket[i];
        }
        System.out.println("lists above 500: " + listsAbove500);
        System.out.println("maxLength: " + maxLength + ", count: " + refTable.size());
    }

    /**
     * Flushes the shared store first, then every list that implements Persistent.
     */
    public void flush() {
        if (sharedStore != null) sharedStore.flush();
        LookupCursor iter = refTable.iterator();
        while (iter.hasNext()) {
            iter.advance();
            if (iter.value() instanceof Persistent) {
                ((Persistent)iter.value()).flush();
            }
        }
    }

    /**
     * Reads the layout written by save. A true flag means shared data when sharedStore exists, and
     * otherwise a FileRefList file in storeDir named "dat" plus the stored int.
     */
    private void load() throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(new
                File(analysis.getAnalysisDir(), BACKREF_FILE))));
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            long idx = in.readLong();
            RefStorageEntry refList;
            if (in.readBoolean()) {
                if (sharedStore != null) {
                    refList = new SharedRefList(sharedStore, in);
                } else {
                    refList = new FileRefList(analysis.getVersion(),
                            cacheSize, storeDir, "dat"
                                    + in.readInt());
                }
            } else {
                refList = AllocationIdFactory.createSimple(analysis.getVersion());
                ListSerializer.readInto(refList, in);
            }
            refTable.put(idx, refList);
        }
        in.close();
    }

    /**
     * Saves the shared store before writing the index, so the index never refers to unsaved shared
     * data.
     */
    public File save() throws IOException {
        if (sharedStore != null) {
            sharedStore.save();
        }
        int prefixLength = "dat".length();
        File f = new File(analysis.getAnalysisDir(), BACKREF_FILE);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(f)));
        out.writeInt(refTable.size());
        LookupCursor iter = refTable.iterator();
        while (iter.hasNext()) {
            iter.advance();
            long idx = iter.key();
            out.writeLong(idx);
            // SharedRefList is tested before FileBackedList, so shared lists always write their
            // own data.
            if (iter.value() instanceof SharedRefList) {
                SharedRefList refList = (SharedRefList)iter.value();
                out.writeBoolean(true);
                refList.writeTo(out);
            } else if (iter.value() instanceof FileBackedList) {
                String fileName = ((FileBackedList)iter.value()).save().getName();
                // The list's file name minus its "dat" prefix must parse as an int. For example,
                // "dat17" is written as 17 and load reopens "dat17".
                int index = Integer.parseInt(fileName.substring(prefixLength));
                out.writeBoolean(true);
                out.writeInt(index);
            } else {
                out.writeBoolean(false);
                ListSerializer.write((RefStorageEntry)iter.value(), analysis.getVersion(), out);
            }
        }
        out.close();
        return f;
    }

    /**
     * Removes every referrer in removed from all inline slots and all lists. An empty set returns
     * at once.
     */
    public void filterRefs(LongSet removed) throws IOException
    {

        if (removed.size() == 0) return;
        // An int copy of the ids, because the inline slots are compared as ints.
        final IntSet removed2 = new IntHashSet(IntHashing.DEFAULT, removed.size(), 0.75, 0);
        for (IntIterator it = removed.iterator(); it.hasNext();) {
            removed2.add((int)it.next());
        }

        analysis.getObjectStore().forEach(new ObjectStore.EntryVisitor() {

            public void visit(int id, ObjectStore.Entry entry) {
                int ref3 = (int)entry.getThirdRef();
                int ref2 = (int)entry.getSecondRef();
                int ref1 = (int)entry.getFirstRef();
                // Slots are checked from the third to the first so that each shift copies slots
                // that were already cleaned, keeping the filled slots together at the front. With
                // slots (a, b, c) and b removed, the result is (a, c, -1).
                if (removed2.contains(ref3)) {
                    ref3 = -1;
                    entry.setThirdRef(ref3);
                }
                if (removed2.contains(ref2)) {
                    ref2 = ref3;
                    ref3 = -1;
                    entry.setSecondRef(ref2);
                    entry.setThirdRef(ref3);
                }
                if (removed2.contains(ref1)) {
                    ref1 = ref2;
                    ref2 = ref3;
                    ref3 = -1;
                    entry.setFirstRef(ref1);
                    entry.setSecondRef(ref2);
                    entry.setThirdRef(-1);
                }
            }

        });
        // Lists are matched against the original long set through their own iterator's remove.
        for (RefStorageEntry list : refTable.values()) {
            IntIterator it = list.iterator();
            while (it.hasNext()) {
                long ref = it.next();
                if (removed.contains(ref)) it.remove();
            }
        }
    }

    /**
     * Wraps a referrer iterator to skip or decode weak values. Values of -1 are skipped. Because
     * of the one-element lookahead, next() returns -1 once the source runs out.
     */
    private static class FilteredIterator implements IntIterator
    {

        private IntIterator source;
        private boolean includeWeak;
        /**
         * The value read ahead, where -1 means none is pending.
         */
        private long next = -1;

        public FilteredIterator(IntIterator source, boolean includeWeak)
        {
            this.source = source;
            this.includeWeak = includeWeak;
        }

        public boolean hasNext()
        {
            advance();
            return next != -1;
        }

        public long next()
        {
            advance();
            long n = next;
            next = -1;
            return n;
        }

        private void advance()
        {
            while (next == -1 && source.hasNext()) {
                long n = source.next();
                // Values at or below -3 are weak. For example, -8 decodes to -3 - (-8) = 5.
                if (n <= -3) {
                    if (includeWeak) {
                        next = -3 - n;
                    }
                } else {
                    next = n;
                }
            }
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Closes each list in refTable that implements Closeable, through the _Closeable helper.
     */
    public void closeAll() throws IOException {
        for (RefStorageEntry list : refTable.values()) {
            if (_Closeable.executeInstanceOfInstruction(list)) {
                _Closeable.close(_Closeable.executeCheckCastInstruction(list));
            }
        }
    }

    /**
     * Walks the up to three inline referrer slots of one entry in order, stopping at the first
     * empty slot.
     */
    public class EntryRefIterator implements IntIterator
    {

        private ObjectStore.Entry entry;
        /**
         * The number of slots already returned, from 0 to 3.
         */
        private int slot;

        public EntryRefIterator reset(ObjectStore.Entry entry)
        {
            this.slot = 0;
            this.entry = entry;
            return this;
        }

        public boolean hasNext()
        {
            if (slot == 0) {
                return entry.getFirstRef() != -1;
            } else if (slot == 1) {
                return entry.getSecondRef() != -1;
            } else if (slot == 2) {
                return entry.getThirdRef() != -1;
            } else {
                return false;
            }
        }

        public long next()
        {
            // Advances before reading, so the first call returns slot 1, the first referrer. A
            // fourth call throws.
            slot++;
            if (slot == 1) {
                return entry.getFirstRef();
            } else if (slot == 2) {
                return entry.getSecondRef();
            } else if (slot == 3) {
                return entry.getThirdRef();
            } else {
                throw new IndexOutOfBoundsException();
            }
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

}
