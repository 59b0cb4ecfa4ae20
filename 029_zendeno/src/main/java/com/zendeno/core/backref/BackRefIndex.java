/*
 * Keeps, for each heap object index, the indices of the objects that refer to it. Up to three
 * referrers sit in the first, second and third slots of the target's BackRefEntry in the session's
 * address map. A fourth referrer moves all of them into an in-memory list in `lists`, and a list
 * that reaches the small-list limit is copied into a BlockStore collection. Lookups check `lists`
 * first and fall back to the entry slots. Flagged references are stored encoded and the iterators
 * either skip them or decode them. `save` and `loadIndex` persist the list map, and `purge` drops
 * every referrer that is not in a given set of indices to keep.
 */
package com.zendeno.core.backref;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import com.zendeno.agent.util.BufferedFileStream;
import com.zendeno.agent.util.BufferedReadStream;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.backref.entries.BackRefEntry;
import com.zendeno.core.engine.backref.entries.BackRefVisitor;
import com.zendeno.core.util.collections.IntCollectionCodec;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.util.collections.SystemProperties;
import com.zendeno.core.util.filecollection.BlockStore;
import com.zendeno.core.util.filecollection.FileIntCollection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BackRefIndex {
    private AbstractHeapAnalysis session;
    private BlockStore blockStore;
    /**
     * Holds the targets that have more than three referrers; when a target has a list here,
     * hasRefs, getRefCount, refIterator and addRef use the list and no longer read its entry
     * slots.
     */
    private Int2ObjectOpenHashMap<IntCollection> lists;

    /**
     * Size at which addRef copies an in-memory list into a pooled block-store collection;
     * printStats also uses it as its threshold.
     */
    private static int maxSmallListSize = 500;
    public static final String BACKREF_FILE = "backref.dat";
    public static final String BACKREF_LP_FILE = "backreflp.dat";
    /**
     * Block size and direct flag for the pool store, read from system properties with the given
     * defaults.
     */
    private static final int POOL_BLOCK = SystemProperties.getInt("incomingPoolBlock", BlockStore.defaultBlockSize);
    private static final boolean POOL_DIRECT = SystemProperties.getBoolean("incomingPoolDirect", true);

    public BackRefIndex(AbstractHeapAnalysis session) throws IOException {
        this.session = session;

        lists = new Int2ObjectOpenHashMap<>();

        File analysisDir = session.getAnalysisDir();

        // An existing backref.dat means the index was saved before, so it is reloaded together
        // with its pool file; otherwise an empty store is created.
        if (new File(analysisDir, BACKREF_FILE).isFile()) {
            loadIndex();
        } else {
            // Partial dumps keep their pool in a separate ".all" file, which is deleted when the
            // store is closed.
            if (session.isPartialDump()) {
                blockStore = BlockStore.create(new File(analysisDir, BACKREF_LP_FILE + ".all"), POOL_BLOCK, POOL_DIRECT).
                    setDeleteOnClose(true);
            } else {
                blockStore = openPoolFile(analysisDir);
            }
        }
    }

    /**
     * When a list exists it decides, even if it is empty; otherwise the caller's entry has
     * references when its first slot is used, since slots are always filled in the order first,
     * second, third.
     */
    public boolean hasRefs(int index, BackRefEntry backRefEntry) {
        IntCollection list = lists.get(index);

        if (list != null) {
            return !list.isEmpty();
        } else {
            return backRefEntry != null && backRefEntry.getFirst() != -1;
        }
    }

    /**
     * Without a list the count is the highest filled slot, e.g. first and second set and third -1
     * gives 2; flagged references are counted too, and a failed address-map read is printed and
     * counts as 0.
     */
    public int getRefCount(int index) {
        IntCollection list = lists.get(index);

        if (list != null) {
            return list.size();
        } else {
            try {
                BackRefEntry entry = session.getAddressMap().getEntry(index);
                if (entry == null) {
                    return 0;
                } else if (entry.getThird() != -1) {
                    return 3;
                } else if (entry.getSecond() != -1) {
                    return 2;
                } else if (entry.getFirst() != -1) {
                    return 1;
                } else {
                    return 0;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return 0;
        }
    }

    /**
     * withHidden decides whether flagged references are returned decoded or skipped; without a
     * list, the result of the address-map entry's copy() is iterated slot by slot.
     */
    public IntIterator refIterator(int index, boolean withHidden) throws IOException {
        IntCollection list = lists.get(index);

        if (list != null) {
            return new ListIntIterator(list.iterator(), withHidden);
        } else {
            BackRefEntry entry = session.getAddressMap().getEntry(index).copy();
            return new EntryIntIterator(entry, withHidden);
        }
    }

    public void addRef(int idx, int target, boolean ref) throws IOException {
        // A target of -1 means there is no referenced object, so nothing is recorded.
        if (target == -1) {
            return;
        }

        IntCollection list = lists.get(target);

        // flagged references are stored as -5 - idx
        if (ref) {
            // Example: idx 0 becomes -5 and idx 7 becomes -12, so every flagged value is at most
            // -5 and cannot be mistaken for -1, the empty-slot marker.
            idx = -5 - idx;
        }

        if (list != null) {
            // create a pooled list if necessary
            int size = list.size();
            // Only a list still in memory that holds exactly 500 or 501 values is moved; after the
            // move it is a FileIntCollection and this check no longer applies. blockStore must be
            // open for newCollection.
            if ((size == maxSmallListSize || size == maxSmallListSize + 1) && !(list instanceof FileIntCollection)) {
                IntCollection newList = blockStore.newCollection();
                newList.addAll(list);
                lists.put(target, newList);
                list = newList;
            }

            list.add(idx);
        } else {
            // Targets without a list go into entry slots; addEntryRef creates the list once the
            // slots overflow.
            addEntryRef(idx, target);
        }
    }

    private void addEntryRef(int idx, int target) throws IOException {
        BackRefEntry entry = session.getAddressMap().getEntry(target);
        // When the address map has no entry for the target, the reference is dropped.
        if (entry != null) {
            int first = entry.getFirst();
            if (first == -1) {
                entry.setFirst(idx);
            } else {
                int second = entry.getSecond();
                if (second == -1) {
                    entry.setSecond(idx);
                } else {
                    int third = entry.getThird();
                    if (third == -1) {
                        entry.setThird(idx);
                    } else {
                        // Fourth referrer: the three slot values and the new one go into a new
                        // list in slot order; the entry keeps its slots, but all later lookups use
                        // the list.
                        IntCollection list = new IntArrayList();
                        list.add(first);
                        list.add(second);
                        list.add(third);
                        list.add(idx);
                        lists.put(target, list);
                    }
                }
            }
        }
    }

    /**
     * Builds a histogram where a[n] counts the lists holding n values, then prints the maximum
     * length, each non-empty bucket, the total number of values, the values in lists shorter than
     * the limit, and the number of lists at or above it.
     */
    public void printStats() {
        int maxLength = 0;
        for (IntCollection list: lists.values()) {
            if (list.size() > maxLength) {
                maxLength = list.size();
            }
        }

        System.out.println("maxLength: " + maxLength + ", count: " + lists.size());

        int[] a = new int[maxLength + 1];
        for (IntCollection list: lists.values()) {
            a[list.size()]++;
        }

        int total = 0;
        // Starting at 1 leaves empty lists out of the totals.
        for (int i = 1; i < a.length; i++) {
            int k = a[i];
            total += i * k;
            if (k > 0) {
                System.out.println(i + ": " + k);
            }
        }

        // The total is multiplied by 100 before dividing by the number of lists.
        double average = (double) (total * 100) / lists.size();
        System.out.println("average: " + average + ", total: " + total);

        total = 0;
        for (int i = 1; i < Math.min(a.length, maxSmallListSize); i++) {
            total += i * a[i];
        }

        System.out.println("entries below " + maxSmallListSize + ": " + total);

        total = 0;
        for (int i = maxSmallListSize; i < a.length; i++) {
            total += a[i];
        }

        System.out.println("lists above " + maxSmallListSize + ": " + total);
        System.out.println("maxLength: " + maxLength + ", count: " + lists.size());
    }

    public void close() {
        try {
            blockStore.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadIndex() throws IOException {
        // The block store has to be open before the loop, because pooled collections are read back
        // through it.
        blockStore = BlockStore.open(new File(session.getAnalysisDir(), BACKREF_LP_FILE));

        File file = new File(session.getAnalysisDir(), BACKREF_FILE);

        DataInputStream is = new DataInputStream(new BufferedReadStream(new FileInputStream(file)));

        // The layout matches save: a count, then for each target its index, a pooled flag and the
        // collection data.
        int size = is.readInt();

        for (int i = 0; i < size; i++) {
            int idx = is.readInt();
            IntCollection list;
            boolean pooled = is.readBoolean();
            if (pooled) {
                list = blockStore.readCollection(is);
            } else {
                list = IntCollectionCodec.read(is);
            }
            lists.put(idx, list);
        }

        is.close();
    }

    /**
     * Writes the list count, then for each map entry the target index, a flag for pooled
     * collections and the list itself; loadIndex reads the fields back in this order.
     */
    public void save() throws IOException {
        File file = new File(session.getAnalysisDir(), BACKREF_FILE);

        DataOutputStream os = new DataOutputStream(new BufferedFileStream(new FileOutputStream(file)));
        os.writeInt(lists.size());

        for (ObjectIterator iterator = lists.entrySet().iterator(); iterator.hasNext();) {
            @SuppressWarnings("unchecked")
            Int2ObjectMap.Entry<IntCollection> entry = (Int2ObjectMap.Entry<IntCollection>) iterator.next();
            os.writeInt(entry.getKey());
            if (entry.getValue() instanceof FileIntCollection) {
                os.writeBoolean(true);
                ((FileIntCollection) entry.getValue()).writeTo(os);
            } else {
                os.writeBoolean(false);
                IntCollectionCodec.write(entry.getValue(), os);
            }
        }

        os.close();
    }

    /**
     * Returns true for a referrer that has to be removed. Flagged values are decoded first, then
     * any non-negative index that is missing from purgeSet is removed, so purgeSet holds the
     * indices to keep and -1 to -4 are never removed. Example: -12 decodes to 7 and is removed
     * unless 7 is in the set.
     */
    private static boolean shouldPurge(int value, IntSet purgeSet) {
        if (value <= -5) {
            value = -5 - value;
        }

        return value >= 0 && !purgeSet.contains(value);
    }

    /**
     * Closes the current store and creates a new pool file in the analysis directory.
     */
    public void reopen() throws IOException {
        blockStore.close();
        blockStore = openPoolFile(session.getAnalysisDir());
    }

    public void purge(final IntSet purgeSet) throws IOException {
        // An empty set returns at once and leaves the entries and lists unchanged.
        if (purgeSet.isEmpty()) {
            return;
        }

        session.updateProgress(ProgressState.PURGING_INDEX, 0L);

        session.getAddressMap().forEachEntry(new BackRefVisitor() {
            @Override
            public void visit(int ordinal, BackRefEntry entry) {
                // Slots are checked from third to first so that each removal can move the values
                // after it, which are already filtered, down one slot. Example: A, B, C with only
                // B removed: third stays C, second takes C and third becomes -1, and the result is
                // A, C, -1.
                int third = entry.getThird();
                int second = entry.getSecond();
                int first = entry.getFirst();
                
                if (shouldPurge(third, purgeSet)) {
                    entry.setThird(third = -1);
                }
                if (shouldPurge(second, purgeSet)) {
                    entry.setSecond(second = third);
                    entry.setThird(third = -1);
                }
                // second and third here are the locals updated above, e.g. removing A from A, C,
                // -1 leaves C, -1, -1.
                if (shouldPurge(first, purgeSet)) {
                    entry.setFirst(second);
                    entry.setSecond(third);
                    entry.setThird(-1);
                }
            }

            @Override
            public void progress(int percent) {
                // The entry pass maps its 0-100 percent onto the first 70 percent of the purge
                // progress.
                session.reportProgress(ProgressState.PURGING_INDEX, (int) (percent * 0.7f));
            }
        });

        // Finishes pending pool writes before the pooled lists are read in the loop below.
        blockStore.finish();

        // Pooled lists are rebuilt in a new store from their surviving values, while in-memory
        // lists are filtered in place with the iterator's remove.
        BlockStore purgedStore = openPoolFile(session.getAnalysisDir());
        int index = 0;
        for (ObjectIterator iterator = lists.entrySet().iterator(); iterator.hasNext();) {
            // The lists take the last 30 percent: with 200 lists, the one at index 99 reports 70 +
            // 99 * 30 / 200 = 84.
            session.updateProgress(ProgressState.PURGING_INDEX, 70L + index++ * 30L / lists.size());

            @SuppressWarnings("unchecked")
            Int2ObjectMap.Entry<IntCollection> indexEntry = (Int2ObjectMap.Entry<IntCollection>) iterator.next();
            IntCollection list = indexEntry.getValue();

            if (list instanceof FileIntCollection) {
                IntCollection purgedList = purgedStore.newCollection();
                
                IntIterator intIterator = list.iterator();
                
                while (intIterator.hasNext()) {
                    int value = intIterator.nextInt();
                    if (!shouldPurge(value, purgeSet)) {
                        purgedList.add(value);
                    }
                }

                indexEntry.setValue(purgedList);
            } else {
                IntIterator intIterator = list.iterator();
                while (intIterator.hasNext()) {
                    int value = intIterator.nextInt();
                    if (shouldPurge(value, purgeSet)) {
                        intIterator.remove();
                    }
                }
            }
        }

        // The old store is closed only after every pooled list has been copied out of it.
        blockStore.close();
        blockStore = purgedStore;
    }

    private static BlockStore openPoolFile(File dir) throws FileNotFoundException {
        return BlockStore.create(new File(dir, BACKREF_LP_FILE), POOL_BLOCK, POOL_DIRECT);
    }

    public void flush() throws IOException {
        blockStore.finish();
    }

    /**
     * Adapts the iterator of an in-memory list to the shared skip-or-decode logic.
     */
    private static class ListIntIterator extends AbstractIntIterator {
        private IntIterator iterator;

        public ListIntIterator(IntIterator iterator, boolean withHidden) {
            super(withHidden);
            this.iterator = iterator;
        }

        @Override
        protected int readNext() {
            return iterator.nextInt();
        }

        @Override
        protected boolean hasMore() {
            return iterator.hasNext();
        }
    }

    /**
     * step counts the slots read so far; hasMore checks the slot at step, so iteration stops at
     * the first -1 slot, and a read past the third slot throws.
     */
    public static class EntryIntIterator extends AbstractIntIterator {
        private int step;
        private BackRefEntry entry;

        public EntryIntIterator(BackRefEntry entry, boolean withHidden) {
            super(withHidden);
            this.entry = entry;
        }

        @Override
        protected boolean hasMore() {
            if (step == 0) {
                return entry.getFirst() != -1;
            } else if (step == 1) {
                return entry.getSecond() != -1;
            } else if (step == 2) {
                return entry.getThird() != -1;
            } else {
                return false;
            }
        }

        @Override
        protected int readNext() {
            step++;
            if (step == 1) {
                return entry.getFirst();
            } else if (step == 2) {
                return entry.getSecond();
            } else if (step == 3) {
                return entry.getThird();
            } else {
                throw new IndexOutOfBoundsException();
            }
        }
    }

    /**
     * pending buffers the next visible value, with -1 meaning nothing is buffered, so hasNext can
     * be called several times without using up values; nextInt after the end returns -1.
     */
    private static abstract class AbstractIntIterator implements IntIterator {
        private int pending = -1;
        private boolean withHidden;

        public AbstractIntIterator(boolean withHidden) {
            this.withHidden = withHidden;
        }

        protected abstract int readNext();
        protected abstract boolean hasMore();

        @Override
        public boolean hasNext() {
            advance();
            return pending != -1;
        }

        @Override
        public int nextInt() {
            advance();
            int value = pending;
            pending = -1;
            return value;
        }

        // skips flagged references unless withHidden is set, in which case they are decoded
        private void advance() {
            // Values above -5 are kept as they are, flagged ones are decoded (-12 gives 7) when
            // withHidden is set and skipped otherwise; a -1 read leaves pending empty, so the loop
            // reads on.
            while (pending == -1 && hasMore()) {
                int readNext = readNext();
                if (readNext > -5) {
                    pending = readNext;
                } else {
                    if (withHidden) {
                        pending = -5 - readNext;
                    }
                }
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
