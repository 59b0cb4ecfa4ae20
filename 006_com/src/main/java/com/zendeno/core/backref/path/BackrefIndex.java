/*
 * Records, for each object id, which objects refer to it. Up to three referrers sit in the slots
 * of the object's cache entry. On the fourth, all of them move into a store in objectMap, which
 * then takes every new referrer and is checked first by isLive, lengthOf and referencesOf. Stores
 * that reach cacheSize are swapped for a shared BlockStore entry or a per-list file. getFile and
 * load move objectMap through backref.dat in matching formats, and purge clears referrers from
 * both layers with PurgeListener's help.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.cache.Cursor2;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.util.FileProvider;
import com.zendeno.core.util.Refreshable;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections2.ValueSummary;
import com.zendeno.core.util.collections2.lists.ValueCollector;
import com.zendeno.core.collections.api.maps.AbstractLongMap;
import com.zendeno.core.collections.api.maps.LongMapIterator;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.collections.api.sets.IntSet;
import com.zendeno.core.primitives.LongSetFactory;
import com.zendeno.core.store.CacheSerializer;
import com.zendeno.core.store.FileLongStore;
import com.zendeno.core.filecache.BlockStore;
import com.zendeno.core.filecache.Entry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

/**
 * Index of incoming references.
 */
public class BackrefIndex implements Refreshable, FileProvider {
    /**
     * Holds referrer lists for objects with more than three referrers. Objects with fewer keep
     * them in the left, right and parent slots of their cache Cursor2.
     */
    private AbstractLongMap objectMap;
    /**
     * Non-null only when the shared-file system property is set or backrefl.dat already exists; in
     * that mode dataDir stays null.
     */
    private BlockStore cache;
    /**
     * Directory of per-list files; null in shared-file mode or when there is no analysis
     * directory, and in the latter case large lists stay in memory.
     */
    private File dataDir;
    /**
     * Package-visible so PurgeListener can report progress through it.
     */
    HeapAnalysis context;
    /**
     * Returned directly by referencesOf when no copy is requested, so such a result is re-pointed
     * by the next such call.
     */
    private BackrefCursor cursor = new BackrefCursor(this);

    /**
     * Store size at which addReference moves a list out of memory; it is also passed as the size
     * hint to the new store.
     */
    private static int cacheSize = 500;

    public static final String BACKREF_FILE_NAME = "backref.dat";
    public static final String BACKREF_LIST_FILE_NAME = "backrefl.dat";
    public static final String BACKREF_LISTS_DIR_NAME = "backrefls";


    /**
     * The storage mode is chosen before load runs, because load builds Entry or FileLongStore
     * objects depending on whether cache was set.
     */
    public BackrefIndex(HeapAnalysis context) throws IOException {
        this.context = context;
        objectMap = LongSetFactory.createObjectMap(4);

        File analysisDir = context.getAnalysisDir();

        File listFile = analysisDir != null ? new File(analysisDir, BACKREF_LIST_FILE_NAME) : null;
        if (Boolean.getBoolean("zendeno.useSharedBackrefFile") ||
                listFile != null && listFile.exists()) {
            // The second argument works out to 750 with the default cacheSize of 500.
            cache = new BlockStore(4, (int) (cacheSize * 1.5), 10000, listFile);
        } else {
            if (analysisDir != null) {
                dataDir = new File(analysisDir, BACKREF_LISTS_DIR_NAME);
                // The result of mkdir is ignored, so an existing directory is simply reused.
                dataDir.mkdir();
            }
        }

        // Without a saved backref.dat, objectMap starts empty and only addReference fills it.
        if (analysisDir != null && new File(analysisDir, BACKREF_FILE_NAME).isFile()) {
            load();
        }
    }

    /**
     * A store in objectMap decides by emptiness. Otherwise the left slot decides, because slots
     * fill left first and purging keeps them packed.
     */
    public boolean isLive(long id, Cursor2 entry) {
        ValueSummary longStore = (ValueSummary) objectMap.get(id);

        if (longStore != null) {
            return !longStore.isEmpty();
        }

        return entry != null && entry.getLeft() != -1;
    }

    /**
     * Counts slots from parent down to left, relying on their fill order. Example: left and right
     * set with parent -1 gives 2. An IOException from the cache is reported as 0.
     */
    public int lengthOf(long id) {
        ValueSummary longStore = (ValueSummary) objectMap.get(id);

        if (longStore != null) {
            return longStore.size();
        }

        try {
            Cursor2 entry = context.getCache().entryAt((int) id);

            if (entry == null) {
                return 0;
            } else if (entry.getParent() != -1) {
                return 3;
            } else if (entry.getRight() != -1) {
                return 2;
            } else {
                return (entry.getLeft() == -1) ? 0 : 1;
            }
        } catch (IOException e) {
            e.printStackTrace();

            return 0;
        }
    }

    /**
     * Returns the objects that contain references to a given object.
     *
     * @param id         the object id
     * @param chronOrder passed on to the returned cursor
     * @param copyCursor true to return a copy of the shared entry cursor
     * @return a <code>LongIterator</code> over all objects that contain
     * references to this object or null if none are recorded
     */
    public LongIterator referencesOf(
            long id, boolean chronOrder, boolean copyCursor)
            throws IOException {
        LongIterator c = null;
        // The objectMap store takes priority over the entry slots, whose old values stay in place
        // after a spill-over.
        ValueSummary longStore = (ValueSummary) objectMap.get(id);

        if (longStore != null) {
            c = longStore.iterator();
        } else {
            Cursor2 entry = context.getCache().entryAt((int) id).copy();


            if (entry != null) {
                // With copyCursor the shared cursor is pointed at the entry and then cloned,
                // giving the caller an independent cursor. Without it the shared cursor itself is
                // returned.
                if (copyCursor) {
                    cursor.setEntry(entry);
                    c = (BackrefCursor) cursor.copy();
                } else {
                    c = cursor.setEntry(entry);
                }
            }
        }

        if (c == null) {
            return null;
        }

        return new FilteredLongIterator(c, chronOrder);
    }

    /**
     * Adds a reference to the index.
     *
     * @param referrer   the object in which the reference is contained
     * @param referenced the object to which the reference points
     */
    public void addReference(long referrer,
                             long referenced,
                             boolean weak) throws IOException {
        // -1 stands for no object and is never recorded.
        if (referenced == -1) {
            return;
        }
        ValueSummary longStore = (ValueSummary) objectMap.get(referenced);
        if (weak) {
            // Weak referrers are stored as -3 - referrer, which keeps them at -3 or lower and
            // clear of -1 and -2. Example: referrer 5 becomes -8, and applying the formula again
            // gives back 5.
            referrer = -3 - referrer;
        }
        if (longStore != null) {
            int i = longStore.size();
            // The size is checked before the add, so promotion happens when a store holds 500 or
            // 501 entries. Stores that already provide a file are left as they are.
            if (i == cacheSize || i == cacheSize + 1) {
                if (!(longStore instanceof FileProvider)) {
                    try {
                        ValueSummary newstore;

                        // The new store is an Entry in the shared block store if there is one.
                        // Otherwise it is an in-memory ValueCollector when there is no directory,
                        // else a FileLongStore in dataDir.
                        if (cache != null) {
                            newstore = new Entry(cache);
                        } else {
                            if (dataDir == null) {
                                newstore = new ValueCollector(cacheSize, 1.5f);
                            } else {
                                newstore = new FileLongStore(context.getVersion(), cacheSize, dataDir, null);
                            }
                        }

                        // Existing referrers are copied before the map entry is replaced, so none
                        // are lost in the switch.
                        newstore.addAll(longStore);
                        objectMap.put(referenced, newstore);
                        longStore = newstore;
                    } catch (FileNotFoundException e) {
                    }
                }
            }
            // If creating the new store threw FileNotFoundException, longStore is still the old
            // store and the referrer goes there.
            longStore.add(referrer);
        } else {
            // No store exists yet, so the referrer goes into a free slot of the cache entry.
            appendReference(referrer, referenced);
        }
    }

    /**
     * Fills left, then right, then parent. A fourth referrer copies the three slot values plus
     * itself into a ValueCollector in objectMap and leaves the slots unchanged. Nothing is
     * recorded when the cache has no entry for the id.
     */
    private void appendReference(long referrer, long referenced) throws IOException{
        Cursor2 entry = context.getCache().entryAt((int)referenced);
        if(entry!=null){
            long left = entry.getLeft();
            if(left == -1){
                entry.setLeft(referrer);
            }else if(entry.getRight()==-1){
                entry.setRight(referrer);
            }else if(entry.getParent()==-1){
                entry.setParent(referrer);
            }else{
                ValueSummary longStore = new ValueCollector(new long[0]);
                longStore.add(left);
                longStore.add(entry.getRight());
                longStore.add(entry.getParent());
                longStore.add(referrer);
                objectMap.put(referenced, longStore);
            }
        }
    }

    /**
     * Prints a length histogram of the objectMap stores to standard output. A first pass finds the
     * longest store to size the array, and a second pass counts the stores of each length.
     */
    public void printStatistics() {
        int maxLength = 0;
        LongMapIterator longMapCursor = objectMap.entryIterator();
        while (longMapCursor.hasNext()) {
            longMapCursor.next();
            if (((ValueSummary) longMapCursor.value()).size() > maxLength) {
                maxLength = ((ValueSummary) longMapCursor.value()).size();
            }
        }

        System.out.println("maxLength: " + maxLength + ", count: " + objectMap.size());

        int[] histogram = new int[maxLength + 1];

        LongMapIterator countCursor = objectMap.entryIterator();

        while (countCursor.hasNext()) {
            countCursor.next();
            histogram[((ValueSummary) countCursor.value()).size()] = histogram[((ValueSummary) countCursor.value()).size()] + 1;
        }
        int total = 0;
        for (int length = 1; length < histogram.length; length++) {
            int lists = histogram[length];
            // total counts referrers, not stores: three stores of length 4 add 12.
            total += length * lists;
            if (lists > 0) {
                System.out.println(length + ": " + lists);
            } 
        }
        // Computed in integer arithmetic before widening. Example: 12 referrers over 3 stores
        // print 400.0.
        double average = total * 100 / objectMap.size();
        System.out.println("average: " + average + ", total: " + total);

        int sum = 0;

        // First counts referrers in stores shorter than 500, then counts stores of length 500 or
        // more.
        for (int length = 1; length < Math.min(histogram.length, 500); length++) {
            sum += length * histogram[length];
        }
        System.out.println("entries below 500: " + sum);
        sum = 0;
        int length = 500;

        while (length < histogram.length) {
            sum += histogram[length];

            length++;
        }
        System.out.println("lists above 500: " + sum);

        System.out.println("maxLength: " + maxLength + ", count: " + objectMap.size());
    }

    @Override
    public void refresh() {
        // The shared block store is refreshed first, then each objectMap store that supports it.
        if (cache != null) {
            cache.refresh();
        }

        LongMapIterator longMapCursor = objectMap.entryIterator();
        while (longMapCursor.hasNext()) {
            longMapCursor.next();
            if (longMapCursor.value() instanceof Refreshable) {
                ((Refreshable) longMapCursor.value()).refresh();
            }
        }
    }

    /**
     * Reads the layout written by getFile: a count, then for each object its id and a flag. A true
     * flag is followed by a block-store record in shared mode, or by the number of a file named
     * "dat" plus that number. A false flag is followed by the referrer ids inline. The flag does
     * not say which kind follows, so the mode chosen in the constructor must match the one used
     * when writing.
     */
    private void load() throws IOException {
        DataInputStream indata = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(
                context.getAnalysisDir(), BACKREF_FILE_NAME))));

        int count = indata.readInt();

        for (int i = 0; i < count; i++) {
            long firstLong = indata.readLong();
            ValueSummary longStore;

            if (indata.readBoolean()) {
                if (cache != null) {
                    longStore = new Entry(cache, indata);
                } else {
                    longStore = new FileLongStore(context.getVersion(), cacheSize, dataDir,
                            "dat" + indata.readInt());
                }
            } else {
                longStore = new ValueCollector(new long[0]);
                CacheSerializer.readLongs(longStore, indata);
            }
            objectMap.put(firstLong, longStore);
        }
        indata.close();
    }

    @Override
    public File getFile() throws IOException{
        if (cache != null) {
            cache.getFile();
        }
        // This is 3, the length of the "dat" prefix, so substring turns a name like dat12 into 12,
        // matching the name load rebuilds.
        int fileCount = "dat".length();
        File file = new File(context.getAnalysisDir(), BACKREF_FILE_NAME);
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            data.writeInt(objectMap.size());
            LongMapIterator longMapCursor = objectMap.entryIterator();
            while (longMapCursor.hasNext()) {
                longMapCursor.next();
                data.writeLong(longMapCursor.key());
                // Entry is tested before FileProvider. Both are written with the flag true.
                if (longMapCursor.value() instanceof Entry) {
                    Entry entry = (Entry) longMapCursor.value();
                    data.writeBoolean(true);
                    entry.writeTo(data);
                } else {
                    if (longMapCursor.value() instanceof FileProvider) {
                        int fileNumber = Integer.parseInt(
                                ((FileProvider) longMapCursor.value()).getFile().getName().substring(fileCount));
                        data.writeBoolean(true);
                        data.writeInt(fileNumber);
                    } else {
                        data.writeBoolean(false);
                        CacheSerializer.writeLongs((ValueSummary) longMapCursor.value(), context.getVersion(), data);
                    }
                }
            }
            data.close();

            return file;
    }

    /**
     * Removes the given ids as referrers. PurgeListener first compacts the slots of the cache
     * entries, reporting progress 0 to 70. This loop then deletes the ids from each objectMap
     * store, reporting 70 to 100. An empty filter returns before any progress is sent.
     */
    public void purge(LongSet idFilter) throws IOException {
        if (idFilter.size() == 0) {
            return;
        }
        context.notifyProgressLong(ProgressState.PURGING_INDEX, 0);

        // Ids are truncated to int, matching the int ids cache entries are addressed by.
        IntSet idSet = new IntHashSet();

        LongIterator longCursor = idFilter.iterator();

        while (longCursor.hasNext()) {
            idSet.add((int) longCursor.next());
        }

        context.getCache().visitEntries(new PurgeListener(BackrefIndex.this, idSet));

        int i = 0;

        for (ValueSummary longStore : (Collection<ValueSummary>) objectMap.values()) {
            // Example: with 4 stores the reports are 70, 77, 85 and 92.
            context.notifyProgressLong(ProgressState.PURGING_INDEX,
                    70 + i++ * 30 / objectMap.size());

            longCursor = longStore.iterator();

            // idSet holds the same ids in a hash set: the filter itself may be a file-backed list
            // whose contains scans it.
            while (longCursor.hasNext()) {
                // Emptied stores stay in objectMap, where isLive sees them as empty instead of
                // falling back to the entry slots.
                if (idSet.contains((int) longCursor.next()))
                    longCursor.remove();
            }
        }
    }

    /**
     * Closes all stores that hold resources.
     */
    public void closeAll() throws IOException {
        // Only stores that implement Closeable are closed; the shared block store is not touched
        // here.
        for (ValueSummary longStore : (Collection<ValueSummary>) objectMap.values()) {
            if (longStore instanceof Closeable) {
                ((Closeable) longStore).close();
            }
        }
    }
}
