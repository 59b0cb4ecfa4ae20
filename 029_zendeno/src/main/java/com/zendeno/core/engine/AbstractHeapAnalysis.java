/*
 * Builds or reopens an on-disk index of one heap dump and answers heap-dump requests against it.
 * initialize starts a StatefulTask on a background thread and blocks only until its BLOCKING
 * stage. That task either loads the dump or reads a stored analysis directory. Loading means
 * loadHeapDump: a subclass's doLoad and visit scan the dump, fill the address index, write item
 * records and back references, mark GC roots, and may build a dominator tree. Requests then pass
 * through prepareRequest, handleRequest/processRequest and postProcessResult. They share item
 * indexes from heapItemStore, the dataSets list (index 0 is the whole heap), and per-class
 * statistics that resetStatistics rebinds to one set at a time.
 */
package com.zendeno.core.engine;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.core.model.data.ResultResponse;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import com.zendeno.agent.stream.AnalysisDataInput;
import com.zendeno.agent.stream.AnalysisDataOutput;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.agent.util.AnalysisFiles;
import com.zendeno.agent.util.BufferedReadStream;
import com.zendeno.agent.util.BufferedFileStream;
import com.zendeno.core.comm.AnalysisError;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.VersionedInt;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.comm.connection.CancelException;
import com.zendeno.core.comm.requests.ObjectIdHolder;
import com.zendeno.core.comm.requests.heap.AllocationRequest;
import com.zendeno.core.b.f.messages.TreeRequest;
import com.zendeno.core.b.f.messages.ObjectsRequest;
import com.zendeno.core.comm.requests.heap.ChronoDataSetRequest;
import com.zendeno.core.comm.requests.heap.ClassFilterDataSetRequest;
import com.zendeno.core.comm.requests.heap.ClassesRequest;
import com.zendeno.core.comm.requests.heap.CollectionDataSetRequest;
import com.zendeno.core.comm.requests.heap.DataSetRequest;
import com.zendeno.core.comm.requests.heap.DominatedSuccessorsRequest;
import com.zendeno.core.comm.requests.heap.EvalRequest;
import com.zendeno.core.comm.requests.heap.FilteredDataSetRequest;
import com.zendeno.core.comm.requests.heap.GroupDataSetRequest;
import com.zendeno.core.comm.requests.heap.HeapItemDataRequest;
import com.zendeno.core.comm.requests.heap.IdsDataSetRequest;
import com.zendeno.core.comm.requests.heap.InstanceDataSetRequest;
import com.zendeno.core.comm.requests.heap.ItemsDataSetRequest;
import com.zendeno.core.comm.requests.heap.MarkFilterDataSetRequest;
import com.zendeno.core.protocol.heap.messages.PathRequest;
import com.zendeno.core.protocol.heap.messages.RootPathRequest;
import com.zendeno.core.protocol.messages.filter.FilterRequest;
import com.zendeno.core.comm.requests.heap.ReferencesRequest;
import com.zendeno.core.comm.requests.heap.ScriptRequest;
import com.zendeno.core.comm.requests.heap.SelectionDataSetRequest;
import com.zendeno.core.comm.requests.heap.SingleItemRequest;
import com.zendeno.core.comm.requests.heap.StoredDataSetRequest;
import com.zendeno.core.comm.requests.heap.StringExpressionRequest;
import com.zendeno.core.model.comm.messages.inspection.Inspection;
import com.zendeno.core.data.ResultException;
import com.zendeno.core.comm.results.ChronoResult;
import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.data.ClassRegistry;
import com.zendeno.core.data.ClassDescResult;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.comm.results.DataSetResult;
import com.zendeno.core.comm.results.DeepSizeResult;
import com.zendeno.core.data.TimedListResult;
import com.zendeno.core.comm.results.EvalResult;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.RecordListResult;
import com.zendeno.core.comm.results.HeapItemResult;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.core.data.ItemListResult;
import com.zendeno.core.data.ValueResult;
import com.zendeno.core.comm.results.ReferencesResult;
import com.zendeno.core.comm.results.StringDataResult;
import com.zendeno.core.comm.results.StringExpressionResult;
import com.zendeno.core.model.data.frame.ReferenceList;
import com.zendeno.core.model.data.frame.DominatorResult;
import com.zendeno.core.model.data.frame.IncomingAggregate;
import com.zendeno.core.model.data.frame.OutgoingAggregate;
import com.zendeno.core.model.data.frame.DominatorFromRootResult;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.mapping.RecordingWriter;
import com.zendeno.core.snapshot.address.AddressMap;
import com.zendeno.core.heap.analysis.AnalysisBackup;
import com.zendeno.core.heap.analysis.AnalysisDirectory;
import com.zendeno.core.heap.analysis.ChronoAnalyzer;
import com.zendeno.core.e.reachability.CollectionTypes;
import com.zendeno.core.e.reachability.HeapWalker;
import com.zendeno.core.e.reachability.HeapFilter;
import com.zendeno.core.e.reachability.ShortestPathFinder;
import com.zendeno.core.e.reachability.RootPathFinder;
import com.zendeno.core.e.reachability.RetainedSizeCalculator;
import com.zendeno.core.e.reachability.StringValueReader;
import com.zendeno.core.e.dominator.BiggestObjects;
import com.zendeno.core.e.dominator.DominatorTreeBuilder;
import com.zendeno.core.e.dominator.DominatorFile;
import com.zendeno.core.e.dominator.ClassLoaderNode;
import com.zendeno.core.duplicate.InspectionDispatcher;
import com.zendeno.core.duplicate.HeapGroupBuilder;
import com.zendeno.core.backref.BackRefIndex;
import com.zendeno.core.heap.index.IdMapFile;
import com.zendeno.core.e.store.LazyObjectArray;
import com.zendeno.core.heap.items.GcRootsFile;
import com.zendeno.core.e.store.EagerObjectArray;
import com.zendeno.core.e.aggregate.MergedReferenceBuilder;
import com.zendeno.core.model.comm.messages.MergedReferences;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.storage.StatefulTask;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.heapdump.writer.RecordFile;
import com.zendeno.core.heapdump.writer.RecordWriter;
import com.zendeno.core.heapdump.writer.TypeCounter;
import com.zendeno.core.heapdump.writer.refs.RefTable;
import com.zendeno.core.memory.NativeMemory;
import com.zendeno.core.heap.util.LazyValue;
import com.zendeno.core.heap.util.ObjectSizes;
import com.zendeno.core.offheap.LongArray;
import com.zendeno.core.offheap.IntNativeArray;
import com.zendeno.core.array.memory.IntResultArray;
import com.zendeno.core.heap2.AnnotatedReference;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.ClassStats;
import com.zendeno.core.heap2.HeapObjectRef;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.HeapGroup;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.heap2.ReferenceStrength;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.util.Closer;
import com.zendeno.core.util.DataInputReader;
import com.zendeno.core.util.DataOutputWriter;
import com.zendeno.core.util.fileio.FileUtils;
import com.zendeno.core.util.store.PagedCollection;
import com.zendeno.core.util.store.PagedSet;
import com.zendeno.core.util.intset.SampleStats;
import com.zendeno.core.util.config.Settings;
import com.zendeno.core.util.store.VisitedSet;
import com.zendeno.core.util.filecollection.BlockStore;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public abstract class AbstractHeapAnalysis implements AnalysisHandler {
    /**
     * Block size of instances.dat, read from the instancePoolBlock setting; the default is
     * BlockStore's default block size.
     */
    private static final int INSTANCE_POOL_BLOCK = Settings.getInt("instancePoolBlock", BlockStore.defaultBlockSize);
    private static final boolean INSTANCE_POOL_DIRECT = Settings.getBoolean("instancePoolDirect", true);
    /**
     * Block size used both by sets.dat and by the temporary set store; the default is eight times
     * BlockStore's default block size.
     */
    private static final int SET_POOL_BLOCK = Settings.getInt("setPoolBlock", BlockStore.defaultBlockSize * 8);
    /**
     * Unit to which every shallow item size is aligned before it is stored in shallowSizes during
     * calculateReferences.
     */
    public static final int pointerSize = ObjectSizes.pointerSize(4);
    public static final boolean DEBUG_HEAP_DUMP = Settings.getBoolean("debugHeapDump", false);
    public static final int POINTER_ALIGNMENT = 4;
    /**
     * Sample size passed, together with instancesFile, to the SampleStats options that hold each
     * class's instance list.
     */
    private static final int BLOCK_SIZE = 512;

    private File dumpFile;
    protected final long startOffset;
    protected long endOffset;
    protected final BaseConnection heapDumpSource;
    protected AbstractBuffer heapReader;
    /**
     * Counts items per type in the first scan, then hands out consecutive item indexes through
     * nextOffset and owns the RecordFile that holds each index. Its count is the heap item count
     * used to size most other indexes.
     */
    private final TypeCounter heapItemStore = new TypeCounter();
    /**
     * Maps a dump object address to its item index and answers -1 for unknown addresses. After
     * loading it is closed and set to null unless keepsAddressIndex returns true.
     */
    protected AddressMap addressIndex;
    /**
     * Holds the items whose pointer count equals markedValue when separateMarked is on;
     * registerEntry keeps them out of the main set.
     */
    private DataPool markedSet;
    protected GcRootsFile gcRootsFile;
    protected IdMapFile mapIndex;
    protected BackRefIndex referenceStore;
    private ChronoAnalyzer chronoAnalyzer;
    private InspectionDispatcher groupAnalyzer;
    protected HeapWalker heapWalker;
    private CollectionTypes collectionTypes;
    /**
     * Position in this list is the set index that requests use. Index 0 is the full heap set and
     * is the only one persisted in main.dat; temporary sets are appended by createDataSet.
     */
    private List<DataPool> dataSets = new ArrayList<>();
    protected ClassRecord rootClassDesc;
    /**
     * Lazy lookup caches built from classDumpMap on first use, by item index and by class id.
     */
    private transient Int2ObjectOpenHashMap<ClassDump> instanceByIdCache;
    private transient Long2ObjectOpenHashMap<ClassDump> instanceByAddressCache;
    private ReferenceCollector referenceCollector;
    /**
     * Tells which data set the counts in the ClassRecord field tables describe; getClassesResult
     * recomputes them when a request names another set.
     */
    protected int statisticsSetIndex = 0;
    private ReadContext readContext;
    protected boolean storedFlag = false;
    protected boolean loadedFlag = false;
    protected boolean primitiveData = true;
    protected boolean referencesEnabled = true;
    protected boolean includeSoft = true;
    protected boolean includeWeakRefs = false;
    protected boolean includePhantom = false;
    protected boolean includeFinalizer = false;
    protected boolean retainedSizesEnabled = true;
    private final boolean ignoreDuplicates;
    protected boolean separateMarked = false;
    private AnalysisOptions analysisOptions;
    // handle -> address and address -> handle, handles are assigned from 1 on
    private Int2LongOpenHashMap idMap = new Int2LongOpenHashMap();
    /**
     * A value of 0 means the address has no handle, because fastutil maps return 0 for missing
     * keys; for this reason handles start at 1, so 0 stays free.
     */
    private Long2IntOpenHashMap reverseIdMap = new Long2IntOpenHashMap();
    private int nextHandleId = 1;
    protected int markedValue = 0;
    private int analysisFlags;
    /**
     * Class record to its ClassDump, whose ids registerEntry has converted to item indexes.
     */
    private Map<ClassRecord, ClassDump> classDumpMap = new HashMap<>();
    protected Map<HeapItemType, ClassRecord> classDescByType;
    /**
     * Volatile because the background task assigns it, while request threads read it.
     */
    private volatile DominatorFile dominatorTree;
    /**
     * Aligned shallow size per item index, fed to DominatorTreeBuilder. It is null when retained
     * sizes are off or when allocation failed, and it is closed as soon as the builder has been
     * created.
     */
    private LongArray shallowSizes;
    /**
     * Set index recorded by prepareRequest for instance and selection set requests;
     * postProcessResult filters that set.
     */
    private int pendingSetIndex;
    /**
     * Decodes one item at the current heapReader position on behalf of readItem.
     */
    private ObjectDispatcher heapDumpState;
    private File analysisDir;
    /**
     * When true, dispose deletes the whole analysis directory; storeAnalysis clears it so the
     * directory survives.
     */
    private boolean usingTempDir = false;
    private BlockStore instancesFile;
    /**
     * Backs temporary sets and is deleted on close. remapReferences and createTempSetStore replace
     * it with a fresh file.
     */
    private BlockStore tempSetStore;
    private BlockStore setsFile;
    private SampleStats.StatsOptions instanceCache;
    /**
     * Non-null only when prepareAnalysisDir found a valid stored analysis; in that case the task
     * reads main.dat instead of scanning the dump.
     */
    private File existingAnalysisDir;
    /**
     * AnalysisDirectory info kept when a stored analysis could not be reused; it is returned in
     * the HEAP_DUMP reply.
     */
    private AnalysisError analysisInfo;
    /**
     * Directory to which an older analysis was renamed by deleteExistingAnalysis, or null.
     */
    private File analysisBackupDir;
    // referrer markers: referenced as gc root, as instance of a class, or both
    private static final int GC_ROOT_MARKER = -2;
    /**
     * Each marker is stored as a referrer in the back-reference store by markRootReferences; -4
     * carries both meanings, so isGcRootMarker and isClassMarker both accept it.
     */
    private static final int CLASS_MARKER = -3;
    private static final int GC_ROOT_CLASS_MARKER = -4;
    public static final int UNSET = -5;
    public static final int NO_ID = -1;
    public static final int GC_ROOT_REFERRER = -2;
    public static final Long NO_ID_LONG = -1L;
    public static final int MAX_INDEX = 2147483640;
    private int formatVersion;
    /**
     * Identifier width from setFormat; it is passed to the heap reader and to the file-backed
     * address map.
     */
    private int idSize;
    private IntResultArray retainedSizes;
    /**
     * Created only by setFormat for formats without stable class ids. getIdentityId then numbers
     * classes from 1, and main.dat stores each class's number.
     */
    private Int2ObjectMap<ClassRecord> idToDesc;
    private Map<ClassRecord, Integer> descToId;
    private int nextIdentityId = 1;
    /**
     * Background task whose stages callers await through waitForStage; dispose and storeAnalysis
     * wait for STORING.
     */
    private StatefulTask dumpCalculator;
    protected final RecordingWriter cacheContext;
    protected boolean failedFlag;
    private boolean hasDuplicateFieldNames;
    protected StorageState storageState = StorageState.NONE;
    /**
     * Persisted in main.dat with the same reader/writer arguments on both sides, so writeMainState
     * and readMainState must change together.
     */
    protected final VersionedInt dataItemCache = new VersionedInt();
    private StringValueReader stringDataProvider = new StringValueReader();
    /**
     * Makes writeMainState run only once, even when the task, storeAnalysis and async stores all
     * call it.
     */
    private AtomicBoolean storeStarted = new AtomicBoolean();
    private File storedAnalysisFile;
    /**
     * Single thread, so async store jobs run one after another and never write main.dat at the
     * same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Future<?> pendingStoreFuture;
    /**
     * Identity set guarded by its own lock; releaseResources closes every entry still registered
     * through closeLater.
     */
    private final Set<AutoCloseable> openCloseables = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Closer<AutoCloseable> closeSlot = new Closer<>();
    /**
     * Resolves a class id through the subclass's class descriptor map.
     */
    protected final ClassLookup classLookup = id -> (ClassRecord) getClassDescs().get(id);

    /**
     * Subclass reads the dump; returning false makes loadHeapDump stop before any reference
     * indexing.
     */
    protected abstract boolean doLoad() throws IOException;

    /**
     * Subclass walks the dump in the given mode and calls the visitor for items, addresses and GC
     * roots; the object visitor, when not null, receives each item's reference slots.
     */
    public abstract void visit(VisitMode mode, HeapVisitor visitor, ObjectVisitor referenceVisitor) throws IOException;

    /**
     * Subclass restores a data set stored under this id; used for StoredDataSetRequest.
     */
    protected abstract DataPool loadDataSet(long id) throws IOException;

    /**
     * Only stores its arguments; nothing is read until initialize runs.
     */
    protected AbstractHeapAnalysis(File dumpFile, long startOffset, long endOffset, BaseConnection heapDumpSource, ReadContext readContext, int analysisFlags, ObjectDispatcher heapDumpState, boolean ignoreDuplicates, RecordingWriter cacheContext) {
        this.dumpFile = dumpFile;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.heapDumpSource = heapDumpSource;
        this.readContext = readContext;
        this.analysisFlags = analysisFlags;
        this.heapDumpState = heapDumpState;
        this.ignoreDuplicates = ignoreDuplicates;
        this.cacheContext = cacheContext;
    }

    /**
     * The temp set store and heap walker come first, because both the load path and readMainState
     * use them. prepareAnalysisDir decides whether to compute or reuse before resolveDumpFile
     * receives that decision.
     */
    protected void initialize(AnalysisOptions analysisOptions, File analysisFile, boolean storeAnalysis) throws IOException {
        createTempSetStore();
        heapWalker = new HeapWalker(this);

        if (analysisOptions == null) {
            analysisOptions = new AnalysisOptions();
        }

        this.analysisOptions = analysisOptions;

        boolean needsCalculation = prepareAnalysisDir(analysisOptions, analysisFile, storeAnalysis);
        dumpFile = resolveDumpFile(dumpFile, needsCalculation);

        // Computing path: after a successful load the task either moves to STORING and writes
        // main.dat, or finishes without storing when no analysis file was asked for. Reuse path:
        // only readMainState runs.
        dumpCalculator = new StatefulTask(this, ignoreDuplicates, () -> {
            if (needsCalculation) {
                if (loadHeapDump()) {
                    if (analysisFile != null && storeAnalysis) {
                        dumpCalculator.setStage(StatefulTask.TaskStage.STORING);
                        writeMainState();
                    } else {
                        dumpCalculator.finish();
                    }
                }
            } else {
                readMainState();
            }
            return null;
        });

        // Runs the task on a thread named dump_calculator. A failure after the BLOCKING stage has
        // no waiting caller, so it is reported to the connection with the stage label; BLOCKING
        // failures are left for initialize to rethrow.
        Thread thread = new Thread(() -> {
            dumpCalculator.run();

            Throwable error = dumpCalculator.getError();
            if (error != null) {
                StatefulTask.TaskStage stage = dumpCalculator.getFailedStage();

                if (stage != StatefulTask.TaskStage.BLOCKING) {
                    heapDumpSource.reportError(error, stage.getLabel());
                }
            }
        }, "dump_calculator");

        thread.start();

        try {
            // Returns once BLOCKING is reached; later stages such as the dominator tree and
            // storing keep running in the background.
            dumpCalculator.awaitStage(StatefulTask.TaskStage.BLOCKING);

            Throwable error = dumpCalculator.getError();
            if (error != null && dumpCalculator.getFailedStage() == StatefulTask.TaskStage.BLOCKING) {
                throw error;
            }
        } catch (Throwable error) {
            // Any failure, including one from waiting, marks the analysis failed and cleans up
            // before rethrowing. CancelException goes out unchanged, and other checked exceptions
            // besides IOException are wrapped in RuntimeException.
            failedFlag = true;
            cleanUpAfterFailure(existingAnalysisDir);
            if (error instanceof CancelException) {
                throw (CancelException) error;
            }
            switch (error) {
                case RuntimeException e -> throw e;
                case Error e -> throw e;
                case IOException e -> throw e;
                default -> throw new RuntimeException(error);
            }
        }
    }

    // returns true if the analysis has to be calculated from the heap dump
    private boolean prepareAnalysisDir(AnalysisOptions analysisOptions, File analysisFile, boolean storeAnalysis) throws IOException {
        // Directory name is the analysis file path plus ".analysis", or the file name alone under
        // the external.analysis.dir system property; for example, /data/app.hprof maps to
        // /data/app.hprof.analysis.
        if (analysisFile != null) {
            String externalDir = System.getProperty("external.analysis.dir");
            if (externalDir != null) {
                analysisDir = new File(externalDir + File.separator + analysisFile.getName() + ".analysis");
            } else {
                analysisDir = new File(analysisFile.getAbsolutePath() + ".analysis");
            }

            AnalysisDirectory analysisDirectory = new AnalysisDirectory(cacheContext, analysisOptions, () -> new AnalysisDirectory.DumpInfo(dumpFile, startOffset, getEndOffset()));

            // A valid directory is reused as is. Otherwise, when storing, any old directory is
            // deleted or renamed to a backup, and a temp directory is used if that fails or the
            // directory is not writable.
            if (analysisDirectory.isValid(analysisDir)) {
                existingAnalysisDir = analysisDir;
            } else {
                analysisInfo = analysisDirectory.getInfo();
                if (storeAnalysis) {
                    if (analysisDir.isDirectory() && !deleteExistingAnalysis(analysisDir)) {
                        createTempAnalysisDir();
                    }

                    analysisDir.mkdirs();
                    if (!analysisDir.isDirectory() || !Files.isWritable(analysisDir.toPath())) {
                        createTempAnalysisDir();
                    }
                } else {
                    createTempAnalysisDir();
                }
            }
        } else {
            createTempAnalysisDir();
        }

        // Tells the connection which stored analysis is reused; null when the analysis is
        // computed.
        heapDumpSource.setExistingAnalysisDir(existingAnalysisDir);

        // True means the dump must be scanned, because no valid stored analysis was found.
        return existingAnalysisDir == null;
    }

    private void createTempAnalysisDir() throws IOException {
        // The temp file only reserves a unique name; the directory is that name plus ".dir".
        // usingTempDir makes dispose delete it afterwards.
        File tempFile = File.createTempFile("jpa", ".analysis", AgentEnvironment.getTempDir());
        tempFile.deleteOnExit();
        this.analysisDir = new File(tempFile.getAbsolutePath() + ".dir");
        this.analysisDir.mkdirs();
        this.usingTempDir = true;
    }

    private void createTempSetStore() throws IOException {
        // Temporary sets live in a fresh file under the agent temp dir that is removed when the
        // store closes.
        tempSetStore = BlockStore.create(File.createTempFile("jset", ".dat", AgentEnvironment.getTempDir()), SET_POOL_BLOCK, false).setDeleteOnClose(true);
    }

    protected long getEndOffset() {
        return endOffset;
    }

    /**
     * Hook for subclasses to swap the dump file; it receives whether the dump will actually be
     * scanned.
     */
    protected File resolveDumpFile(File dumpFile, boolean needsCalculation) throws IOException {
        return dumpFile;
    }

    /**
     * Null strength and any strength not listed are never excluded. With the field defaults, soft
     * references are kept and weak, phantom and finalizer references are excluded.
     */
    public boolean isExcluded(ReferenceStrength strength) {
        if (strength != null) {
            switch (strength) {
                case SOFT:
                    return !includeSoft;
                case WEAK:
                    return !includeWeakRefs;
                case PHANTOM:
                    return !includePhantom;
                case FINALIZER:
                    return !includeFinalizer;
                default:
                    break;
            }
        }
        return false;
    }

    public ClassRecord getRootClassDesc() {
        return rootClassDesc;
    }

    public BaseConnection getDumpSource() {
        return heapDumpSource;
    }

    /**
     * The reply to the heap dump command once this analysis has opened the dump.
     */
    public ResultResponse toResponse() {
        return new ResultResponse(false);
    }

    public ClassRecord getClassDescFor(HeapItemType type) {
        return classDescByType.get(type);
    }

    /**
     * When no stored analysis was reused, everything is disposed and the directory deleted.
     * Otherwise the stored files are kept and only open resources are closed. Each step has its
     * own try so one failure does not skip the next.
     */
    private void cleanUpAfterFailure(File existingDir) {
        if (existingDir == null) {
            try {
                dispose();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                FileUtils.deleteDirectory(analysisDir, false);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            try {
                heapItemStore.close();
                releaseResources();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears usingTempDir so dispose keeps the files; writeMainState returns at once if the task
     * already stored them.
     */
    public void storeAnalysis() throws IOException {
        waitForStage(StatefulTask.TaskStage.STORING);
        usingTempDir = false;

        writeMainState();
    }

    public void storeAnalysisAsync(File file, boolean store) throws IOException {
        // Nothing happens when the target has the same canonical path as the last stored file. An
        // earlier async store is awaited first, and this call gives up if it did not finish within
        // five minutes.
        if (storedAnalysisFile == null || !storedAnalysisFile.getCanonicalFile().equals(file.getCanonicalFile())) {
            if (awaitPendingStore()) {
                return;
            }
            // A store request clears the target's .analysis directory and queues a job; a
            // non-store request removes any analysis stored for the file.
            if (store) {
                File targetDir = new File(file.getAbsolutePath() + ".analysis");
                boolean canStore = true;
                if (targetDir.exists()) {
                    canStore = deleteExistingAnalysis(targetDir);
                }

                if (canStore) {
                    // Recorded before the job runs, so a repeated call for the same file is
                    // ignored while the copy is still pending.
                    storedAnalysisFile = file;
                    // The job waits until the task reaches STORING, writes main.dat into the
                    // working directory, then copies the whole directory to the target; IO errors
                    // are only printed.
                    pendingStoreFuture = executor.submit(() -> {
                        waitForStage(StatefulTask.TaskStage.STORING);
                        try {
                            writeMainState();
                            copyAnalysisTo(targetDir);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
                }
            } else {
                AnalysisFiles.cleanAnalysis(file);
            }
        }
    }

    /**
     * Lets queued store jobs finish, waiting up to five minutes.
     */
    private void shutdownExecutor() {
        executor.shutdown();
        try {
            executor.awaitTermination(5L, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // returns true if a previous store did not finish in time
    private boolean awaitPendingStore() {
        // Local copy of the field, so the same future is both tested and awaited.
        Future pendingStoreFuture = this.pendingStoreFuture;
        if (pendingStoreFuture != null) {
            try {
                // Execution and interrupt failures are printed and count as finished; only a
                // timeout reports the store as still pending.
                pendingStoreFuture.get(5L, TimeUnit.MINUTES);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies only when the working directory exists and the target could be created or already
     * exists; a failed copy deletes the partial target and rethrows.
     */
    private void copyAnalysisTo(File targetDir) throws IOException {
        if (analysisDir.isDirectory() && (targetDir.mkdir() || targetDir.isDirectory())) {
            try {
                FileUtils.copyDirectory(analysisDir, targetDir);
            } catch (IOException e) {
                FileUtils.deleteDirectory(targetDir, false);
                throw e;
            }
        }
    }

    public File getBackupDir() {
        return analysisBackupDir;
    }

    /**
     * The snapshot file the analysis was last stored with, or null.
     */
    public File getOutputFile() {
        return storedAnalysisFile;
    }

    private boolean deleteExistingAnalysis(File targetDir) {
        // A plain file is deleted. A directory holding check.dat is deleted outright; any other
        // directory is renamed to the next backup directory, and false is returned if that rename
        // fails.
        if (targetDir.isFile()) {
            return targetDir.delete();
        }
        if (targetDir.isDirectory()) {
            if (new File(targetDir, "check.dat").isFile()) {
                return FileUtils.deleteDirectory(targetDir, false);
            }
            analysisBackupDir = AnalysisBackup.nextBackupDir(targetDir);
            if (!targetDir.renameTo(analysisBackupDir)) {
                analysisBackupDir = null;
                return false;
            }
            return true;
        }
        // targetDir may not exist
        return true;
    }

    /**
     * Hook that runs after back references are flushed and before the dominator tree is built.
     */
    protected void afterLoad() throws IOException {
    }

    /**
     * Main computing path. It opens the dump reader, prepares class sizes and the block stores,
     * lets the subclass read the dump, then indexes references, root markers and, when enabled,
     * dominators. It returns false only when doLoad does.
     */
    protected final boolean loadHeapDump() throws IOException {
        heapReader = AbstractBuffer.open(dumpFile, startOffset, endOffset, isLittleEndian(), this);

        // Class sizes must be known for the format version before any item is decoded.
        Iterator iterator = getClassDescs().values().iterator();
        while (iterator.hasNext()) {
            ((ClassRecord) iterator.next()).computeSizes(getFormatVersion());
        }

        instancesFile = BlockStore.create(new File(analysisDir, "instances.dat"), INSTANCE_POOL_BLOCK, INSTANCE_POOL_DIRECT);
        setsFile = BlockStore.create(new File(analysisDir, "sets.dat"), SET_POOL_BLOCK, false);
        instanceCache = new SampleStats.StatsOptions(BLOCK_SIZE, instancesFile);

        // finish runs in finally, so the GC root file is completed even when doLoad fails or
        // returns false.
        gcRootsFile = GcRootsFile.create(getReadContext(), new File(analysisDir, "gc.dat"));
        try {
            if (!doLoad()) {
                return false;
            }
        } finally {
            gcRootsFile.finish();
        }

        // The in-memory address index is either reopened as a file in the analysis directory or
        // dropped; once dropped, getIndexForAddress returns -1.
        if (keepsAddressIndex()) {
            addressIndex = addressIndex.reopen(analysisDir);
        } else {
            addressIndex.close();
            addressIndex = null;
        }

        // Skipped for a dump without items. Partial dumps first drop items that are unreachable
        // under the excluded reference kinds; full dumps only flush the stores. Root markers are
        // added to the back references before they are flushed.
        if (heapItemStore.getCount() > 0) {
            beforeReferenceIndex();
            if (isPartialDump()) {
                remapReferences();
            } else {
                flushStores();
            }

            markRootReferences();
            referenceStore.flush();

            afterLoad();

            if (isRetainedCalculation()) {
                // The builder takes shallowSizes in its constructor, and the array is released
                // before the tree is computed; the finally releases it on paths where that did not
                // happen. Index errors are printed and cancellation is swallowed, so dominatorTree
                // stays unset while loading still returns true.
                try (DominatorTreeBuilder dominatorBuilder = new DominatorTreeBuilder(this, shallowSizes)) {
                    if (shallowSizes != null) {
                        shallowSizes.close();
                        shallowSizes = null;
                    }
                    dominatorTree = dominatorBuilder.computeDominators(dumpCalculator);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (CancelException ignored) {
                } finally {
                    if (shallowSizes != null) {
                        shallowSizes.close();
                        shallowSizes = null;
                    }
                }
            }
        }

        return true;
    }

    protected void beforeReferenceIndex() throws IOException {
    }

    /**
     * Rejects -1 (no id) and the markers -2 to -4; for example, -3 gives false and 7 gives true,
     * and -5 also gives true.
     */
    public static boolean isItemIndex(int value) {
        return value > -1 || value < -4;
    }

    /**
     * True for the plain GC root marker -2 and for the combined marker -4.
     */
    public static boolean isGcRootMarker(int value) {
        return value == -2 || value == -4;
    }

    /**
     * True for the class marker -3 and for the combined marker -4.
     */
    public static boolean isClassMarker(int value) {
        return value == -3 || value == -4;
    }

    /**
     * Adds pseudo referrers so that incoming-reference queries can show GC roots and
     * class-to-instance links. The class ids are the item indexes of class dumps whose class has a
     * non-empty instance list.
     */
    private void markRootReferences() throws IOException {
        IntOpenHashSet classIds = new IntOpenHashSet();
        for (Map.Entry<ClassRecord, ClassDump> entry : getClassDumpMap().entrySet()) {
            if (entry.getKey().getCollectionInfo() != null && !entry.getKey().getCollectionInfo().isEmpty()) {
                classIds.add((int) entry.getValue().getId());
            }
        }

        // Each root object is marked once even when several roots point at it. A root that is also
        // such a class gets the combined marker and leaves the class set, so it is not marked
        // twice.
        try (VisitedSet visited = new VisitedSet(gcRootsFile.getCount())) {
            gcRootsFile.forEach(root -> {
                int id = (int) root.getObjectId();
                if (visited.add(id)) {
                    if (classIds.remove(id)) {
                        referenceStore.addRef(GC_ROOT_CLASS_MARKER, id, false);
                    } else {
                        referenceStore.addRef(GC_ROOT_MARKER, id, false);
                    }
                }
            });
        }

        // Classes that are not GC roots get only the class marker.
        IntIterator remaining = classIds.intIterator();
        while (remaining.hasNext()) {
            int nextInt = remaining.nextInt();
            referenceStore.addRef(CLASS_MARKER, nextInt, false);
        }
    }

    public void setRetainedSizes(IntResultArray retainedSizes) {
        this.retainedSizes = retainedSizes;
    }

    /**
     * For partial dumps, calculateReferences built set 0 in the temp store. Here
     * removeUnreferenced writes a replacement set into sets.dat and records the removed indexes,
     * then the old temp store is closed and recreated before the back references for those indexes
     * are purged.
     */
    protected void remapReferences() throws IOException {
        resetStatistics(0);

        IntOpenHashSet remapping = new IntOpenHashSet(getHeapItemCount());
        dataSets.set(0, heapWalker.removeUnreferenced(remapping, setsFile));

        try {
            tempSetStore.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        createTempSetStore();

        flushStores();

        referenceStore.purge(remapping);
    }

    private void flushStores() throws IOException {
        instancesFile.finish();
        setsFile.finish();
    }

    /**
     * Denominator for the scan progress in scanHeapDump.
     */
    public long getDumpLength() {
        return endOffset - startOffset;
    }

    public boolean isReferencesEnabled() {
        return referencesEnabled;
    }

    /**
     * With the field defaults, weak, phantom and finalizer references are excluded, so any dump
     * with references enabled counts as partial unless options or main.dat change those flags.
     */
    public boolean isPartialDump() {
        return referencesEnabled && (forcesPartialSets() || !includeSoft || !includeWeakRefs || !includePhantom || !includeFinalizer);
    }

    /**
     * The system property zendeno.skipRetained turns retained sizes off even when the options
     * enable them.
     */
    protected boolean isRetainedCalculation() {
        return referencesEnabled && retainedSizesEnabled && !Boolean.getBoolean("zendeno.skipRetained");
    }

    /**
     * Reads main.dat in exactly the order writeMainState writes it. setFormat runs first so that
     * idToDesc exists before the class loop; heapWalker must already exist for
     * initClassDescsByType.
     */
    protected void readMainState() throws IOException {
        try (AnalysisDataInput input = new AnalysisDataInput(new BufferedReadStream(new FileInputStream(new File(analysisDir, "main.dat"))))) {
            int version = input.readInt();
            setFormat(version, input.readInt());
            input.setVersion(version);
            heapItemStore.read(input);
            storedFlag = input.readBoolean();
            loadedFlag = input.readBoolean();
            primitiveData = input.readBoolean();
            referencesEnabled = input.readBoolean();
            includeSoft = input.readBoolean();
            includeWeakRefs = input.readBoolean();
            includePhantom = input.readBoolean();
            includeFinalizer = input.readBoolean();
            retainedSizesEnabled = input.readBoolean();
            separateMarked = input.readBoolean();
            markedValue = input.readInt();
            analysisFlags = input.readInt();
            // Holds -1 or 0 as written by writeMainState. -1 makes the next classes request
            // recompute statistics for whichever set it names.
            statisticsSetIndex = input.readInt();
            hasDuplicateFieldNames = input.readBoolean();
            storageState = StorageState.fromValue(input.readInt());
            dataItemCache.read(new DataInputReader(input, 8), 69);
            readExtra(input);

            // Class sizes are recomputed here because they are not part of main.dat.
            heapDumpSource.getClassRegistry().getClassesById().values().forEach(desc -> desc.computeSizes(getFormatVersion()));

            setsFile = BlockStore.open(new File(analysisDir, "sets.dat"));
            instancesFile = BlockStore.open(new File(analysisDir, "instances.dat"));
            instanceCache = new SampleStats.StatsOptions(BLOCK_SIZE, instancesFile);

            initClassDescsByType();

            int gcRootCount = input.readInt();
            gcRootsFile = GcRootsFile.open(readContext, new File(analysisDir, "gc.dat"), gcRootCount);

            // The marked set is read before initializeHelpers, so that it is not replaced by an
            // empty one there.
            markedSet = DataPool.read(input, this, setsFile);
            dataSets.add(DataPool.read(input, this, setsFile));

            initializeHelpers();

            int classDescCount = input.readInt();
            ClassRegistry classRegistry = heapDumpSource.getClassRegistry();
            // Stored class ids are mapped back to addresses. For a class unknown to the registry,
            // its stats list is skipped so the stream stays aligned. The extra id is present only
            // when setFormat created idToDesc, which matches the writer's descToId check.
            for (int i = 0; i < classDescCount; i++) {
                ClassRecord classDesc = classRegistry.getClassDesc(getAddressForId(input.readLong()));
                if (classDesc == null) {
                    ClassRecord.skipList((DataInput) input);
                } else {
                    classDesc.readStats((DataInput) input, instanceCache);
                }

                if (idToDesc != null) {
                    int id = input.readInt();
                    if (id != 0) {
                        idToDesc.put(id, classDesc);
                        descToId.put(classDesc, id);
                    }
                }
            }

            // Rebuilds both handle maps from the stored handle/address pairs.
            int handleCount = input.readInt();
            idMap.ensureCapacity(handleCount);
            reverseIdMap.ensureCapacity(handleCount);
            for (int i = 0; i < handleCount; i++) {
                int handle = input.readInt();
                long address = input.readVarLong();
                idMap.put(handle, address);
                reverseIdMap.put(address, handle);
            }

            // Restores class dumps; checkClassItem may set rootClassDesc from them.
            int dumpCount = input.readInt();
            for (int i = 0; i < dumpCount; i++) {
                ClassRecord classDesc = classRegistry.getClassDesc(getAddressForId(input.readLong()));
                ClassDump classDump = new ClassDump(getClassLookup(), this, new DataInputReader(input, 8));
                classDumpMap.put(classDesc, classDump);
                checkClassItem(classDump);
            }
        }

        checkCancelled();
        // Records start with a true flag and end with false: class number, instance count, shallow
        // size, as written by writeInitialStatistics.
        try (DataInputStream stream = new DataInputStream(new BufferedReadStream(new FileInputStream(new File(analysisDir, "initial.dat"))))) {
            while (stream.readBoolean()) {
                int id = stream.readInt();
                long count = stream.readLong();
                long size = stream.readLong();
                ClassRecord classDesc = getClassRecordById(id);
                if (classDesc != null) {
                    classDesc.getFieldTable().setInstanceCount(count);
                    classDesc.getFieldTable().setShallowSize(size);
                }
            }
        }

        checkCancelled();
        // Optional side files are loaded only if they exist, with a cancel check between them.
        if (new File(analysisDir, "dominator.dat").isFile()) {
            dominatorTree = new DominatorFile(this);
        }

        checkCancelled();
        File addressFile = new File(analysisDir, "address.dat");
        if (addressFile.isFile()) {
            addressIndex = AddressMap.createFileBacked(idSize, getMemoryRegion(), addressFile, false);
        }

        checkCancelled();
        File retainedFile = new File(analysisDir, "retained.dat");
        if (retainedFile.isFile()) {
            retainedSizes = DominatorTreeBuilder.newNodeArray(getHeapItemCount());
            retainedSizes.load(retainedFile);
        }

        checkCancelled();
        // The reader is opened only now, so setFormat could not pass sizes to it earlier; they are
        // set here explicitly.
        heapReader = AbstractBuffer.open(dumpFile, startOffset, endOffset, isLittleEndian(), this);
        heapReader.setSizes(formatVersion, idSize);

        stringDataProvider.init(this);
    }

    protected void readExtra(AnalysisDataInput input) throws IOException {
    }

    /**
     * Hook that selects the address map generation for the in-memory and file-backed maps.
     */
    protected AddressMap.Generation getMemoryRegion() {
        return AddressMap.Generation.DEFAULT;
    }

    @Override
    public int getIdSize() {
        return idSize;
    }

    protected void writeExtra(AnalysisDataOutput output) throws IOException {
    }

    // runs only once, later calls return immediately
    public final void writeMainState() throws IOException {
        // storeStarted stays true afterwards, including after a cancellation, so the state is
        // never written twice.
        if (!storeStarted.compareAndSet(false, true)) {
            return;
        }

        dumpCalculator.setProgress(ProgressState.STORING_ANALYSIS, -1);
        AnalysisDataOutput output = new AnalysisDataOutput(new BufferedFileStream(new FileOutputStream(new File(analysisDir, "main.dat"))));
        try {
            output.setVersion(formatVersion);
            output.writeInt(formatVersion);
            output.writeInt(idSize);
            heapItemStore.write(output);
            output.writeBoolean(storedFlag);
            output.writeBoolean(loadedFlag);
            output.writeBoolean(primitiveData);
            output.writeBoolean(referencesEnabled);
            output.writeBoolean(includeSoft);
            output.writeBoolean(includeWeakRefs);
            output.writeBoolean(includePhantom);
            output.writeBoolean(includeFinalizer);
            output.writeBoolean(retainedSizesEnabled);
            output.writeBoolean(separateMarked);
            output.writeInt(markedValue);
            output.writeInt(analysisFlags);
            // Only whether statistics belong to set 0 survives: any other set is stored as -1.
            output.writeInt(statisticsSetIndex > 0 ? -1 : 0);
            output.writeBoolean(hasDuplicateFieldNames);
            output.writeInt(storageState.getValue());
            dataItemCache.write(new DataOutputWriter(output, 8), 69);
            writeExtra(output);

            checkCancelled();

            // The GC root count is needed to reopen gc.dat.
            output.writeInt(gcRootsFile.getCount());

            // Only the marked set and the full set are persisted; other data sets are not written.
            markedSet.writeFields((DataOutput) output);

            checkCancelled();

            dataSets.getFirst().writeFields((DataOutput) output);

            checkCancelled();

            // Class ids are written unmapped through readContext; readMainState maps them back
            // with getAddressForId.
            ClassRecord[] classDescs = heapDumpSource.getClassRegistry().getClassDescs();
            output.writeInt(classDescs.length);
            for (ClassRecord classDesc : classDescs) {
                output.writeLong(readContext.unmap(classDesc.getClassId()));
                classDesc.writeStats((DataOutput) output);
                if (descToId != null) {
                    Integer id = descToId.get(classDesc);
                    output.writeInt(id == null ? 0 : id.intValue());
                }
            }

            checkCancelled();

            // Handles are written with var-length addresses.
            output.writeInt(idMap.size());
            Iterator iterator = idMap.int2LongEntrySet().fastIterator();
            while (iterator.hasNext()) {
                Int2LongMap.Entry entry = (Int2LongMap.Entry) iterator.next();
                output.writeInt(entry.getIntKey());
                output.writeVarLong(entry.getLongValue());
            }

            checkCancelled();

            output.writeInt(classDumpMap.size());
            for (Map.Entry<ClassRecord, ClassDump> entry : classDumpMap.entrySet()) {
                output.writeLong(readContext.unmap(entry.getKey().getClassId()));
                entry.getValue().write(this, new DataOutputWriter(output, 8));
            }

            // main.dat is closed before the side files; clearing output keeps the cancel handler
            // from closing it again.
            output.close();
            output = null;

            checkCancelled();

            // Side files follow: back references, dominator offsets, retained sizes, item records,
            // and finally the directory descriptor, whose options are rebuilt from the flags
            // actually used.
            referenceStore.save();

            checkCancelled();

            DominatorFile dominatorFile = dominatorTree;
            if (dominatorFile != null) {
                dominatorFile.saveOffsets();
            }

            checkCancelled();

            if (retainedSizes != null) {
                retainedSizes.save(new File(analysisDir, "retained.dat"));
            }

            checkCancelled();

            heapItemStore.save(analysisDir);

            AnalysisOptions options = new AnalysisOptions().setReferences(referencesEnabled).setSoft(includeSoft).setWeak(includeWeakRefs).setPhantom(includePhantom).setFinalizer(includeFinalizer).setRetainedSizes(retainedSizesEnabled);
            new AnalysisDirectory(cacheContext, options, createDumpInfoSupplier()).write(analysisDir);

            checkCancelled();
        } catch (CancelException cancelException) {
            // On cancel the open stream is closed and the exception passes on; files already
            // written stay on disk.
            if (output != null) {
                output.close();
            }
            throw cancelException;
        }
    }

    /**
     * Describes the dump file and byte range for the directory descriptor; subclasses can change
     * the file through getInfoDumpFile.
     */
    protected LazyValue<AnalysisDirectory.DumpDescriptor> createDumpInfoSupplier() {
        return () -> new AnalysisDirectory.DumpInfo(getInfoDumpFile(), startOffset, getEndOffset());
    }

    protected File getInfoDumpFile() {
        return dumpFile;
    }

    /**
     * Waits for the STORING stage so that the background task is past loading, lets async stores
     * finish, and closes everything; temp directories are deleted. Subclasses must call this.
     */
    @Override
    @OverridingMethodsMustInvokeSuper
    public void dispose() throws IOException {
        waitForStage(StatefulTask.TaskStage.STORING);
        shutdownExecutor();
        heapItemStore.close();
        releaseResources();

        if (usingTempDir) {
            FileUtils.deleteDirectory(analysisDir, true);
        }
    }

    /**
     * Each index is closed only if it exists, and class records are reset. BlockStore close errors
     * are printed one by one so the rest still close. Registered closeables are closed last, under
     * their lock.
     */
    public void releaseResources() {
        if (addressIndex != null) {
            addressIndex.close();
        }

        if (mapIndex != null) {
            mapIndex.close();
        }

        if (referenceStore != null) {
            referenceStore.close();
        }

        DominatorFile dominatorFile = dominatorTree;
        if (dominatorFile != null) {
            dominatorFile.closeFiles();
        }

        if (retainedSizes != null) {
            retainedSizes.close();
        }

        Iterator iterator = getClassDescs().values().iterator();
        while (iterator.hasNext()) {
            ((ClassRecord) iterator.next()).reset();
        }

        if (instancesFile != null) {
            try {
                instancesFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (tempSetStore != null) {
            try {
                tempSetStore.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (setsFile != null) {
            try {
                setsFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        closeHeapReader();

        synchronized (openCloseables) {
            for (AutoCloseable openCloseable : openCloseables) {
                try {
                    openCloseable.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void closeHeapReader() {
        if (heapReader != null) {
            heapReader.close();
        }
    }

    /**
     * Builtin descriptors come from heapWalker; rootClassDesc is taken from that map only when
     * indexBuiltins returns true.
     */
    protected void initClassDescsByType() {
        Map<HeapItemType, ClassRecord> classDescs = new HashMap<>();
        if (heapWalker.indexBuiltins(classDescs)) {
            rootClassDesc = classDescs.get(HeapItemType.CLASS);
        }

        classDescByType = classDescs;
    }

    public Map<ClassRecord, ClassDump> getClassDumpMap() {
        return classDumpMap;
    }

    public DataPool getMarkedSet() {
        return markedSet;
    }

    public int getItemIndex(Long address) throws IOException {
        // A null address maps to -1 just like an unknown one.
        if (address == null) {
            return -1;
        }
        return getIndexForAddress(address.longValue());
    }

    public int getIndexForAddress(long address) throws IOException {
        // Returns -1 once the address index has been dropped and no address.dat was loaded.
        if (addressIndex == null) {
            return -1;
        }
        return addressIndex.get(address);
    }

    public RecordingWriter getCacheContext() {
        return cacheContext;
    }

    public int getMapSize() {
        return mapIndex.getSize();
    }

    public int getHeapItemCount() {
        return heapItemStore.getCount();
    }

    public DominatorFile getDominatorTree() {
        return dominatorTree;
    }

    public boolean isSeparateMarked() {
        return separateMarked;
    }

    protected void addGcRoot(HeapItemRef root) throws IOException {
        gcRootsFile.add(root);
    }

    public int getAnalysisFlags() {
        return analysisFlags;
    }

    public boolean hasRetainedSizes() {
        return retainedSizes != null;
    }

    /**
     * Two passes over the dump. TYPE_ONLY only counts items per type, for progress 0 to 50. After
     * prepareReferencePass sizes the address index, TYPE_AND_ID gives each item its index, for
     * progress 50 to 100. For example, position 300 of a 600-byte dump shows 25 in the first pass
     * and 75 in the second.
     */
    protected void scanHeapDump() throws IOException {
        applyOptions();

        long length = getDumpLength();
        visit(VisitMode.TYPE_ONLY, new HeapVisitor() {
            @Override
            public void visitItem(HeapItem item) throws IOException {
                updateProgress(ProgressState.SCANNING_HEAP_DUMP, heapReader.getPosition() * 50L / length);
                heapItemStore.increment(item);
            }

            @Override
            public void visitAddress(long address) throws IOException {
            }

            @Override
            public void visitGcRoot(HeapItemRef root) {
                updateProgress(ProgressState.SCANNING_HEAP_DUMP, heapReader.getPosition() * 50L / length);
            }
        }, null);

        prepareReferencePass();

        visit(VisitMode.TYPE_AND_ID, new HeapVisitor() {
            @Override
            public void visitItem(HeapItem item) throws IOException {
                updateProgress(ProgressState.SCANNING_HEAP_DUMP, 50L + heapReader.getPosition() * 50L / length);
                // The item's index comes from nextOffset in visiting order and is stored under its
                // dump address.
                addressIndex.put(item.getId(), heapItemStore.nextOffset(item));
                checkClassItem(item);
            }

            @Override
            public void visitAddress(long address) throws IOException {
            }

            @Override
            public void visitGcRoot(HeapItemRef root) {
                updateProgress(ProgressState.SCANNING_HEAP_DUMP, 50L + heapReader.getPosition() * 50L / length);
            }
        }, null);

        heapItemStore.computeOffsets();
    }

    /**
     * The first CLASS item whose descriptor is java.lang.Class becomes the root class descriptor;
     * later ones are ignored.
     */
    protected void checkClassItem(HeapItem item) {
        if (rootClassDesc == null && item.getType() == HeapItemType.CLASS) {
            ClassRecord classDesc = item.getClassDesc();
            if (classDesc != null && "java.lang.Class".equals(classDesc.getClassName())) {
                rootClassDesc = classDesc;
                classDescByType.put(HeapItemType.CLASS, classDesc);
            }
        }
    }

    /**
     * Only options that are set override the field defaults; unset options keep the current flags.
     */
    private void applyOptions() {
        if (analysisOptions.getReferences() != null) {
            referencesEnabled = analysisOptions.getReferences().isEnabled();
        }

        if (analysisOptions.getSoft() != null) {
            includeSoft = analysisOptions.getSoft().isEnabled();
        }

        if (analysisOptions.getWeak() != null) {
            includeWeakRefs = analysisOptions.getWeak().isEnabled();
        }

        if (analysisOptions.getPhantom() != null) {
            includePhantom = analysisOptions.getPhantom().isEnabled();
        }

        if (analysisOptions.getFinalizer() != null) {
            includeFinalizer = analysisOptions.getFinalizer().isEnabled();
        }

        if (analysisOptions.getRetainedSizes() != null) {
            retainedSizesEnabled = analysisOptions.getRetainedSizes().isEnabled();
        }
    }

    /**
     * Its negation is passed to addToClassStatistics as skipIfPartial.
     */
    protected boolean isCapped() {
        return false;
    }

    protected void calculateReferences(boolean checkMarked, boolean filterUnregistered) throws IOException {
        // Set 0 goes to the temp store for partial dumps, because remapReferences later replaces
        // it with a set in sets.dat.
        DataPool dataSet = createDataSet(false, isPartialDump() ? tempSetStore : setsFile);

        // For each item the collector's writeCount and writeValue run before visitItem, which
        // finalizes the record. visitAddress supplies the address that writeCount records.
        visit(VisitMode.FULL, new HeapVisitor() {
            long count = 0L;
            int total = heapItemStore.getCount();

            @Override
            public void visitItem(HeapItem item) throws IOException {
                // Consistency check: visitItem must see the same item the collector just wrote.
                if (referenceCollector.currentItem != item) {
                    throw new RuntimeException("reference count not set for " + item + ", " + referenceCollector.address);
                }

                count += 1L;
                updateProgress(ProgressState.INITIALIZING_HEAP_DUMP, count * 100L / total);

                // -1 here means writeCount was never called for this item.
                int index = referenceCollector.finishItem();
                if (index == -1) {
                    throw new RuntimeException("spv was not called for " + item.getClassDesc() + ", " + item.getType());
                }

                if (shallowSizes != null) {
                    shallowSizes.setLong((long) index, ObjectSizes.align(item.getSize(), AbstractHeapAnalysis.pointerSize));
                }

                // Marked and unregistered items stay out of the set only when filterUnregistered
                // is true.
                if (registerEntry(item, index, checkMarked) || !filterUnregistered) {
                    dataSet.addInfo(item, index);
                }

                addToClassStatistics(item, index, !isCapped());
            }

            @Override
            public void visitAddress(long address) throws IOException {
                referenceCollector.address = address;
            }

            // A root is kept only if its object has an index. The object id is replaced by that
            // index, which markRootReferences later reads.
            @Override
            public void visitGcRoot(HeapItemRef root) throws IOException {
                int index = addressIndex.get(root.getObjectId());
                if (index != -1) {
                    root.setIndex(index);
                    root.setObjectId(index);
                    gcRootsFile.add(root);
                }
            }
        }, referenceCollector);

        // The collector is dropped once the pass ends; duplicate field names are then detected and
        // the item store finished.
        referenceCollector = null;

        hasDuplicateFieldNames = findDuplicateFieldNames();
        heapItemStore.finish();
        stringDataProvider.init(this);
    }

    /**
     * Returns true as soon as one class repeats a name among its instance fields, or among its
     * static fields. The two lists are checked separately, so one name used once in each does not
     * count. Errors are printed and give false.
     */
    private boolean findDuplicateFieldNames() {
        try {
            Set<String> names = new HashSet<>();
            for (ClassRecord classDesc : classDumpMap.keySet()) {
                names.clear();

                if (classDesc.getInstanceFields() != null) {
                    for (FieldInfo field : classDesc.getInstanceFields()) {
                        if (!names.add(field.getName())) {
                            return true;
                        }
                    }
                }

                names.clear();

                if (classDesc.getStaticFields() != null) {
                    for (FieldInfo field : classDesc.getStaticFields()) {
                        if (!names.add(field.getName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean hasDuplicateFields() {
        return hasDuplicateFieldNames;
    }

    public void scanRecord(int index, RecordVisitor visitor) throws IOException {
        // Indexes without a record file are ignored.
        RecordFile file = heapItemStore.writerFor(index);
        if (file != null) {
            file.visit(index, visitor);
        }
    }

    public HeapRecord getRecord(int index) throws IOException {
        RecordFile file = heapItemStore.writerFor(index);
        if (file != null) {
            return file.getRecord(index, true);
        }
        return null;
    }

    public CollectionTypes getCollectionTypes() {
        return collectionTypes;
    }

    /**
     * Prefix size of the item's record, or 0 when the index has no record file.
     */
    public int getRecordSize(int index) {
        RecordFile file = heapItemStore.writerFor(index);
        if (file != null) {
            return file.prefixSize(index);
        }
        return 0;
    }

    public int getHandle(long address) {
        return lookupHandle(address, true);
    }

    /**
     * Address 0 maps to handle 0. An unknown address gets the next handle when create is true, or
     * -1 otherwise; for example, the first two new addresses get handles 1 and 2, stored in both
     * maps.
     */
    private int lookupHandle(long address, boolean create) {
        if (address == 0L) {
            return 0;
        }

        int handle = reverseIdMap.get(address);
        if (handle == 0) {
            if (create) {
                handle = nextHandleId++;
                reverseIdMap.put(address, handle);
                idMap.put(handle, address);
            } else {
                handle = -1;
            }
        }

        return handle;
    }

    public boolean isCompactSets() {
        return false;
    }

    public boolean isIgnoreDuplicates() {
        return ignoreDuplicates;
    }

    private void addOpenCloseable(AutoCloseable closeable) {
        synchronized (openCloseables) {
            openCloseables.add(closeable);
        }
    }

    private void removeOpenCloseable(AutoCloseable closeable) {
        synchronized (openCloseables) {
            openCloseables.remove(closeable);
        }
    }

    // the previous closeable of the slot is closed and replaced
    public void closeLater(Closer<AutoCloseable> slot, AutoCloseable closeable) {
        // The replace callback closes and unregisters the previous closeable, then registers the
        // new one so that releaseResources can close it.
        slot.replace(closeable, previous -> {
            if (previous != null) {
                try {
                    previous.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                removeOpenCloseable(previous);
            }
            addOpenCloseable(closeable);
        });
    }

    public void addCloseable(AutoCloseable closeable) {
        // Uses one shared slot, so each call closes the closeable from the previous call.
        closeLater(closeSlot, closeable);
    }

    public RefTable createSetFactory() {
        return new RefTable(isCompactSets());
    }

    public boolean isTempStore() {
        return false;
    }

    /**
     * Carries per-item state across the visitor callbacks: writeCount starts a record, writeValue
     * adds its slots, and finishItem flushes it and returns its index.
     */
    protected class ReferenceCollector extends ObjectVisitor {
        private int currentIndex = -1;
        public long address;
        public HeapItem currentItem;
        private RecordWriter referenceWriter;

        /**
         * Every slot is written to the record, even unresolved ones as -1, so slot positions stay
         * intact. Only resolved targets become back references with the current item as referrer.
         */
        @Override
        public void writeValue(HeapItem source, long targetAddress, boolean flag, int slot) throws IOException {
            int target = addressIndex.get(targetAddress);
            referenceWriter.writeReference(target, slot, flag);
            if (target != -1) {
                referenceStore.addRef(currentIndex, target, flag);
            }
        }

        @Override
        public boolean accepts(HeapItemType type) {
            return true;
        }

        /**
         * Takes the item's index from nextOffset and writes the record header with the item's
         * address, which visitAddress set just before.
         */
        @Override
        public void writeCount(HeapItem item, int slotCount) throws IOException {
            currentItem = item;
            currentIndex = heapItemStore.nextOffset(item);
            referenceWriter = heapItemStore.writerFor(currentIndex).getWriter();
            referenceWriter.writeRecord(currentIndex, item, slotCount, getItemAddress(item, address));
        }

        /**
         * Resets the index to -1, so a missing writeCount for the next item shows up in visitItem.
         */
        public int finishItem() throws IOException {
            referenceWriter.flush();
            int index = currentIndex;
            currentIndex = -1;
            return index;
        }
    }

    /**
     * Hook for subclasses to change the address stored in an item's record.
     */
    protected long getItemAddress(HeapItem item, long address) {
        return address;
    }

    public boolean isStored() {
        return storedFlag;
    }

    public boolean isLoaded() {
        return loadedFlag;
    }

    @Override
    public VersionedInt getDataItemCache() {
        return dataItemCache;
    }

    public boolean isLittleEndian() {
        return heapDumpSource.getEndianness() == BaseConnection.Endianness.LITTLE;
    }

    /**
     * Object arrays are read with the given visitor; every other type is read without one.
     */
    public HeapItem readHeapItem(HeapEntry entry, ObjectVisitor visitor) throws IOException {
        int id = (int) entry.getId();
        if (entry.getType() == HeapItemType.OBJECT_ARRAY) {
            return readHeapItemAt(id, visitor);
        }
        return readHeapItemByEntry(entry);
    }

    public HeapItem readHeapItemByType(HeapItemType type, int id) throws IOException {
        if (type == HeapItemType.OBJECT_ARRAY) {
            return readHeapItemAt(id, (ObjectVisitor) null);
        }
        return getHeapItem(id);
    }

    public HeapItem getHeapItem(int id) throws IOException {
        return readHeapItemAt(id, (ObjectVisitor) null);
    }

    public HeapItem readHeapItemByEntry(HeapEntry entry) throws IOException {
        return readHeapItemAt((int) entry.getId(), (ObjectVisitor) null);
    }

    /**
     * Moves the shared heapReader to the item's stored offset and decodes it in FULL mode with the
     * record's flag. Returns null for negative or unknown indexes.
     */
    protected HeapItem readHeapItemAt(int id, ObjectVisitor visitor) throws IOException {
        RecordFile file = getRecordFile(id);
        if (file == null) {
            return null;
        }
        RecordFile.RefRange position = file.refRange(id);
        heapReader.setPosition(position.getOffset());

        return readItem(VisitMode.FULL, position.isFlag(), visitor, false);
    }

    protected final RecordFile getRecordFile(int index) {
        if (index < 0) {
            return null;
        }
        return heapItemStore.writerFor(index);
    }

    protected final HeapItem readHeapItemCached(VisitMode mode, boolean flag, ObjectVisitor visitor) throws IOException {
        return readItem(mode, flag, visitor, true);
    }

    /**
     * On a decode failure the reader position is printed, then the error is rethrown.
     */
    private HeapItem readItem(VisitMode mode, boolean flag, ObjectVisitor visitor, boolean cache) throws IOException {
        long position = heapReader.getPosition();
        try {
            return heapDumpState.writeObject(this, classLookup, mode, flag, visitor, cache);
        } catch (RuntimeException | IOException e) {
            System.err.println(e + " at " + position);
            throw e;
        }
    }

    /**
     * Counts the entry in its class's field table and returns that class. CLASS items are counted
     * under the root class descriptor. Plain instances whose class is java.lang.Class, and entries
     * without any class, are not counted and give null.
     */
    public ClassRecord getCountedClassDesc(HeapEntry entry) throws IOException {
        ClassRecord classDesc = entry.getClassDesc();
        if (classDesc == null) {
            classDesc = classDescByType.get(entry.getType());
        }

        if (entry.getType() == HeapItemType.CLASS) {
            classDesc = classDescByType.get(HeapItemType.CLASS);
        }

        if (classDesc != null && (entry.getType() != HeapItemType.INSTANCE || !classDesc.isJavaLangClass())) {
            classDesc.getFieldTable().addInstance(entry.getSize());
            return classDesc;
        }
        return null;
    }

    /**
     * Class dumps are cloned, bound to this lookup, converted to item indexes, stored, and then
     * counted as java.lang.Class. Marked entries go to markedSet and instances without a class, or
     * of java.lang.Class, are refused; both return false. All other entries add their size and
     * return true.
     */
    public final boolean registerEntry(HeapEntry entry, int index, boolean checkMarked) throws IOException {
        ClassRecord classDesc = entry.getClassDesc();
        if (classDesc == null) {
            classDesc = classDescByType.get(entry.getType());
        }

        if (entry instanceof ClassDump) {
            ClassDump classDump = (ClassDump) ((ClassDump) entry).clone();
            classDump.setSnapshot(getClassLookup());
            classDump.updateToIndex(this);
            classDumpMap.put(classDesc, classDump);

            classDesc = classDescByType.get(HeapItemType.CLASS);
        } else if (entry.getType() == HeapItemType.CLASS) {
            classDesc = classDescByType.get(HeapItemType.CLASS);
        }

        if (checkMarked && separateMarked && entry.getPointerCount() == markedValue) {
            markedSet.addInfo(entry, index);
            return false;
        }

        if (entry.getType() == HeapItemType.INSTANCE && (classDesc == null || classDesc.isJavaLangClass())) {
            return false;
        }

        if (classDesc != null) {
            classDesc.getFieldTable().addInstance(entry.getSize());
        }
        return true;
    }

    public boolean hasPrimitiveData() {
        return primitiveData;
    }

    /**
     * readContext.mapId turns a stored id into an address; writeMainState uses unmap for the
     * reverse.
     */
    public long getAddressForId(long id) {
        return readContext.mapId(id);
    }

    public long getHandleValue(int handle) {
        // Handle 0 gives address 0; an unknown handle also gives 0, the fastutil default.
        if (handle == 0) {
            return 0L;
        }
        return idMap.get(handle);
    }

    public ReadContext getReadContext() {
        return readContext;
    }

    protected Collection<? extends ClassDump> getClassDumps() {
        return classDumpMap.values();
    }

    public File getAnalysisDir() {
        return analysisDir;
    }

    /**
     * Fewer than two items is treated as corrupt data. The address index is sized to the item
     * count. shallowSizes has mapSize + 1 slots, and an OutOfMemoryError leaves it null so the
     * dominator builder runs without it.
     */
    private void prepareReferencePass() throws IOException {
        heapItemStore.computeOffsets();
        if (heapItemStore.getCount() < 2) {
            throw new IOException("Could not read heap dump. It seems that the data is corrupted.");
        }

        addressIndex = AddressMap.create(idSize, getMemoryRegion(), heapItemStore.getCount());
        initializeHelpers();
        referenceCollector = new ReferenceCollector();

        if (isRetainedCalculation()) {
            try {
                shallowSizes = new LongArray(getMapSize() + 1);
            } catch (OutOfMemoryError ignored) {
            }
        }
    }

    /**
     * mapIndex is sized from the item count, so the item store must be open first. markedSet is
     * created only when readMainState has not restored it.
     */
    private void initializeHelpers() throws IOException {
        referenceStore = new BackRefIndex(this);
        chronoAnalyzer = new ChronoAnalyzer(this);
        groupAnalyzer = createGroupAnalyzer();
        collectionTypes = new CollectionTypes(this);
        heapItemStore.open(analysisDir, this);
        mapIndex = new IdMapFile(heapItemStore.getCount(), new File(analysisDir, "map.dat"));

        if (markedSet == null) {
            markedSet = DataPool.create(-1, false, this, setsFile);
        }
    }

    protected InspectionDispatcher createGroupAnalyzer() {
        return new InspectionDispatcher(this);
    }

    /**
     * The reader gets the sizes only if it is already open. Formats without stable class ids get
     * the identity maps used by getIdentityId.
     */
    protected final void setFormat(int formatVersion, int idSize) {
        this.formatVersion = formatVersion;
        this.idSize = idSize;

        if (heapReader != null) {
            heapReader.setSizes(formatVersion, idSize);
        }

        if (!hasStableClassIds(formatVersion)) {
            idToDesc = new Int2ObjectOpenHashMap<>();
            descToId = new HashMap<>();
        }
    }

    /**
     * By default only format version 4 keeps class ids stable.
     */
    protected boolean hasStableClassIds(int formatVersion) {
        return formatVersion == 4;
    }

    /**
     * Null gives 0. Stable formats use the class id cast to int. Otherwise numbers start at 1 in
     * order of first request; for example, the first three classes asked for get 1, 2 and 3.
     */
    public int getIdentityId(ClassRecord classDesc) {
        if (classDesc == null) {
            return 0;
        }

        if (descToId == null) {
            return (int) classDesc.getClassId();
        }

        Integer id = descToId.get(classDesc);
        if (id == null) {
            id = nextIdentityId++;

            descToId.put(classDesc, id);
            idToDesc.put(id.intValue(), classDesc);
        }
        return id;
    }

    /**
     * Inverse of getIdentityId: without identity maps the id is looked up as a class id.
     */
    public ClassRecord getClassRecordById(int id) {
        if (idToDesc == null) {
            return (ClassRecord) getClassDescs().get(id);
        }
        return idToDesc.get(id);
    }

    @Override
    public int getFormatVersion() {
        return formatVersion;
    }

    public AbstractBuffer getHeapReader() {
        return heapReader;
    }

    /**
     * Returns the same reader object as getHeapReader.
     */
    public AbstractBuffer getHeapReaderAlias() {
        return heapReader;
    }

    /**
     * Built on first call and keyed by the class dump's item index; dumps with id -1 are skipped.
     */
    public Int2ObjectMap<ClassDump> getInstanceById() {
        if (instanceByIdCache == null) {
            instanceByIdCache = new Int2ObjectOpenHashMap<>();
            for (ClassDump classDump : getClassDumps()) {
                if (classDump != null && classDump.getId() != -1L) {
                    instanceByIdCache.put((int) classDump.getId(), classDump);
                }
            }
        }

        return instanceByIdCache;
    }

    /**
     * Built on first call and keyed by class id; dumps without a class descriptor are skipped.
     */
    public Long2ObjectMap<ClassDump> getInstanceByAddress() {
        if (instanceByAddressCache == null) {
            instanceByAddressCache = new Long2ObjectOpenHashMap<>();
            for (ClassDump classDump : getClassDumps()) {
                if (classDump != null && classDump.getClassDesc() != null) {
                    instanceByAddressCache.put(classDump.getClassDesc().getClassId(), classDump);
                }
            }
        }

        return instanceByAddressCache;
    }

    public IdMapFile getAddressMap() {
        return mapIndex;
    }

    public DataPool getDataSetAtIndex(int index) {
        return dataSets.get(index);
    }

    public DataPool createTempDataSet(boolean flag) {
        return createDataSet(flag, tempSetStore);
    }

    public SampleStats newSetHelper(int size) {
        return new SampleStats(new SampleStats.StatsOptions(size, tempSetStore));
    }

    /**
     * A set's index is its position in the list. Creating the first set resets class statistics to
     * set 0, so counts gathered during calculation belong to the full set.
     */
    public DataPool createDataSet(boolean flag, BlockStore store) {
        if (dataSets.isEmpty()) {
            resetStatistics(0);
        }

        DataPool dataSet = DataPool.create(dataSets.size(), flag, this, store);
        dataSets.add(dataSet);
        return dataSet;
    }

    private HeapItemResult getSingleItemData(int index) throws IOException {
        HeapItem item = getFullItem(index, true);
        return new HeapItemResult(item.getValues(heapReader));
    }

    public void prefetch(List<HeapItem> items) {
    }

    protected void onItemLoaded(HeapItem item) {
    }

    /**
     * Light item built from the stored record alone; the dump is not read.
     */
    public HeapItem readItemByIndex(int index, boolean withRetained) throws IOException {
        RecordFile file = heapItemStore.writerFor(index);
        if (file != null) {
            return createItem(file.getRecord(index, true), withRetained);
        }
        return null;
    }

    /**
     * Class records map to their stored ClassDump, instances to EagerObjectArray, and other types
     * to LazyObjectArray with primitiveData. The retained size is filled in only when asked for.
     */
    public HeapItem createItem(HeapRecord record, boolean withRetained) throws IOException {
        HeapItem item;
        if (record.getType() == HeapItemType.CLASS) {
            item = (HeapItem) getClassDumpMap().get(record.getClassDesc());
        } else if (record.getType() == HeapItemType.INSTANCE) {
            item = new EagerObjectArray(classLookup, record);
        } else {
            item = new LazyObjectArray(classLookup, record, primitiveData);
        }

        if (withRetained) {
            item.setRetainedSize(getRetainedSize((int) record.getIndex()));
        }

        return item;
    }

    public final long getRetainedSize(int index) throws IOException {
        // Gives 0 for negative indexes and when no retained sizes exist.
        if (index >= 0 && retainedSizes != null) {
            return retainedSizes.getLong(index);
        }
        return 0L;
    }

    public HeapItem getFullItem(int index, boolean notify) throws IOException {
        HeapRecord record = getRecord(index);
        if (record == null) {
            return null;
        }
        return createFullItem(record, notify);
    }

    /**
     * Full item whose contents are read from the dump where allowed. Instances take the decoded
     * item only if primitiveData is set. Other non-array types are cloned from the decoded item
     * with the record's index as id, and fall back to a lazy item when none is read.
     */
    public HeapItem createFullItem(HeapRecord record, boolean notify) throws IOException {
        HeapItem item;
        if (record.getType() == HeapItemType.CLASS) {
            item = createItem(record, false);
        } else if (record.getType() == HeapItemType.OBJECT_ARRAY) {
            item = new LazyObjectArray(classLookup, record, this);
        } else if (record.getType() == HeapItemType.INSTANCE) {
            HeapItem fullItem = null;
            if (primitiveData) {
                fullItem = readHeapItemByEntry(record);
            }
            item = new EagerObjectArray(classLookup, record, this, fullItem);
        } else if (primitiveData) {
            HeapItem fullItem = readHeapItemByEntry(record);
            if (fullItem != null) {
                HeapItem copy = (HeapItem) fullItem.clone();
                copy.setId(record.getIndex());
                item = copy;
            } else {
                item = new LazyObjectArray(classLookup, record, false);
            }
        } else {
            item = new LazyObjectArray(classLookup, record, false);
        }

        item.setRetainedSize(getRetainedSize((int) record.getIndex()));
        // onItemLoaded runs only when contents were not read (no primitive data) and notify is
        // true.
        if (!primitiveData && notify) {
            onItemLoaded(item);
        }

        return item;
    }

    /**
     * Returns one page of the item's outgoing references. The filter ids become an int set. A
     * class record yields its static references and stops the scan. Any other record yields one
     * reference per slot whose target is not -1 and passes the filter. PagedCollection throws
     * LimitReached when the page is full, and the result is then flagged as having more.
     */
    private ReferencesResult getOutgoingReferences(ReferencesRequest request) throws IOException {
        PagedCollection references = new PagedCollection<>(request.getLimit(), request.getOffset());
        try {
            IntSet filter;
            if (request.getFilterIds() == null) {
                filter = null;
            } else {
                filter = new IntOpenHashSet(request.getFilterIds().size());
                for (Long id : request.getFilterIds()) {
                    filter.add(id.intValue());
                }
            }
            scanRecord((int) request.getId(), new RecordVisitor() {
                private HeapItem item;

                @Override
                public boolean acceptRecord(HeapRecord record) throws IOException {
                    if (record.getType() == HeapItemType.CLASS) {
                        addStaticReferences((Collection) references, (ClassDump) getClassDumpMap().get(record.getClassDesc()), filter);
                        return false;
                    }
                    item = createItem(record, false);
                    return true;
                }

                @Override
                public boolean visitReference(int target, int slot, boolean flag) throws IOException {
                    if (isIncluded(target, filter)) {
                        AnnotatedReference reference = new AnnotatedReference(item, item.getFieldKind(), slot);
                        reference.setSource(readItemByIndex(target, false));
                        ((Collection) references).add(reference);
                    }
                    return true;
                }
            });
        } catch (PagedCollection.LimitReached e) {
            return new ReferencesResult(references, true, true);
        }
        return new ReferencesResult(references, true, false);
    }

    private ReferencesResult getIncomingReferences(ReferencesRequest request) throws IOException {
        // When offset plus limit reaches the referrer count, the set is unlimited. For example,
        // offset 0 and limit 50 with 30 referrers means no limit.
        int referrerCount = getReferrerCount((int) request.getId());
        int limit;
        if (request.getOffset() + request.getLimit() >= referrerCount) {
            limit = Integer.MAX_VALUE;
        } else {
            limit = request.getLimit();
        }
        PagedSet references = new PagedSet<>(limit, request.getOffset());
        try {
            try {
                IntIterator referrers = getReferrers((int) request.getId(), true);
                while (referrers.hasNext()) {
                    int referrer = referrers.nextInt();
                    boolean handled = false;
                    // Markers expand rather than pointing at an item: a GC root marker adds the
                    // root entries, a class marker adds one entry per instance, and -4 adds both.
                    if (isGcRootMarker(referrer)) {
                        addGcRootReferences((int) request.getId(), references);
                        handled = true;
                    }
                    if (isClassMarker(referrer)) {
                        addClassInstanceReferences(request, references);
                        handled = true;
                    }
                    if (!handled) {
                        collectReferencesTo(references, referrer, (int) request.getId(), false);
                    }
                }
            } finally {
                // Container references are added in the finally, so they appear even when the page
                // limit was hit.
                if (request.isIncludeContainers()) {
                    collectionTypes.addContainerReferences(references);
                }
            }
        } catch (PagedSet.LimitReached e) {
            return new ReferencesResult(references, false, true);
        }
        references.finish();
        return new ReferencesResult(references, false, false);
    }

    /**
     * Adds one INSTANCE_OF_CLASS reference for each listed instance of the class whose item index
     * was requested.
     */
    private void addClassInstanceReferences(ReferencesRequest request, Set<AnnotatedReference> references) throws IOException {
        ClassDump classDump = (ClassDump) getInstanceById().get((int) request.getId());
        if (classDump != null && classDump.getClassDesc() != null && classDump.getClassDesc().getCollectionInfo() != null) {
            IntIterator instanceIds = classDump.getClassDesc().getCollectionInfo().intIterator();
            while (instanceIds.hasNext()) {
                HeapItem item = readItemByIndex(instanceIds.nextInt(), false);
                if (item != null) {
                    references.add(new AnnotatedReference(ReferenceType.INSTANCE_OF_CLASS, classDump.getClassDesc().getClassId(), 0L, 0, item));
                }
            }
        }
    }

    /**
     * Scans the source record for links to target. A class source contributes its static
     * references. It also contributes an instance-of link when target is the java.lang.Class
     * class, if includeClass resolved it. Other sources contribute an instance-of link when their
     * class is the target class, and one reference per matching slot.
     */
    public void collectReferencesTo(Collection<AnnotatedReference> references, int source, int target, boolean includeClass) throws IOException {
        ClassDump targetDump = includeClass ? (ClassDump) getInstanceById().get(target) : null;
        ClassRecord targetDesc = targetDump != null ? targetDump.getClassDesc() : null;
        scanRecord(source, new RecordVisitor() {
            private HeapItem item;

            @Override
            public boolean acceptRecord(HeapRecord record) throws IOException {
                if (record.getType() == HeapItemType.CLASS) {
                    ClassDump sourceDump = (ClassDump) getClassDumpMap().get(record.getClassDesc());
                    if (sourceDump != null) {
                        if (targetDesc != null && targetDesc.isJavaLangClass()) {
                            references.add(new AnnotatedReference(ReferenceType.INSTANCE_OF_CLASS, targetDesc.getClassId(), 0L, 0, sourceDump));
                        }
                        sourceDump.addReferencesTo(heapReader, target, (Collection) references);
                    }
                    return false;
                }
                item = createItem(record, false);
                if (targetDesc != null && targetDesc.getClassId() == item.getClassId()) {
                    references.add(new AnnotatedReference(ReferenceType.INSTANCE_OF_CLASS, targetDesc.getClassId(), 0L, 0, item));
                }
                return true;
            }

            @Override
            public boolean visitReference(int referenced, int slot, boolean flag) throws IOException {
                if (referenced == target) {
                    AnnotatedReference reference = new AnnotatedReference(item.getFieldKind(), item.getClassId(), 0L, slot, item);
                    references.add(reference);
                }
                return true;
            }
        });
    }

    /**
     * Without field metadata every static value is taken as an item index. With metadata, only
     * object-typed fields count, followed by constant refs, method refs, the class loader and the
     * superclass's class dump; each is checked against the filter.
     */
    private void addStaticReferences(Collection<AnnotatedReference> references, ClassDump classDump, IntSet filter) throws IOException {
        List fields = classDump.getClassDesc().getStaticFields();
        if (fields == null) {
            for (int i = 0; i < classDump.getValues(heapReader).size(); i++) {
                int value = ((Long) classDump.getValues(heapReader).get(i)).intValue();
                if (isIncluded(value, filter)) {
                    AnnotatedReference reference = new AnnotatedReference(classDump, ReferenceType.STATIC_FIELD, i);
                    reference.setSource(readItemByIndex(value, false));
                    references.add(reference);
                }
            }
        } else {
            for (int i = 0; i < classDump.getValues(heapReader).size(); i++) {
                if (((FieldInfo) fields.get(i)).isObjectType()) {
                    int value = ((Long) classDump.getValues(heapReader).get(i)).intValue();
                    if (isIncluded(value, filter)) {
                        AnnotatedReference reference = new AnnotatedReference(classDump, ReferenceType.STATIC_FIELD, i);
                        reference.setSource(readItemByIndex(value, false));
                        references.add(reference);
                    }
                }
            }
            for (int i = 0; i < classDump.getFieldRefs().size(); i++) {
                int value = (int) ((HeapObjectRef) classDump.getFieldRefs().get(i)).getObjectId();
                if (isIncluded(value, filter)) {
                    AnnotatedReference reference = new AnnotatedReference(classDump, ReferenceType.CONSTANT, i);
                    reference.setSource(readItemByIndex(value, false));
                    references.add(reference);
                }
            }
            for (int i = 0; i < classDump.getMethodRefs().size(); i++) {
                int value = (int) ((HeapObjectRef) classDump.getMethodRefs().get(i)).getObjectId();
                if (isIncluded(value, filter)) {
                    AnnotatedReference reference = new AnnotatedReference(classDump, ReferenceType.INTERFACES, i);
                    reference.setSource(readItemByIndex(value, false));
                    references.add(reference);
                }
            }
            int classLoader = (int) classDump.getClassLoaderRef().getObjectId();
            if (isIncluded(classLoader, filter)) {
                AnnotatedReference reference = new AnnotatedReference(classDump, ReferenceType.CLASS_LOADER, 0);
                reference.setSource(readItemByIndex(classLoader, false));
                references.add(reference);
            }
            ClassRecord superclass = classDump.getClassDesc().getSuperClass();
            if (superclass != null) {
                ClassDump superDump = classDumpMap.get(superclass);
                if (superDump != null && isIncluded((int) superDump.getId(), filter)) {
                    AnnotatedReference reference = new AnnotatedReference(classDump, ReferenceType.SUPERCLASS, 0);
                    reference.setSource(readItemByIndex((int) superDump.getId(), false));
                    references.add(reference);
                }
            }
        }
    }

    /**
     * -1 is never included; a null filter includes everything else.
     */
    private boolean isIncluded(int index, IntSet filter) {
        return index != -1 && (filter == null || filter.contains(index));
    }

    /**
     * Scans every stored root; the target item is read once, on the first matching root.
     */
    public void addGcRootReferences(int index, Collection<AnnotatedReference> references) throws IOException {
        gcRootsFile.forEach(new GcRootsFile.Consumer() {
            HeapItem item = null;

            @Override
            public void consume(HeapItemRef root) throws IOException {
                if (root.getObjectId() == index) {
                    if (item == null) {
                        item = readItemByIndex(index, false);
                    }
                    references.add(new AnnotatedReference(root.getReferenceKind(), root.getSourceId(), getRootDetail(root), getRootDepth(root), item));
                }
            }
        });
    }

    /**
     * Hooks through which subclasses supply root detail and depth for root references.
     */
    protected long getRootDetail(HeapItemRef root) {
        return root.getDetail();
    }

    protected int getRootDepth(HeapItemRef root) {
        return 0;
    }

    /**
     * withMarkers decides whether the marker referrers are returned too.
     */
    public IntIterator getReferrers(int index, boolean withMarkers) throws IOException {
        return referenceStore.refIterator(index, withMarkers);
    }

    public GcRootsFile getGcRootsFile() {
        return gcRootsFile;
    }

    /**
     * The class marker counts as one referrer but expands into one reference per instance; for
     * example, 3 referrers with the marker and 10 instances give 3 - 1 + 10 = 12.
     */
    public int getReferrerCount(int index) {
        int count = referenceStore.getRefCount(index);
        ClassDump classDump = (ClassDump) getInstanceById().get(index);
        if (classDump != null && classDump.getClassDesc() != null && classDump.getClassDesc().getCollectionInfo() != null) {
            return count - 1 + classDump.getClassDesc().getCollectionInfo().size();
        }
        return count;
    }

    /**
     * Cancellation passes through. Other failures are printed and turned into the typed error
     * result, tagged with the reused analysis directory. Afterwards each set's cached objects are
     * cleared and native allocations are printed to stderr.
     */
    @Override
    public final ProfilingData handleRequest(CommandType type, ProfileSerializable request) throws IOException {
        try {
            return processRequest(type, request);
        } catch (CancelException e) {
            throw e;
        } catch (Throwable e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            cause.printStackTrace();
            ProfilingData result = createErrorResult(type, cause);
            if (result != null) {
                result.setFile(existingAnalysisDir);
            }
            return result;
        } finally {
            for (DataPool dataSet : dataSets) {
                dataSet.clearObjects();
            }
            NativeMemory.dumpAllocations(System.err);
        }
    }

    /**
     * Maps each request type to its result class in error form; unknown types give null.
     */
    protected ProfilingData createErrorResult(CommandType type, Throwable error) {
        ProfilingData result;
        switch (type) {
            case HEAP_DUMP:
                result = applyFlags(new HeapDumpSetData(error));
                break;
            case HEAP_DUMP_CREATE_DATASET:
                result = new DataSetResult(error);
                break;
            case HEAP_DUMP_DATA_CLASSES:
                result = new ClassDescResult(error);
                break;
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
                result = new HeapItemResult(error);
                break;
            case HEAP_DUMP_DATA_STRING_DATA:
                result = new StringDataResult(error);
                break;
            case HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES:
                result = new ReferencesResult(error, false);
                break;
            case HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES:
                result = new ReferencesResult(error, true);
                break;
            case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
            case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
                result = new RecordListResult(error);
                break;
            case HEAP_DUMP_PATH_TO_ROOT:
                result = new ValueResult(error);
                break;
            case HEAP_DUMP_PATH_BETWEEN_OBJECTS:
                result = new ItemListResult(error);
                break;
            case HEAP_DUMP_DATA_DEEP_SIZE_SET:
                result = new DeepSizeResult(error);
                break;
            case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
                result = new ResultException(error);
                break;
            case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
                result = new TimedListResult(error);
                break;
            case HEAP_DUMP_DATA_CHRONO:
                result = new ChronoResult(error);
                break;
            case HEAP_DUMP_EXPAND_MERGED:
                result = new ReferenceList(error);
                break;
            case HEAP_DUMP_MERGED_INCOMING:
                result = new IncomingAggregate(error);
                break;
            case HEAP_DUMP_MERGED_OUTGOING:
                result = new OutgoingAggregate(error);
                break;
            case HEAP_DUMP_MERGED_INCOMING_DOMINATORS:
                result = new DominatorResult(error);
                break;
            case HEAP_DUMP_REVERSE_INCOMING_DOMINATORS:
                result = new DominatorFromRootResult(error);
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Dispatches each request type to the method or helper that computes it; unknown types give
     * null.
     */
    protected ProfilingData processRequest(CommandType type, ProfileSerializable request) throws IOException {
        switch (type) {
            case HEAP_DUMP:
                // Before any set exists, only the flags are reported.
                if (dataSets.isEmpty()) {
                    return applyFlags(new HeapDumpSetData());
                }
                return applyFlags(new HeapDumpSetData(dataSets.getFirst(), analysisInfo, analysisBackupDir, getDumpDescription()));
            case HEAP_DUMP_CREATE_DATASET:
                return createDataSetResult((DataSetRequest) request);
            case HEAP_DUMP_DATA_CLASSES:
                return getClassesResult((ClassesRequest) request);
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
                return getSingleItemData((int) ((SingleItemRequest) request).getId());
            case HEAP_DUMP_DATA_STRING_DATA:
                return new StringDataResult(stringDataProvider.readString((int) ((SingleItemRequest) request).getId()));
            case HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES:
                return getIncomingReferences((ReferencesRequest) request);
            case HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES:
                return getOutgoingReferences((ReferencesRequest) request);
            case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
                return getHeapItemData((HeapItemDataRequest) request, true);
            case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
                return getHeapItemData((HeapItemDataRequest) request, false);
            case HEAP_DUMP_PATH_TO_ROOT:
                return RootPathFinder.findRootPaths(this, (RootPathRequest) request);
            case HEAP_DUMP_PATH_BETWEEN_OBJECTS:
                return ShortestPathFinder.findPath(this, (PathRequest) request);
            case HEAP_DUMP_DATA_DEEP_SIZE_SET:
                return getDeepSize(((DataSetRequest) request).getSetIndex());
            case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
                return new BiggestObjects(this).getBiggestObjects((ObjectsRequest) request);
            case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
                return new BiggestObjects(this).getChildStats(readItemByIndex((int) ((DominatedSuccessorsRequest) request).getId(), true));
            case HEAP_DUMP_DATA_CHRONO:
                return chronoAnalyzer.getChronoData(((DataSetRequest) request).getSetIndex());
            case HEAP_DUMP_EXPAND_MERGED:
                return MergedReferenceBuilder.mergeFromNode(this, request);
            case HEAP_DUMP_MERGED_INCOMING:
                return MergedReferenceBuilder.mergeTransitiveIncoming(this, request);
            case HEAP_DUMP_MERGED_OUTGOING:
                return MergedReferenceBuilder.mergeTransitiveOutgoing(this, request);
            case HEAP_DUMP_MERGED_INCOMING_DOMINATORS:
                return MergedReferenceBuilder.mergeIncomingReferences(this, request);
            case HEAP_DUMP_REVERSE_INCOMING_DOMINATORS:
                return MergedReferenceBuilder.mergeOutgoingReferences(this, request);
            default:
                return null;
        }
    }

    /**
     * Copies the reference and retained-size flags used for this analysis into the reply.
     */
    private HeapDumpSetData applyFlags(HeapDumpSetData info) {
        return info.setRetainedSizes(retainedSizesEnabled).setReferences(referencesEnabled).setSeparateMarked(separateMarked).setSoft(includeSoft).setWeak(includeWeakRefs).setPhantom(includePhantom).setFinalizer(includeFinalizer);
    }

    /**
     * An OutOfMemoryError while computing the deep size gives a flagged result instead of an
     * error.
     */
    private DeepSizeResult getDeepSize(int setIndex) throws IOException {
        DataPool dataSet = getDataSetAtIndex(setIndex);
        try {
            return new DeepSizeResult(setIndex, dataSet.getDeepSize(), dataSet.getDeepSizeCount());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return new DeepSizeResult(setIndex, true);
        }
    }

    public HeapDumpSetData createHeapDumpInfo() {
        return applyFlags(new HeapDumpSetData(getDataSetAtIndex(0), analysisInfo, analysisBackupDir, getDumpDescription()));
    }

    protected String getDumpDescription() {
        return null;
    }

    private RecordListResult getHeapItemData(HeapItemDataRequest request, boolean first) throws IOException {
        return getDataSetAtIndex(request.getSetIndex()).fetchPage(first, request.getCount(), request.getSorting(), request.isAscending(), tempSetStore);
    }

    public ClassLookup getClassLookup() {
        return classLookup;
    }

    public abstract Long2ObjectMap<ClassRecord> getClassDescs();

    public NodeRegistry getNameRegistry() {
        return heapDumpSource;
    }

    /**
     * Builds a set according to the request subtype. Filter and inspection requests return their
     * own results. Subtypes not matched give a DataSetResult with a null set.
     */
    private ProfilingData createDataSetResult(DataSetRequest request) throws IOException {
        DataPool dataSet = null;
        if (request instanceof ClassFilterDataSetRequest classRequest) {
            // Class filter that reports progress over the full 0 to 100 range.
            dataSet = filterByClasses(createTempDataSet(false), classRequest.getClasses(), classRequest.getSetIndex(), classRequest.isIncludeMarked(), 0, 100);
        } else if (request instanceof IdsDataSetRequest) {
            dataSet = createSetFromIds((IdsDataSetRequest) request);
        } else if (request instanceof ItemsDataSetRequest) {
            dataSet = createSetFromItems((ItemsDataSetRequest) request);
        } else if (request instanceof ChronoDataSetRequest) {
            dataSet = chronoAnalyzer.createDataSet((ChronoDataSetRequest) request);
        } else if (request instanceof CollectionDataSetRequest) {
            dataSet = collectionTypes.createDataSet((CollectionDataSetRequest) request);
        } else if (request instanceof TreeRequest) {
            dataSet = new BiggestObjects(this).buildResult((TreeRequest) request);
        } else if (request instanceof FilteredDataSetRequest) {
            dataSet = getFilteredSet((FilteredDataSetRequest) request);
        } else {
            if (request instanceof FilterRequest) {
                return new HeapFilter(this).filter((FilterRequest) request);
            }
            if (request instanceof Inspection) {
                return groupAnalyzer.inspect((Inspection) request);
            }
            if (request instanceof MarkFilterDataSetRequest) {
                dataSet = filterByGroup((MarkFilterDataSetRequest) request);
            } else if (request instanceof GroupDataSetRequest) {
                dataSet = new HeapGroupBuilder(this).filterByLoader(((GroupDataSetRequest) request).getGroup());
            } else if (request instanceof MergedReferences) {
                dataSet = MergedReferenceBuilder.mergeReferences(this, (MergedReferences) request);
            } else if (request instanceof StoredDataSetRequest) {
                dataSet = loadDataSet(((StoredDataSetRequest) request).getId());
            }
        }
        return new DataSetResult(dataSet);
    }

    /**
     * An optional class filter goes into a new temp set with progress 0 to 20. A class-filtered
     * set is returned as is; otherwise the objects it dominates are collected.
     */
    private DataPool getFilteredSet(FilteredDataSetRequest request) throws IOException {
        DataPool dataSet = getDataSetAtIndex(request.getSetIndex());
        if (request.getClasses() != null && !request.getClasses().isEmpty()) {
            dataSet = filterByClasses(DataPool.create(-1, true, this, tempSetStore), request.getClasses(), request.getSetIndex(), false, 0, 20);
        }
        if (dataSet.isClassFiltered()) {
            return dataSet;
        }
        return heapWalker.collectDominated(dataSet);
    }

    /**
     * Keeps the items whose pointer count equals the requested group, reporting progress per item.
     */
    private DataPool filterByGroup(MarkFilterDataSetRequest request) throws IOException {
        DataPool result = createTempDataSet(false);
        DataPool source = getDataSetAtIndex(request.getSetIndex());
        int size = source.objectCount();
        long count = 0L;
        IntIterator ids = source.objectIterator();
        while (ids.hasNext()) {
            int id = ids.nextInt();
            HeapEntry entry = getRecord(id);
            updateProgress(ProgressState.CREATING_DATA_SET, (count += 1L) * 100L / size);
            if (entry.getPointerCount() == request.getGroup()) {
                result.addInfo(entry, id);
            }
        }
        return result;
    }

    /**
     * CLASS_ID ids are class ids resolved to their class dumps; unknown ones are skipped. Other
     * ids are item indexes, or addresses for TAG, which go through the address index.
     */
    private DataPool createSetFromIds(IdsDataSetRequest request) throws IOException {
        DataPool result = createTempDataSet(false);
        if (request.getIdType() == IdsDataSetRequest.IdType.CLASS_ID) {
            LongIterator ids = request.getIds().longIterator();
            while (ids.hasNext()) {
                long classId = ids.nextLong();
                ClassDump classDump = (ClassDump) getInstanceByAddress().get(classId);
                if (classDump != null) {
                    result.addInfo(classDump, (int) classDump.getId());
                }
            }
        } else {
            LongIterator ids = request.getIds().longIterator();
            while (ids.hasNext()) {
                int index = resolveIndex(ids.nextLong(), request.getIdType() == IdsDataSetRequest.IdType.TAG);
                result.addInfo(getRecord(index), index);
            }
        }
        return result;
    }

    /**
     * Class loader nodes expand to their object lists. Each dominating item then adds every item
     * in its dominated set.
     */
    private DataPool createSetFromItems(ItemsDataSetRequest request) throws IOException {
        DataPool result = createTempDataSet(false);
        for (HeapItem item : request.getItems()) {
            if (item instanceof ClassLoaderNode) {
                IntIterator ids = ((ClassLoaderNode) item).getObjectList().intIterator();
                while (ids.hasNext()) {
                    int id = ids.nextInt();
                    result.addInfo(getRecord(id), id);
                }
                continue;
            }
            result.addInfo(item, (int) item.getId());
        }
        BiggestObjects biggestObjects = new BiggestObjects(this);
        for (HeapItem item : request.getDominatingItems()) {
            IntIterator ids = biggestObjects.getDominatedSet(item).iterator();
            while (ids.hasNext()) {
                int id = ids.nextInt();
                result.addInfo(getRecord(id), id);
            }
        }
        return result;
    }

    /**
     * Addresses go through the address index; other values are used as indexes directly.
     */
    private int resolveIndex(long value, boolean isAddress) throws IOException {
        if (isAddress) {
            return getIndexForAddress(value);
        }
        return (int) value;
    }

    /**
     * CLASS items are sampled under the root class, and instances of java.lang.Class are not
     * sampled. In partial dumps no sampling happens when skipIfPartial is true.
     */
    public final void addToClassStatistics(HeapEntry entry, int index, boolean skipIfPartial) {
        ClassRecord classDesc;
        if (entry.getType() == HeapItemType.CLASS) {
            classDesc = rootClassDesc;
        } else {
            classDesc = entry.getClassDesc();
            if (classDesc != null && classDesc.isJavaLangClass()) {
                classDesc = null;
            }
        }
        if (classDesc != null && (!isPartialDump() || !skipIfPartial)) {
            classDesc.recordSample(index, entry, instanceCache);
        }
    }

    /**
     * Collects the requested class ids and item kinds. The total of listed instances is the
     * progress denominator. incomplete records any class that is unknown or has no instance list.
     */
    public DataPool filterByClasses(DataPool result, List<ClassStats> classes, int setIndex, boolean includeMarked, int progressStart, int progressRange) throws IOException {
        // Initial capacity is classes/0.75 + 1, at least 16; for example, 30 classes give 41.
        LongSet classIds = new LongOpenHashSet(Math.max((int) (classes.size() / 0.75F) + 1, 16));
        Set types = new HashSet<>();
        boolean incomplete = false;
        int total = 0;
        for (ClassStats statistics : classes) {
            LongIterator ids = statistics.getObjectIds().iterator();
            while (ids.hasNext()) {
                long classId = ids.nextLong();
                if (classId != 0L) {
                    classIds.add(classId);
                    ClassRecord classDesc = (ClassRecord) getClassDescs().get(classId);
                    if (classDesc != null) {
                        SampleStats instanceIds = classDesc.getCollectionInfo();
                        if (instanceIds != null) {
                            total += instanceIds.size();
                            continue;
                        }
                        incomplete = true;
                        continue;
                    }
                    incomplete = true;
                }
            }
            types.addAll(statistics.getKinds());
        }
        // Class instance lists are used only for set 0, when nothing is incomplete, and when
        // marked items are wanted, not separated, or markedValue is non-zero. Otherwise every item
        // of the set is checked.
        DataPool source = getDataSetAtIndex(setIndex);
        int size = source.objectCount();
        long count = 0L;
        // the class instance lists can only be used for the full set
        if (!incomplete && setIndex == 0 && (includeMarked || !separateMarked || markedValue != 0)) {
            LongIterator ids = classIds.longIterator();
            while (ids.hasNext()) {
                ClassRecord classDesc = (ClassRecord) getClassDescs().get(ids.nextLong());
                if (classDesc != null) {
                    // Records are read when marked items must be dropped, the analysis is stored,
                    // or the class is tracked. Otherwise entries come straight from class
                    // metadata, with the class totals added as statistics.
                    if (separateMarked && !includeMarked || storedFlag || classDesc.isTracked()) {
                        IntIterator instances = classDesc.getCollectionInfo().intIterator();
                        while (instances.hasNext()) {
                            int id = instances.nextInt();
                            HeapRecord record = getRecord(id);
                            // Progress is start + count*range/total; for example, start 0, range
                            // 20, count 50 of 200 gives 5.
                            updateProgress(ProgressState.CREATING_DATA_SET, progressStart + (count += 1L) * progressRange / total);
                            if (separateMarked && !includeMarked) {
                                if (record.getPointerCount() != markedValue) {
                                    result.addInfo(record, id);
                                }
                                continue;
                            }
                            result.addInfo(record, id);
                        }
                        continue;
                    }
                    IntIterator instances = classDesc.getCollectionInfo().intIterator();
                    while (instances.hasNext()) {
                        int id = instances.nextInt();
                        updateProgress(ProgressState.CREATING_DATA_SET, progressStart + (count += 1L) * progressRange / total);
                        result.addEntry(id, classDesc.getInstanceType(), classDesc, 0, classDesc.getInstanceSize(), false);
                    }
                    result.addStatistics(classDesc.getObjectCount(), classDesc.getTotalBytes());
                }
            }
        } else {
            // The marked set is added to the size, and the running count continues into the second
            // call.
            if (includeMarked) {
                size += markedSet.objectCount();
                count = filterItems(result, markedSet.objectIterator(), progressStart, progressRange, classIds, types, size, count);
            }
            filterItems(result, source.objectIterator(), progressStart, progressRange, classIds, types, size, count);
        }
        return result;
    }

    /**
     * An item passes when its kind was requested and it is a class item, has no class, or has one
     * of the requested classes. Returns the running count so that progress continues across calls.
     */
    protected long filterItems(DataPool result, IntIterator ids, int progressStart, int progressRange, LongSet classIds, Set<HeapItemType> types, int total, long count)
            throws IOException {
        while (ids.hasNext()) {
            int id = ids.nextInt();
            HeapEntry entry = getRecord(id);
            ClassRecord classDesc = entry.getClassDesc();
            HeapItemType type = entry.getType();
            if (types.contains(type) && (type == HeapItemType.CLASS || classDesc == null || classIds.contains(classDesc.getClassId()))) {
                result.addInfo(entry, id);
            }
            updateProgress(ProgressState.CREATING_DATA_SET, progressStart + (count += 1L) * progressRange / total);
        }
        return count;
    }

    /**
     * The cached annotation is returned unless retained sizes are asked for and its isEnabled is
     * false. Retained requests wait for the dominator tree.
     */
    private ClassDescResult getClassesResult(ClassesRequest request) throws IOException {
        ClassDescResult result = new ClassDescResult(request.isRetained());
        DataPool dataSet = getDataSetAtIndex(request.getSetIndex());
        if (dataSet.getAnnotation() != null && (!request.isRetained() || dataSet.getAnnotation().isEnabled())) {
            return dataSet.getAnnotation();
        }
        if (request.isRetained()) {
            waitForStage(StatefulTask.TaskStage.DOMINATOR_TREE);
        }
        // The retained path needs an earlier shallow result and a dominator tree; otherwise
        // shallow statistics are returned.
        if (request.isRetained() && dataSet.getAnnotation() != null && getDominatorTree() != null) {
            resetStatistics(request.getSetIndex());
            long totalInstances = 0L;
            Map groups = new HashMap<>();
            int groupId = 1;
            // One group per class name found in the cached result, numbered from 1; merged
            // HeapGroup entries are skipped.
            Iterator iterator = dataSet.getAnnotation().getList().iterator();
            while (iterator.hasNext()) {
                ClassStats statistics = (ClassStats) iterator.next();
                if (!(statistics instanceof HeapGroup)) {
                    long classId = statistics.getObjectIds().iterator().nextLong();
                    ClassRecord classDesc = (ClassRecord) getClassDescs().get(classId);
                    if (classDesc != null) {
                        groups.put(classDesc.getClassName(), RetainedSizeCalculator.create(groupId++, (int) statistics.getInstanceCount()));
                    }
                    totalInstances += statistics.getInstanceCount();
                }
            }
            long size = dataSet.objectCount();
            long count = 0L;
            // groupIds maps each item index to its group's offset, for the retained-size
            // calculator. Builtin type classes are skipped. Progress covers 0 to 40.
            try (IntNativeArray groupIds = new IntNativeArray(getHeapItemCount())) {
                IntIterator ids = dataSet.objectIterator();
                while (ids.hasNext()) {
                    int id = ids.nextInt();
                    RecordFile file = heapItemStore.writerFor(id);
                    if (file != null) {
                        ClassRecord classDesc = getCountedClassDesc(file.getRecord(id, false));
                        if (classDesc != null && !classDescByType.containsValue(classDesc)) {
                            RetainedSizeCalculator.IndexList group = (RetainedSizeCalculator.IndexList) groups.get(classDesc.getClassName());
                            if (group != null) {
                                group.add(id);
                                groupIds.set((long) id, group.getOffset());
                            }
                        }
                    }
                    if ((count += 1L) % 300L == 0L) {
                        updateProgress(ProgressState.CALCULATING_RETAINED_SIZE, count * 40L / size);
                    }
                }
                final long total = totalInstances;
                RetainedSizeCalculator.ProgressListener progress = new RetainedSizeCalculator.ProgressListener() {
                    long steps;

                    @Override
                    public void step() {
                        // Progress covers 40 to 100; for example, step 600 of 1200 instances gives
                        // 40 + 30 = 70.
                        if ((steps += 1L) % 300L == 0L) {
                            updateProgress(ProgressState.CALCULATING_RETAINED_SIZE, 40L + steps * 60L / total);
                        }
                    }
                };
                Map statisticsByName = collectClassStatistics();
                for (Map.Entry entry : (Set<Map.Entry>) statisticsByName.entrySet()) {
                    RetainedSizeCalculator.IndexList group = (RetainedSizeCalculator.IndexList) groups.get(entry.getKey());
                    // Classes without a group use their shallow size. Groups with more than one
                    // item sum their dominator roots; a single item uses its own retained size.
                    if (group == null) {
                        ((ClassStats) entry.getValue())
                                .setRetainedSize(((ClassStats) entry.getValue()).getShallowSize());
                        continue;
                    }
                    count += ((ClassStats) entry.getValue()).getInstanceCount();
                    if (group.size() > 1) {
                        ((ClassStats) entry.getValue())
                                .setRetainedSize(new RetainedSizeCalculator(this, groupIds, group).sumDominatorRoots(progress));
                        continue;
                    }
                    ((ClassStats) entry.getValue()).setRetainedSize(getRetainedSize(group.get(0)));
                }
                result.getList().addAll(statisticsByName.values());
            }
        } else {
            // Statistics are recomputed only when another set was last counted. A single-class set
            // is filled from the set totals; other sets are recounted item by item.
            if (request.getSetIndex() != statisticsSetIndex) {
                resetStatistics(request.getSetIndex());
                ClassRecord classDesc = dataSet.getSingleClass();
                if (classDesc != null) {
                    classDesc.getFieldTable().setInstanceCount((long) dataSet.objectCount());
                    classDesc.getFieldTable().setShallowSize(dataSet.getInstanceSize());
                } else {
                    IntIterator ids = dataSet.objectIterator();
                    while (ids.hasNext()) {
                        int id = ids.nextInt();
                        RecordFile file = heapItemStore.writerFor(id);
                        if (file != null) {
                            getCountedClassDesc(file.getRecord(id, false));
                        }
                    }
                }
            }
            result.getList().addAll(collectClassStatistics().values());
        }
        // The result is cached on the set for later requests.
        dataSet.setAnnotation(result);
        return result;
    }

    private Map<String, ClassStats> collectClassStatistics() {
        HashMap statisticsByName = new HashMap<>();
        Iterator iterator = getClassDescs().values().iterator();
        while (iterator.hasNext()) {
            ClassRecord classDesc = (ClassRecord) iterator.next();
            addStatistics(classDesc.getFieldTable(), classDesc, statisticsByName);
        }
        return statisticsByName;
    }

    // classes with the same name are merged into one entry
    public static void addStatistics(ClassStats statistics, ClassRecord classDesc, Map<String, ClassStats> statisticsByName) {
        // Classes without instances are skipped. Copies are stored, so later resets of the field
        // tables do not change the result. A second class with the same name turns the entry into
        // a HeapGroup holding both.
        if (statistics.getInstanceCount() > 0L) {
            ClassStats copy = statistics.copy();
            String name = classDesc.getClassName();
            ClassStats existing = statisticsByName.get(name);
            if (existing != null) {
                if (existing instanceof HeapGroup) {
                    existing.add(copy);
                } else {
                    HeapGroup merged = new HeapGroup(classDesc);
                    merged.add(existing);
                    merged.add(copy);
                    statisticsByName.put(name, merged);
                }
            } else {
                statisticsByName.put(name, copy);
            }
        }
    }

    /**
     * Clears every class's count and shallow size, then binds the statistics to the given set.
     */
    public void resetStatistics(int setIndex) {
        Iterator iterator = getClassDescs().values().iterator();
        while (iterator.hasNext()) {
            ClassRecord classDesc = (ClassRecord) iterator.next();
            classDesc.getFieldTable().setInstanceCount(0L);
            classDesc.getFieldTable().setShallowSize(0L);
        }
        this.statisticsSetIndex = setIndex;
    }

    @Override
    public File getDumpFile() {
        return dumpFile;
    }

    @Override
    public StorageState getStorageState() {
        return storageState;
    }

    /**
     * true marks the kinds that processRequest answers; HEAP_DUMP counts only while the connection
     * has no dump info. Instance and selection set requests record their set index for
     * postProcessResult. Eval and script requests get their object indexes turned into dump
     * addresses.
     */
    @Override
    public boolean prepareRequest(CommandType type, ProfileSerializable request) {
        switch (type) {
            case HEAP_DUMP:
                return !heapDumpSource.hasDumpInfo();
            case HEAP_DUMP_CREATE_DATASET:
                if (!(request instanceof InstanceDataSetRequest) && !(request instanceof SelectionDataSetRequest)) {
                    return true;
                }
                pendingSetIndex = ((DataSetRequest) request).getSetIndex();
                return false;
            case HEAP_DUMP_DATA_CLASSES:
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
            case HEAP_DUMP_DATA_STRING_DATA:
            case HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES:
            case HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES:
            case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
            case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
            case HEAP_DUMP_PATH_TO_ROOT:
            case HEAP_DUMP_PATH_BETWEEN_OBJECTS:
            case HEAP_DUMP_DATA_DEEP_SIZE_SET:
            case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
            case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
            case HEAP_DUMP_DATA_CHRONO:
            case HEAP_DUMP_EXPAND_MERGED:
            case HEAP_DUMP_MERGED_INCOMING:
            case HEAP_DUMP_MERGED_OUTGOING:
            case HEAP_DUMP_MERGED_INCOMING_DOMINATORS:
            case HEAP_DUMP_REVERSE_INCOMING_DOMINATORS:
                return true;
            case HEAP_DUMP_DATA_TO_STRING:
            case HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION:
            case HEAP_DUMP_EVAL_TO_STRING:
            case HEAP_DUMP_EVAL_PRIMITIVE:
                for (EvalRequest.Item item : ((EvalRequest) request).getItems()) {
                    resolveObjectIds(item.getObjects());
                }
                return false;
            case HEAP_DUMP_EVAL_STRING_EXPRESSION:
                resolveExpressionObject((StringExpressionRequest) request);
                return false;
            case HEAP_DUMP_STRING_SCRIPT:
                resolveObjectIds((Collection) ((ScriptRequest) request).getObjects());
                return false;
            case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
            case HEAP_DUMP_DATA_ALLOCATIONS:
                {
                    AllocationRequest allocationRequest = (AllocationRequest) request;
                    // Allocation requests are prepared with their data set and then fall through
                    // to return false.
                    allocationRequest.prepare(getDataSetAtIndex(allocationRequest.getSetIndex()), this);
                    break;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Class targets use the class id and other items their index. Read errors are printed and
     * leave the request unchanged.
     */
    private void resolveExpressionObject(StringExpressionRequest request) {
        try {
            HeapEntry entry = getRecord((int) request.getId());
            boolean isClass = entry.getType() == HeapItemType.CLASS;
            request.setTarget(isClass ? entry.getClassDesc().getClassId() : entry.getId(), isClass);
            resolveObjectIds((Collection) request.getObjects());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unresolved holders get the dump address of their item index; on a read error the holder
     * stays unresolved.
     */
    private void resolveObjectIds(Collection<ObjectIdHolder> holders) {
        for (ObjectIdHolder holder : holders) {
            try {
                if (!holder.isResolved()) {
                    holder.setAddress(getRecordAddress((int) holder.getId()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when the index has no record file.
     */
    protected final long getRecordAddress(int index) throws IOException {
        RecordFile file = heapItemStore.writerFor(index);
        if (file != null) {
            return file.readIdAt(index);
        }
        return 0L;
    }

    /**
     * A set result carrying class ids keeps only the items of the pending set whose non-zero
     * pointer count is an existing handle for one of those classes. A string-expression eval
     * result becomes a StringExpressionResult whose text is set only when exactly one value came
     * back.
     */
    @Override
    public ProfilingData postProcessResult(ProfilingData result) throws IOException {
        if (result instanceof DataSetResult dataSetResult) {
            LongSet classIds = dataSetResult.getClassIds();
            if (classIds != null) {
                IntSet handles = new IntOpenHashSet(classIds.size());
                LongIterator ids = classIds.longIterator();
                while (ids.hasNext()) {
                    long classId = ids.nextLong();
                    // Handles are looked up without creating new ones; unknown addresses give -1
                    // and are skipped.
                    int handle = lookupHandle(readContext.unmap(classId), false);
                    if (handle >= 0) {
                        handles.add(handle);
                    }
                }
                DataPool filtered = createTempDataSet(false);
                IntIterator items = getDataSetAtIndex(pendingSetIndex).objectIterator();
                while (items.hasNext()) {
                    int id = items.nextInt();
                    HeapRecord record = getRecord(id);
                    int mark = record.getPointerCount();
                    if (mark != 0 && handles.contains(mark)) {
                        filtered.addInfo(record, id);
                    }
                }
                dataSetResult.setDataSet(filtered);
            }
        } else if (result instanceof EvalResult evalResult && result.getCommandType() == CommandType.HEAP_DUMP_EVAL_STRING_EXPRESSION) {
            String text = null;
            String error = evalResult.getErrorMessage();
            if (evalResult.getValues().size() == 1) {
                text = ((EvalResult.Value) evalResult.getValues().getFirst()).getText();
            }
            StringExpressionResult expressionResult = new StringExpressionResult(text, error);
            expressionResult.setCommandType(result.getCommandType());
            return expressionResult;
        }
        return result;
    }

    /**
     * Subclass hook; true makes isPartialDump report a partial dump whenever references are
     * enabled.
     */
    public boolean forcesPartialSets() {
        return false;
    }

    public boolean isSnapshotOnly() {
        return false;
    }

    /**
     * Whether object contents can be read from the dump: false when only the stored analysis is
     * there.
     */
    public boolean isAvailable() {
        return !isSnapshotOnly();
    }

    protected boolean keepsAddressIndex() {
        return false;
    }

    public boolean isComplete() {
        return true;
    }

    /**
     * The long progress is truncated to int before it is passed on.
     */
    public final void updateProgress(ProgressState stage, long progress) {
        reportProgress(stage, (int) progress);
    }

    public final void reportProgress(ProgressState stage, int progress) {
        heapDumpSource.setProgress(stage, progress);
    }

    public void checkCancelled() {
        heapDumpSource.checkCancelled();
    }

    /**
     * Blocks until the background task reaches the stage.
     */
    public void waitForStage(StatefulTask.TaskStage stage) {
        dumpCalculator.awaitStage(stage);
    }

    /**
     * Flushes the stores, closes the object lists of the marked set and set 0 if closeable, and
     * writes the current per-class counts keyed by getIdentityId, ending with false. readMainState
     * restores them.
     */
    public void writeInitialStatistics() throws IOException {
        flushStores();
        if (markedSet.getObjects() instanceof Closeable) {
            ((Closeable) markedSet.getObjects()).close();
        }
        if (dataSets.getFirst().getObjects() instanceof Closeable) {
            ((Closeable) dataSets.getFirst().getObjects()).close();
        }
        DataOutputStream stream = new DataOutputStream(new BufferedFileStream(new FileOutputStream(new File(analysisDir, "initial.dat"))));
        Iterator iterator = getClassDescs().values().iterator();
        while (iterator.hasNext()) {
            ClassRecord classDesc = (ClassRecord) iterator.next();
            ClassStats statistics = classDesc.getFieldTable();
            if (statistics.getInstanceCount() > 0L) {
                stream.writeBoolean(true);
                stream.writeInt(getIdentityId(classDesc));
                stream.writeLong(statistics.getInstanceCount());
                stream.writeLong(statistics.getShallowSize());
            }
        }
        stream.writeBoolean(false);
        stream.close();
    }

    public int getMarkedValue() {
        return markedValue;
    }

    public boolean isCompressed() {
        return false;
    }

    public boolean isClosed() {
        return false;
    }

    /**
     * Whether classes of this strength are java.lang.ref reference types (any strength but STRONG).
     */
    public boolean isWeakReferenceType(ReferenceStrength strength) {
        return strength != null && strength != ReferenceStrength.STRONG;
    }

    public StringValueReader getStringDataProvider() {
        return stringDataProvider;
    }

    /**
     * TYPE_ONLY counts items in the first scan, TYPE_AND_ID numbers them in the second, and FULL
     * also delivers references and is used for reading items.
     */
    public enum VisitMode {
        TYPE_ONLY(false),
        TYPE_AND_ID(true),
        FULL(true);

        private final boolean includesIds;

        VisitMode(boolean includesIds) {
            this.includesIds = includesIds;
        }

        public boolean includesIds() {
            return includesIds;
        }
    }

    /**
     * Callbacks for visit. calculateReferences needs an item's visitAddress to come before the
     * collector's writeCount for that item.
     */
    public abstract static class HeapVisitor {
        public abstract void visitItem(HeapItem item) throws IOException;

        public abstract void visitGcRoot(HeapItemRef root) throws IOException;

        public abstract void visitAddress(long address) throws IOException;
    }
}
