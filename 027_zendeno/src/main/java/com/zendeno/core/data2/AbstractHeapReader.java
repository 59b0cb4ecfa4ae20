/*
 * Loads a heap dump file into an indexed session and answers heap-dump commands against it. The
 * constructor opens the file and has the subclass parse the header. In partial mode it trims the
 * data to reachable objects. It then closes the reference store and, when verifying, builds a
 * dominator result. Objects are read by seeking the shared storage to a position from the index
 * table and decoding there. Results are kept as numbered ReferenceSets, with slot 0 as the base
 * that other sets are compared against. Per-class counters in each class's value store are shared
 * state: they are reset and refilled for whichever snapshot the class list last described.
 * acceptsRequest decides which commands are answered here and may store a pending snapshot index,
 * which applyMarkFilter later uses to narrow a StatusReply.
 */
package com.zendeno.core.data2;

import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.util.collections.index.DefaultHeapIndex;
import com.zendeno.core.util.primitive.sets.LongHashSet;
import com.zendeno.core.util.primitive.sets.LongSetView;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.data.ExtendedHeapRef;
import com.zendeno.core.data.InstanceDump;
import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.data.ClassDump;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.heap.walk.CollectionWalker;
import com.zendeno.core.heap.walk.DominatorTree;
import com.zendeno.core.heap.walk.ReferenceUtils;
import com.zendeno.core.heap.walk.ObjectGraphBuilder;
import com.zendeno.core.heap.walk.HistogramBuilder;
import com.zendeno.core.heap.walk.PathFinder;
import com.zendeno.core.heap.walk.ReferenceStore;
import com.zendeno.core.heap.walk.DominatorResult;
import com.zendeno.core.fileaccess.FileAccess;
import com.zendeno.core.readers.SnapshotLoader;
import com.zendeno.core.data2.records.EntryRecord;
import com.zendeno.core.data2.records.ItemVisitor;
import com.zendeno.core.data2.index.IndexTable;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.message.FilterRequest;
import com.zendeno.core.comm.message.IdsRequest;
import com.zendeno.core.comm.message.AggregatedRequest;
import com.zendeno.core.comm.message.ClassFilterCommand;
import com.zendeno.core.comm.message.ClassListRequest;
import com.zendeno.core.comm.message.IdCollectionRequest;
import com.zendeno.core.comm.message.IdRequest;
import com.zendeno.core.comm.message.Message;
import com.zendeno.core.comm.message.PathRequest;
import com.zendeno.core.comm.message.OneWayCommand;
import com.zendeno.core.comm.message.EntriesCommand;
import com.zendeno.core.comm.message.ItemRequest;
import com.zendeno.core.comm.message.FlagMessage;
import com.zendeno.core.comm.message.ClassStatsRequest;
import com.zendeno.core.comm.message.ReferrersRequest;
import com.zendeno.core.comm.message.SettingsRequest;
import com.zendeno.core.comm.reply.ClassListReply;
import com.zendeno.core.comm.reply.CounterReply;
import com.zendeno.core.comm.reply.ElementsReply;
import com.zendeno.core.comm.reply.Response;
import com.zendeno.core.comm.reply.ItemResponse;
import com.zendeno.core.comm.reply.FlaggedResponse;
import com.zendeno.core.comm.reply.SizeReply;
import com.zendeno.core.comm.reply.StatusReply;
import com.zendeno.core.comm.reply.EntryListReply;
import com.zendeno.core.comm.reply.TaggedReply;
import com.zendeno.core.communication.AbortException;
import com.zendeno.core.comm.internal.AgentCommunication;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractHeapReader implements CommandSession
{
    /**
     * Callback for visit: objects come through visitObject, and entry records come through
     * visitRecord.
     */
    public interface RecordVisitor
    {
        public void visitObject(HeapItemDump dump) throws IOException;
        public void visitRecord(EntryRecord record);
    }

    /**
     * Visitor for an object's outgoing references. It adds an edge from the dump to the referenced
     * id in the reference store when there is no filter or the filter holds the id. Any other
     * nonzero id goes into excludedSet, which isExcluded reads later. An id of zero that fails the
     * filter is dropped silently. It uses the outer reader and excludedSet, so init must have run
     * before it is used.
     */
    public class ReferenceFilter implements ItemVisitor
    {
        /**
         * When this is null, every reference is accepted.
         */
        private LongSetView filter;

        public ReferenceFilter(LongSetView filter)
        {
            this.filter = filter;
        }

        public void visitItem(HeapItemDump dump, long id, boolean weak) throws IOException
        {
            if (filter == null || filter.contains(id))
                reader.addReference(dump.getObjectId(),
                        id, weak);
            else if (id != 0)
                excludedSet.add(id);
        }
    }

    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the system property is
     * set to "true".
     */
    public static final boolean debugHeapDump = Boolean.getBoolean("zendeno.debugHeapDump");
    public static final long one = 1;

    protected static final int CACHE_CAPACITY = 4000000;
    protected static final int BUFFER_CAPACITY = 4000000;

    /**
     * The dump file itself; init may reopen it with different access.
     */
    protected final File file;

    /**
     * Supplies the loaded classes, receives progress events and recorded errors, and is polled for
     * cancellation.
     */
    protected AgentCommunication communication;

    /**
     * Positioned reader over the dump, shared by all object reads. init can replace it, and
     * disposeStorage deletes its file.
     */
    protected FileAccess storage;

    /**
     * Number of entries the index table is built for. When it is zero or less, the constructor
     * skips all post-processing.
     */
    protected int size;

    /**
     * Base set, created by init with index -1 when not set earlier. register adds marked objects
     * to it, and an inclusive collectByClasses scans it as an extra source.
     */
    protected ReferenceSet snapshot;
    /**
     * Entry records. Each one is also linked from the pseudo-referrer id 1 in the reference store.
     */
    protected List<EntryRecord> records = new ArrayList<EntryRecord>();

    /**
     * Maps object ids and table positions to entries that hold a file position and a retained
     * size. It is null until init runs.
     */
    private IndexTable index;

    /**
     * Edge store filled during loading. The constructor prunes it in partial mode and closes it
     * once loading ends.
     */
    protected ReferenceStore reader;

    private ObjectGraphBuilder collectionHandler;
    private HistogramBuilder queryHandler;

    /**
     * Numbered result sets; each is created with the list size as its index, so a set's index
     * matches its slot.
     */
    private List<ReferenceSet> snapshots = new ArrayList<ReferenceSet>();
    /**
     * Cached by findClassObject and stays null until a class named java.lang.Class is found.
     */
    ClassData classObject;

    /**
     * Both indexes are built lazily from loadedObjects on first use.
     */
    private DefaultHeapIndex<ClassDump> objectsById;
    private DefaultHeapIndex<ClassDump> objectsByClass;

    /**
     * Snapshot whose objects the per-class counters currently reflect. buildClassList recounts
     * only when a different snapshot is asked for.
     */
    private int currentSnapshot = 0;

    /**
     * Maps sequence values to ids in applyMarkFilter; create supplies an identity mapping when
     * none is given.
     */
    private SnapshotListener idMapper;
    protected boolean cancelled = false;
    protected boolean resultsCached = true;

    protected boolean partial = false;
    protected boolean verify = true;

    /**
     * When marking is on, an object whose sequence equals currentMark counts as marked: register
     * diverts it, and non-inclusive class queries skip it.
     */
    protected boolean markEnabled = false;
    protected long currentMark = 0;

    private int limit;

    /**
     * Clones of class dumps keyed by their resolved class descriptor; a later dump with the same
     * key replaces the earlier one.
     */
    private Map<ClassData,ClassDump> loadedObjects = new HashMap<ClassData,ClassDump>();

    /**
     * Fallback class descriptor for each TypeTag, used by register when a dump does not resolve
     * its own; it is set by buildKindMap.
     */
    protected Map<TypeTag, ClassData> referenceKinds;

    /**
     * Snapshot index saved by acceptsRequest for FilterRequest or IdsRequest payloads and read
     * back by applyMarkFilter.
     */
    private int pendingSnapshot;

    /**
     * Decodes one record at the storage's current position.
     */
    private ObjectSource objectSource;

    /**
     * Computed only when verifying. While it is null, collectLargeEntries and collectMarked return
     * empty results.
     */
    private DominatorResult referrerIndex;

    /**
     * Ids that a ReferenceFilter refused; created in init.
     */
    private LongSetView excludedSet;

    /**
     * Opens the file with no id mapping and no limit. Integer.MAX_VALUE is at least 19, so this
     * never takes the older-format branch.
     */
    public static AbstractHeapReader open(File file, AgentCommunication communication)
            throws IOException
    {
        return create(file, communication, null, Integer.MAX_VALUE);
    }

    /**
     * Picks the concrete reader. Returns null for a null file; a null idMapper becomes the
     * identity mapping. A live communication or a limit of 19 or more selects SnapshotLoader.
     * Otherwise the older-format session.load.SnapshotLoader is used.
     */
    public static AbstractHeapReader create(File file, AgentCommunication communication,
            SnapshotListener idMapper, int limit) throws IOException
    {
        if (file == null)
            return null;

        if (idMapper == null)
            idMapper = new SnapshotListener()
            {
                public long map(long id)
                {
                    return id;
                }
            };

        if (communication.isActive() || limit >= 19)
        {
            return new SnapshotLoader(file, communication, idMapper, limit);
        }
        else
            return new com.zendeno.core.session.load.SnapshotLoader(file, communication, idMapper, limit);
    }

    /**
     * Called once from the constructor after storage is open and class sizes are computed. The
     * constructor reads size right after it returns, so an implementation that leaves size at zero
     * skips all later processing.
     */
    protected abstract void readHeader() throws IOException;

    public abstract void visit(RecordVisitor visitor) throws IOException;

    /**
     * Does all loading inside the constructor. Because readHeader runs from this superclass
     * constructor, a subclass's own field initializers have not yet run when it is called.
     */
    protected AbstractHeapReader(File file, AgentCommunication communication,
            SnapshotListener idMapper, int limit, ObjectSource objectSource,
            boolean partial, boolean verify) throws IOException
    {
        this.file = file;
        this.communication = communication;
        this.idMapper = idMapper;
        this.limit = limit;
        this.objectSource = objectSource;
        this.partial = partial;
        this.verify = verify;

        try
        {
            // Opened with false here; init reopens the file with true when this storage does not
            // support mapping.
            storage = FileAccess.open(file, false, this);

            // Class sizes use the storage's word size as it stands before the header is read.
            for (ClassData classData : communication.getPayloadReader().getLoadedClasses().values())
                classData.computeSizes(getIdSize());

            readHeader();

            if (size > 0)
            {
                if (isPartial())
                {
                    // Counters are cleared so the reachability pass starts from zero counts.
                    resetCounts();

                    // When marking is on, a fresh id set is handed to the reachability pass and
                    // later used to prune. Otherwise pruning uses the ids of the base snapshot.
                    LongSetView filter = markEnabled ? StoreFactory.newSet(
                        getIdSize()) : null;
                    // This uses set, not add, so a snapshot must already occupy slot 0; otherwise
                    // List.set throws.
                    snapshots.set(0, ReferenceUtils.retainReachable(this, filter));
                    // Per-class id stores are closed in both branches before the reference store
                    // is closed.
                    closeHandles();
                    communication.fireEvent(ProgressState.PURGING_INDEX, -1);
                    reader.pruneRefs(filter == null ? snapshot.getIds() : filter);
                }
                else
                    closeHandles();

                ReferenceUtils.notifyFreed(this);
                reader.close();

                if (isVerifying())
                {
                    try
                    {
                        // An IndexOutOfBoundsException is printed and leaves referrerIndex null,
                        // so loading still succeeds without dominator data.
                        referrerIndex = DominatorTree.compute(this);
                    }
                    catch (IndexOutOfBoundsException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (AbortException e)
        {
            throw e;
        }
        catch (RuntimeException e)
        {
            handleError(e);
            throw e;
        }
        catch (IOException e)
        {
            handleError(e);
            throw e;
        }
        catch (Error e)
        {
            handleError(e);
            throw e;
        }
    }

    /**
     * Only stores that implement Closeable are closed; the rest are left as they are. It is also
     * the recovery step in processObject.
     */
    private void closeHandles() throws IOException
    {
        for (ClassData classData : getClasses().values())
        {
            StoreBase store = classData.getObjectIds();
            if (store instanceof Closeable)
                ((Closeable)store).close();
        }
    }

    /**
     * Unwraps one level of cause for logging and recording only; callers still rethrow the
     * original throwable.
     */
    private void handleError(Throwable e)
    {
        if (e.getCause() != null)
            e = e.getCause();
        e.printStackTrace();
        communication.recordError(e);
    }

    public boolean isPartial()
    {
        return partial;
    }

    public boolean isVerifying()
    {
        // True only when both partial and verify are set.
        return partial && verify;
    }

    private boolean disposed;

    public boolean isSessionRunning()
    {
        return !disposed;
    }

    /**
     * Marks the session stopped first, then releases every set, the index, the reference store and
     * the dominator result. Last, it deletes the storage file through the overridable
     * disposeStorage.
     */
    public void dispose()
    {
        disposed = true;
        if (snapshot != null)
            snapshot.dispose();

        for (ReferenceSet set : snapshots)
            set.dispose();

        if (index != null)
            index.dispose();

        if (reader != null)
            reader.dispose();

        if (referrerIndex != null)
            referrerIndex.dispose();

        disposeStorage();
    }

    protected void disposeStorage()
    {
        if (storage != null)
            storage.deleteFile();
    }

    /**
     * Must run before register, which looks up fallback descriptors in this map.
     */
    protected void buildKindMap()
    {
        referenceKinds = ReferenceUtils.mapRootsByKind(getClasses());
    }

    /**
     * Counts every object from the cursor into its class's value store. Because afterLoad is
     * false, mark diversion never applies here.
     */
    protected void loadAll(LongIterator cursor) throws IOException
    {
        while (cursor.hasNext())
            register(loadObject(cursor.next()), true, false);
    }

    public Map<ClassData,ClassDump> getLoadedObjects()
    {
        return loadedObjects;
    }

    public ReferenceSet getSnapshot()
    {
        return snapshot;
    }

    public List<EntryRecord> getRecords()
    {
        return records;
    }

    /**
     * Returns the id's position in the index table, as given by IndexTable.indexOf.
     */
    public int getReferrerCount(long id) throws IOException
    {
        return index.indexOf(id);
    }

    public int getTotalCount()
    {
        return index.size();
    }

    public int getSize()
    {
        return size;
    }

    public void setEntryValue(int index, long value) throws IOException
    {
        getEntryAt(index).setValue(value);
    }

    /**
     * An entry whose value is zero is left unchanged.
     */
    public void updateEntry(int index, long size) throws IOException
    {
        IndexTable.Entry entry = getEntryAt(index);
        if (entry.getValue() != 0)
            entry.update(size);
    }

    /**
     * Same as loadObjectWith but addresses the entry by table position. A stored file position of
     * 0 means the object is absent and gives null.
     */
    public HeapItemDump loadEntry(int index, ItemVisitor visitor) throws IOException
    {
        IndexTable.Entry entry = getEntryAt(index);
        long position = entry.getPosition();
        if (position == 0)
            return null;
        storage.setPosition(position);
        HeapItemDump dump = readObject(visitor, false);
        // The dump's offset is set to the entry's retained size.
        dump.setOffset(entry.getRetainedSize());
        return dump;
    }

    public DominatorResult getReferrerIndex()
    {
        return referrerIndex;
    }

    public boolean isMarking()
    {
        return markEnabled;
    }

    /**
     * The edge from id 1 lets buildRefsReply recognise that a record, not an object, refers to the
     * record's object.
     */
    public void addRecord(EntryRecord record) throws IOException
    {
        records.add(record);
        ReferenceStore refStore = reader;
        refStore.addReference(1, record.getObjectId(), false);
    }


    public int getLimit()
    {
        return limit;
    }

    public HeapItemDump loadObject(long id) throws IOException
    {
        return loadObjectWith(id, null);
    }

    /**
     * Returns null for id 0 or an entry with no file position. It seeks the shared storage, so
     * calling it between readNext calls moves the sequential read point.
     */
    public HeapItemDump loadObjectWith(long id, ItemVisitor visitor) throws IOException
    {
        if (id == 0)
            return null;
        IndexTable.Entry entry = getEntry(id);
        long position = entry.getPosition();
        if (position == 0)
            return null;
        storage.setPosition(position);
        HeapItemDump dump = readObject(visitor, false);
        dump.setOffset(entry.getRetainedSize());
        return dump;
    }

    /**
     * Decodes at the current storage position with first set to true, unlike the seek-based loads,
     * which pass false.
     */
    protected final HeapItemDump readNext() throws IOException
    {
        return readNextWith(null);
    }

    protected final HeapItemDump readNextWith(ItemVisitor visitor) throws IOException
    {
        return readObject(visitor, true);
    }

    protected HeapItemDump readObject(ItemVisitor visitor, boolean first) throws IOException
    {
        // The start position is captured only to report where decoding failed.
        long pos = storage.getPosition();
        try
        {
            return objectSource.read(this, getClasses(), visitor, first);
        }
        catch (IOException e)
        {
            System.err.println("IOException at " + pos);
            throw e;
        }
        catch (RuntimeException e)
        {
            System.err.println("RuntimeException at " + pos);
            throw e;
        }
    }

    /**
     * Returns true when the dump should be kept. For example, with marking on and currentMark 5, a
     * dump of sequence 5 loaded with afterLoad true goes into the base snapshot and returns false.
     * Instances of java.lang.Class also return false. Only when collecting and a descriptor is
     * known does the dump's shallow size go into that class's value store.
     */
    public final boolean register(HeapItemDump dump, boolean collecting, boolean afterLoad) throws IOException
    {
        ClassData classDesc = dump.resolveClassDesc();

        if (classDesc == null)
            classDesc = referenceKinds.get(dump.getKind());

        if (dump instanceof ClassDump)
        {
            try
            {
                ClassDump clone = (ClassDump) dump.clone();
                // Keyed by the descriptor resolved before the switch below; a failed clone is
                // printed and registration continues.
                loadedObjects.put(classDesc, clone);
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }
            // Class dumps are counted under the CONCRETE_CLASS kind rather than under their own
            // class.
            classDesc = referenceKinds.get(TypeTag.CONCRETE_CLASS);
        }

        if (afterLoad && markEnabled && dump.getSequence() == currentMark)
        {
            snapshot.add(dump);
            return false;
        }

        if (dump instanceof InstanceDump && classDesc.isJavaLangClass())
            return false;

        if (collecting && classDesc != null)
        {
            classDesc.getValueStore().addInstance(dump.getShallowSize());
        }

        return true;
    }

    public boolean isResultsCached()
    {
        return resultsCached;
    }

    public long mapId(long id)
    {
        return idMapper.map(id);
    }

    protected Collection<? extends ClassDump> loadedValues()
    {
        return loadedObjects.values();
    }

    public final IndexTable.Entry getEntry(long id)
    {
        return index.getEntry(id);
    }

    public final IndexTable.Entry getEntryAt(int index) throws IOException
    {
        return this.index.getEntryAt(index);
    }

    public boolean isExcluded(long id)
    {
        return excludedSet.contains(id);
    }

    protected final ProgressState init() throws IOException
    {
        sendProgress(ProgressState.CREATING_OBJECT_MAP, -1);

        reader = new ReferenceStore(this);
        collectionHandler = new ObjectGraphBuilder(this);
        queryHandler = new HistogramBuilder(this);
        // Sized by id width, like the other id sets.
        excludedSet = StoreFactory.newSet(getIdSize());

        // The table is sized from size, which the header must already have set.
        index = new IndexTable(size, storage.getWordSize(), storage.getOffsetWidth());

        if (snapshot == null)
            snapshot = ReferenceSet.create(-1, false, this);

        // The file is reopened with true, and the word size and position are restored so reading
        // continues at the same byte.
        if (!storage.supportsMapping())
        {
            int wordSize = storage.getWordSize();
            long pos = storage.getPosition();
            storage.release();
            storage = FileAccess.open(file, true, this);
            storage.setWordSize(wordSize);
            storage.setPosition(pos);
        }

        ProgressState result = ProgressState.INITIALIZING_HEAP_DUMP;

        // When the table does not fit in memory, the fallback state depends on the JVM data model
        // property: FALLBACK_64 on a JVM not reporting 64, plain FALLBACK otherwise.
        if (!index.fitsInMemory())
            if (!System.getProperty("sun.arch.data.model").equals("64"))
                result = ProgressState.INITIALIZING_HEAP_DUMP_FALLBACK_64;
            else
                result = ProgressState.INITIALIZING_HEAP_DUMP_FALLBACK;

        return result;
    }

    public int getIdSize()
    {
        return storage.getWordSize();
    }

    public FileAccess getStorage()
    {
        return storage;
    }

    /**
     * Built once from loadedObjects, skipping null dumps and id 0; objects registered later are
     * not added.
     */
    public HeapIndex<ClassDump> getObjectsById()
    {
        if (objectsById == null)
        {
            objectsById = new DefaultHeapIndex<ClassDump>();
            for (ClassDump classDump : loadedValues())
                if (classDump == null || classDump.getObjectId() == 0)
                    continue;
                else
                    objectsById.put(classDump.getObjectId(), classDump);
        }
        return objectsById;
    }

    /**
     * Keyed by the class id of each dump's resolved descriptor; dumps without one are skipped.
     */
    private HeapIndex<ClassDump> getObjectsByClass()
    {
        if (objectsByClass == null)
        {
            objectsByClass = new DefaultHeapIndex<ClassDump>();
            for (ClassDump classDump : loadedValues())
                if (classDump == null || classDump.resolveClassDesc() == null)
                    continue;
                else
                    objectsByClass.put(classDump.resolveClassDesc().getClassId(), classDump);
        }
        return objectsByClass;
    }

    public IndexTable getIndex()
    {
        return index;
    }

    public ReferenceSet getSnapshotAt(int snapshot)
    {
        return snapshots.get(snapshot);
    }

    /**
     * Adding the first snapshot clears all counters. The new set's index is the current list size:
     * with 2 sets present it gets index 2.
     */
    public ReferenceSet addSnapshot(boolean allFields)
    {
        if (snapshots.size() == 0)
            resetCounts();

        ReferenceSet snapshot = ReferenceSet.create(snapshots.size(), allFields, this);

        snapshots.add(snapshot);
        return snapshot;
    }

    private FlaggedResponse buildObjectReply(OneWayCommand p) throws IOException
    {
        HeapItemDump dump = describeObject(p.getId());
        // The onLoaded hook runs only when the request enables it and results are not cached.
        if (p.isEnabled() && !resultsCached)
            onLoaded(dump);

        return new FlaggedResponse(dump, getClasses());
    }

    protected void onLoaded(HeapItemDump dump)
    {}

    /**
     * Looks the id up as a class id in the by-class index and casts the hit to ClassDump.
     */
    private ItemResponse buildRecordReply(long id) throws IOException
    {
        ClassDump dump = (ClassDump) getObjectsByClass().get(id);
        if (!resultsCached)
            onLoaded(dump);
        return new ItemResponse(dump);
    }

    public HeapItemDump loadEntryInfo(int position) throws IOException
    {
        return ReferenceUtils.filterExcluded(this, loadEntry(position, null));
    }

    public HeapItemDump describeObject(long id) throws IOException
    {
        return ReferenceUtils.filterExcluded(this, loadObject(id));
    }

    /**
     * Each value the reference store yields for id is handled in turn. The value 1 stands for
     * entry records, which collectRecords expands. Any other value is loaded as an object that
     * adds its references to id.
     */
    private EntryListReply buildRefsReply(long id) throws IOException
    {
        List<ExtendedHeapRef> refs = new ArrayList<ExtendedHeapRef>();

        LongIterator cursor = getCursor(id, true);
        while (cursor.hasNext())
        {
            long val = cursor.next();
            if (val == 1)
                collectRecords(id, refs);
            else
            {
                HeapItemDump dump = describeObject(val);
                dump.collectRefs(id, refs);
            }
        }

        return new EntryListReply(refs);
    }

    /**
     * Adds one reference, with offset 0, for each record whose object id equals id.
     */
    public void collectRecords(long id, List<ExtendedHeapRef> refs) throws IOException
    {
        for (EntryRecord record : records)

            if (record.getObjectId() == id)
                refs.add(new ExtendedHeapRef(record.getType(), record.getInfo(),
                        0, describeObject(record.getObjectId())));
    }

    public LongIterator getCursor(long id, boolean sorted) throws IOException
    {
        return reader.getReferences(id, sorted);
    }

    /**
     * The class object is looked up before dispatch. An unlisted command returns null. The finally
     * block flushes every snapshot even when a handler throws.
     */
    public Response handleRequest(CommandType request, Streamable payload)
        throws IOException
    {
        findClassObject();
        try
        {
            switch (request)
            {
            case HEAP_DUMP:
                // With no snapshots yet, an empty status is returned instead of the base set.
                if (snapshots.size() == 0)
                    return new StatusReply();
                else
                    return new StatusReply(snapshots.get(0));

            case HEAP_DUMP_DATA_CLASSES:
                return buildClassList(((Message)payload).getSnapshotIndex());
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
                return buildObjectReply((OneWayCommand)payload);
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES:
                return buildRefsReply(((IdRequest)payload).getId());
            case HEAP_DUMP_CREATE_DATASET:
                return handleQuery((Message)payload);
            case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
                return buildInstanceReply((ItemRequest)payload, true);
            case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
                return buildInstanceReply((ItemRequest)payload, false);
            case HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES:
                return collectionHandler.buildStats(((Message)payload).getSnapshotIndex());
            case HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES:
                return collectionHandler.buildReport((FlagMessage)payload);
            case HEAP_DUMP_PATH_TO_ROOT:
                return PathFinder.findPaths(this, (PathRequest)payload);
            case HEAP_DUMP_DATA_CLASS_DATA:
                return buildRecordReply(((IdRequest)payload).getId());
            case HEAP_DUMP_DATA_DEEP_SIZE_SET:
                return buildSnapshotInfo(((Message)payload).getSnapshotIndex());
            case HEAP_DUMP_DATA_CHRONO:
                return buildSnapshotReply(((Message)payload).getSnapshotIndex());
            case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
                return collectLargeEntries(((IdRequest)payload).getId());
            case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
                return queryHandler.buildHistogram(((Message)payload).getSnapshotIndex());
            }
            return null;
        }
        catch (AbortException e)
        {
            throw e;
        }
        catch (RuntimeException e)
        {
            handleError(e);
            throw e;
        }
        catch (IOException e)
        {
            handleError(e);
            throw e;
        }
        catch (Error e)
        {
            handleError(e);
            throw e;
        }

        finally
        {
            for (ReferenceSet snapshot : snapshots)
                snapshot.flush();
        }
    }

    /**
     * Splits the dominator children of id by size. A child whose retained size is above 0.5% of
     * the entry's retained size is loaded. For example, with 200000 the cutoff is 200000*5/1000 =
     * 1000: a child of 1500 is loaded, and a child of 800 adds to the small total and count. Below
     * 200 the cutoff is 0, so every positive child is loaded.
     */
    private SizeReply collectLargeEntries(long id) throws IOException
    {
        List<HeapItemDump> dumps = new ArrayList<HeapItemDump>();
        long largest = 0;
        long small = 0;
        int smallCount = 0;

        IndexTable.Entry entry = getEntry(id);

        if (referrerIndex != null)
        {
            long entrySize = entry.getRetainedSize();
            for (int refIndex : referrerIndex.getChildren(id))
            {
                long refSize = getEntryAt(refIndex).getRetainedSize();

                if (refSize > entrySize * 5 / 1000)
                    dumps.add(loadEntryInfo(refIndex));
                else
                {
                    smallCount++;
                    small += refSize;
                    largest = Math.max(refSize, largest);
                }
            }
        }

        return new SizeReply(dumps, largest, small, smallCount);
    }

    private ElementsReply buildSnapshotReply(int snapshot) throws IOException
    {
        ReferenceSet refs = getSnapshotAt(snapshot);
        // The chosen set is compared against the counts of snapshot 0.
        return new ElementsReply(refs.compareWith(getSnapshotAt(0).getCounts()));
    }

    private CounterReply buildSnapshotInfo(int snapshot) throws IOException
    {
        ReferenceSet refs = getSnapshotAt(snapshot);
        return new CounterReply(snapshot, refs.getCount(), refs.getTotalSize());
    }

    public StatusReply getFirstSnapshotReply()
    {
        return new StatusReply(getSnapshotAt(0));
    }

    private TaggedReply buildInstanceReply(ItemRequest p,
            boolean instance) throws IOException
    {
        ReferenceSet refs = getSnapshotAt(p.getSnapshotIndex());
        // The boolean picks first or next, as the two request types in handleRequest pass it.
        HeapItemDump dump = refs.getObject(instance, p.getIndex());
        if (!resultsCached)
            onLoaded(dump);
        return new TaggedReply(dump, getClasses());
    }

    public HeapIndex<ClassData> getClasses()
    {
        // Read live from the communication on each call, not cached.
        return communication.getPayloadReader().getLoadedClasses();
    }

    /**
     * A message of any other type yields a StatusReply built from null.
     */
    private StatusReply handleQuery(Message msg) throws IOException
    {
        ReferenceSet snapshot = null;

        if (msg instanceof EntriesCommand)
            snapshot = collectByClasses((EntriesCommand)msg);
        else if (msg instanceof ClassFilterCommand)
            snapshot = collectSelected((ClassFilterCommand)msg);
        else if (msg instanceof ReferrersRequest)
            snapshot = collectionHandler.findReachable((ReferrersRequest)msg);
        else if (msg instanceof ClassListRequest)
            snapshot = queryHandler.filterObjects((ClassListRequest)msg);
        else if (msg instanceof SettingsRequest)
            snapshot = new CollectionWalker(this).collect(
                    (SettingsRequest)msg);
        else if (msg instanceof IdCollectionRequest)
            snapshot = collectMarked((IdCollectionRequest)msg);

        return new StatusReply(snapshot);
    }

    /**
     * Builds a set of the requested objects plus everything reachable from them through dominator
     * children, using a list as a stack. Counters are reset and currentSnapshot is set, so
     * buildClassList for this index shows these counts without recounting. Without a dominator
     * result, the set stays empty.
     */
    private ReferenceSet collectMarked(IdCollectionRequest request) throws IOException
    {
        ReferenceSet snapshot = addSnapshot(true);
        resetCounts();
        currentSnapshot = snapshot.getIndex();

        if (referrerIndex != null)
        {
            StoreBase roots = StoreFactory.newList(getIdSize());

            for (Long id : request.getIds())
            {
                HeapItemDump item = loadObject(id);
                register(item, true, false);
                snapshot.add(item);
                roots.add(id);
            }

            while (!roots.isEmpty())
            {
                // Takes the last pushed id first, so the walk is depth-first.
                long id = roots.removeAt(roots.size() - 1);
                for (int referrer : referrerIndex.getChildren(id))
                {
                    HeapItemDump item = loadEntry(referrer, null);
                    register(item, true, false);
                    snapshot.add(item);
                    roots.add(item.getObjectId());
                }
            }
        }

        return snapshot;
    }

    /**
     * Has three modes. With subclasses, it adds the class dumps found by class id. When inclusive,
     * it walks the source snapshot and adds every object whose id is not in the listed ids.
     * Otherwise it loads each listed id directly.
     */
    private ReferenceSet collectSelected(ClassFilterCommand t) throws IOException
    {
        ReferenceSet snapshot = addSnapshot(false);

        if (t.isWithSubclasses())

            for (Long classId : t.getClassIds())
                snapshot.add((HeapItemDump) getObjectsByClass().get(classId));
        else
            if (t.isInclusive())
            {
                LongSetView filter = StoreFactory.newSetOf(getIdSize(), t.getClassIds());

                ReferenceSet pending = getSnapshotAt(t.getSnapshotIndex());

                long n = 0;

                for (LongIterator cursor = pending.cursor(); cursor.hasNext();)
                {
                    long id = cursor.next();
                    if (! filter.contains(id))
                        snapshot.add(loadObject(id));
                    // Percent done; for a source of 400, the 100th object reports 25.
                    reportProgress(ProgressState.CREATING_DATA_SET, 100 * ++n / pending.size());
                }
            }
            else

                for (Long classId : t.getClassIds())
                    snapshot.add(loadObject(classId));

        return snapshot;
    }

    public ReferenceSet collectByClasses(EntriesCommand filter) throws IOException
    {
        ReferenceSet snapshot = addSnapshot(false);

        List<ClassHeapStats> entries = filter.getEntries();
        // Sized for a 0.75 load factor with a minimum of 16: 30 entries give 30/0.75 + 1 = 41.
        LongSetView classIds = new LongHashSet(Math.max(
                (int) (entries.size() / 0.75f) + 1, 16));
        Set<TypeTag> gcRootKinds = new HashSet<TypeTag>();

        boolean all = false;
        int expected = 0;

        for (ClassHeapStats classStats : entries)
        {
            TypeTag gcRootKind = classStats.getKind();
            Long classIdLong = classStats.getId();
            // A null or zero id contributes only its root kind. A java.lang.Class, an unknown
            // class or a class without an id store forces the full scan.
            if (classIdLong != null && classIdLong != 0)
            {
                classIds.add(classIdLong);
                ClassData classData = (ClassData) getClasses().get(classIdLong);
                if (classData != null)
                {
                    if (classData.isJavaLangClass())
                        all = true;
                    StoreBase store = classData.getObjectIds();
                    if (store != null)
                        expected += store.size();
                    else
                        all = true;
                }
                else
                    all = true;
            }
            gcRootKinds.add(gcRootKind);
        }

        ReferenceSet source = getSnapshotAt(filter.getSnapshotIndex());
        int total = source.size();

        long n = 0;

        // The per-class fast path runs only when no class forced a scan, the source is snapshot 0,
        // and marking is not on with currentMark 0 in a non-inclusive query. It also needs exactly
        // one root kind, INSTANCE_OF_CLASS. Any other case scans whole snapshots.
        if (all || (filter.getSnapshotIndex() != 0 || (!filter.isInclusive() && markEnabled && currentMark == 0)) ||
                gcRootKinds.size() != 1 || gcRootKinds.iterator().next() != TypeTag.INSTANCE_OF_CLASS)
        {
            // Inclusive queries also scan the base set first and add its size to the progress
            // total.
            if (filter.isInclusive())
            {
                total += this.snapshot.size();

                for (LongIterator cursor = this.snapshot.cursor(); cursor.hasNext();)
                {
                    HeapItemDump dump = loadObject(cursor.next());
                    ClassData classDesc = dump.resolveClassDesc();
                    TypeTag gcRootKind = dump.getKind();
                    if (gcRootKinds.contains(gcRootKind))
                    {
                        // A dump matches when its kind was requested and it is a class dump, has
                        // no descriptor, or belongs to a listed class.
                        if (gcRootKind == TypeTag.CONCRETE_CLASS || (classDesc == null) ||
                            classIds.contains(classDesc.getClassId()))
                            snapshot.add(dump);
                    }
                    reportProgress(ProgressState.CREATING_DATA_SET, 100 * ++n / total);
                }
            }

            for (LongIterator cursor = source.cursor(); cursor.hasNext();)
            {
                HeapItemDump dump = loadObject(cursor.next());
                ClassData classDesc = dump.resolveClassDesc();
                TypeTag gcRootKind = dump.getKind();
                if (gcRootKinds.contains(gcRootKind))
                {
                    if (gcRootKind == TypeTag.CONCRETE_CLASS || (classDesc == null) ||
                        classIds.contains(classDesc.getClassId()))
                        snapshot.add(dump);
                }
                reportProgress(ProgressState.CREATING_DATA_SET, 100 * ++n / total);
            }

        }
        else
        {
            // Reads objects straight from each listed class's id store, with progress measured
            // against the expected sum from above.
            for (LongIterator cursor = classIds.cursor(); cursor.hasNext();)
            {
                ClassData classData = (ClassData) getClasses().get(cursor.next());
                if (classData != null)
                {
                    StoreBase ids = classData.getObjectIds();
                    for (LongIterator idCursor = ids.iterator(); idCursor.hasNext();)
                    {
                        HeapItemDump dump = loadObject(idCursor.next());
                        reportProgress(ProgressState.CREATING_DATA_SET, 100 * ++n / expected);
                        // Non-inclusive queries with marking on drop objects marked with
                        // currentMark.
                        if (markEnabled && !filter.isInclusive())
                        {
                            if (dump.getSequence() != currentMark)
                                snapshot.add(dump);
                        }
                        else
                            snapshot.add(dump);
                    }
                }
            }
        }
        return snapshot;
    }

    /**
     * Records the object's id in its class's id store. This is skipped when partial and
     * skipPartial are both set, when no descriptor resolves, or for class dumps.
     */
    public final void processObject(HeapItemDump dump, boolean skipPartial)
    {
        ClassData classDesc = dump.resolveClassDesc();
        if ((!partial || !skipPartial) && classDesc != null && dump.getKind() != TypeTag.CONCRETE_CLASS)
        {
            try
            {
                classDesc.addObjectId(dump.getObjectId(), this);
            }
            catch (RuntimeException e)
            {
                // Only a failure caused by FileNotFoundException is retried, after closing the
                // stores. A second failure propagates.
                if (!(e.getCause() instanceof FileNotFoundException))
                    throw e;

                // release the open store handles and try once more
                try
                {
                    closeHandles();
                }
                catch (IOException e1)
                {
                    throw new RuntimeException(e1);
                }
                classDesc.addObjectId(dump.getObjectId(), this);
            }
        }
    }

    private ClassListReply buildClassList(int snapshot) throws IOException
    {
        // Recounts only when another snapshot is asked for. Snapshot 0 matches the initial
        // currentSnapshot, so its counts come from whatever counting ran before.
        if (snapshot != currentSnapshot)
        {
            resetCounts();
            loadAll(getSnapshotAt(snapshot).cursor());
            currentSnapshot = snapshot;
        }

        ClassListReply reply = new ClassListReply();
        List list = reply.getEntries();
        // Only classes with a nonzero instance count are listed, each as a copy of its value
        // store.
        for (ClassData classData : getClasses().values())
            if (classData.getValueStore().getInstanceCount() > 0)
                list.add(classData.getValueStore().copy());

        return reply;
    }

    private void resetCounts()
    {
        for (ClassData data : getClasses().values())
        {
            data.getValueStore().setInstanceCount(0);
            data.getValueStore().setSize(0);
        }
    }

    /**
     * Keeps the first class named java.lang.Class. If none exists, the search repeats on every
     * call.
     */
    protected void findClassObject()
    {
        if (classObject != null)
            return;

        for (ClassData candidate : getClasses().values())
        {
            if (candidate.getName().equals("java.lang.Class"))
            {
                classObject = candidate;
                break;
            }
        }
    }

    public File getFile()
    {
        return file;
    }

    /**
     * HEAP_DUMP is accepted only when the communication is not active. Dataset creation is
     * accepted unless the payload is a FilterRequest or IdsRequest; for those it saves the
     * snapshot index for applyMarkFilter and returns false. Aggregated requests get the requested
     * snapshot and this session as sources, then return false, as does every unlisted command.
     */
    public boolean acceptsRequest(CommandType type, Streamable payload)
    {
        switch (type)
        {
        case HEAP_DUMP:
            return !communication.isActive();
        case HEAP_DUMP_DATA_CLASSES:
        case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
        case HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES:
        case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
        case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
        case HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES:
        case HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES:
        case HEAP_DUMP_PATH_TO_ROOT:
        case HEAP_DUMP_DATA_CLASS_DATA:
        case HEAP_DUMP_DATA_DEEP_SIZE_SET:
        case HEAP_DUMP_DATA_CHRONO:
        case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
        case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
            return true;

        case HEAP_DUMP_CREATE_DATASET:
            if (!(payload instanceof FilterRequest) && !(payload instanceof IdsRequest))
                return true;
            pendingSnapshot = ((Message)payload).getSnapshotIndex();
            return false;

        case HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE:
        case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
            {
                AggregatedRequest msg = (AggregatedRequest)payload;
                msg.setSources(getSnapshotAt(msg.getSnapshotIndex()), this);
                break;
            }
        }
        return false;
    }

    /**
     * Replaces a StatusReply's contents with the objects of the pending snapshot whose nonzero
     * sequence, after mapId, is in the reply's stack. Other replies, and replies without a stack,
     * are left untouched.
     */
    public void applyMarkFilter(Response reply) throws IOException
    {
        if (reply instanceof StatusReply)
        {
            StatusReply statusReply = (StatusReply)reply;
            LongSetView stack = statusReply.getStack();
            if (stack != null)
            {
                ReferenceSet marked = addSnapshot(false);
                LongIterator cursor = getSnapshotAt(
                    pendingSnapshot).cursor();
                while (cursor.hasNext())
                {
                    HeapItemDump dump = loadObject(cursor.next());
                    long seq = dump.getSequence();
                    if (seq != 0 && stack.contains(mapId(seq)))
                        marked.add(dump);
                }
                statusReply.copyFrom(marked);
            }
        }
    }

    public final void reportProgress(ProgressState state, long progress)
    {
        // The long progress value is narrowed to int by a plain cast.
        sendProgress(state, (int) progress);
    }

    protected final void sendProgress(ProgressState state, int progress)
    {
        communication.fireEvent(state, progress);
    }

    public void flushOutput()
    {
        // Only asks the communication to check cancellation.
        communication.checkCancelled();
    }
}
