/*
 * Turns a heap dump into a queryable analysis and answers requests against it. openAnalysis either
 * loads a stored analysis directory or, on a background thread, runs runAnalysis. In that path the
 * subclass open and scanHeap calls feed scanAllHeap and initStores, which fill the chunk index,
 * the address index, back references, per-class instance lists and result set 0. Dominators may
 * then be computed, and saveAnalysis writes everything back. Callers block only until the BLOCKING
 * phase, and requests that need later data call waitForPhase; item ids rather than addresses key
 * the shared state, with -1 to -4 reserved as markers. handleRequest dispatches commands to the
 * query methods and turns failures into typed error results.
 */
package com.zendeno.core.engine;

import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.protocol.ProtocolInputStream;
import com.zendeno.agent.protocol.ProtocolOutputStream;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.agent.util.AnalysisFiles;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.config.SnapshotStatus;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.comm.client.DumpDamagedException;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.comm.request.ObjectReference;
import com.zendeno.core.comm.request.heap.AllocationQuery;
import com.zendeno.core.comm.request.heap.BiggestObjectsQuery;
import com.zendeno.core.comm.request.heap.BiggestObjectsSetQuery;
import com.zendeno.core.comm.request.heap.ChronoQuery;
import com.zendeno.core.comm.request.heap.ClassSelectionQuery;
import com.zendeno.core.comm.request.heap.ClassesQuery;
import com.zendeno.core.comm.request.heap.DominatedSuccessorsQuery;
import com.zendeno.core.comm.request.heap.ExpressionQuery;
import com.zendeno.core.request.params.FlagParameters;
import com.zendeno.core.comm.request.heap.HeapItemsQuery;
import com.zendeno.core.comm.request.heap.IdSetQuery;
import com.zendeno.core.comm.request.heap.InspectionQuery;
import com.zendeno.core.comm.request.heap.ItemQuery;
import com.zendeno.core.comm.request.heap.MergeQuery;
import com.zendeno.core.comm.request.heap.MergedQuery;
import com.zendeno.core.comm.request.heap.ObjectSetQuery;
import com.zendeno.core.comm.request.heap.PageQuery;
import com.zendeno.core.comm.request.heap.PathBetweenObjectsQuery;
import com.zendeno.core.comm.request.heap.PathToRootQuery;
import com.zendeno.core.request.params.Query;
import com.zendeno.core.comm.request.heap.ReferencesQuery;
import com.zendeno.core.comm.request.heap.ScriptQuery;
import com.zendeno.core.comm.request.heap.SelectionQuery;
import com.zendeno.core.comm.request.heap.StringExpressionQuery;
import com.zendeno.core.comm.request.heap.StringQuery;
import com.zendeno.core.comm.request.heap.TagFilterQuery;
import com.zendeno.core.comm.request.heap.TagSetQuery;
import com.zendeno.core.comm.request.heap.text.StringTableQuery;
import com.zendeno.core.comm.result.BiggestObjectsResult;
import com.zendeno.core.comm.result.ChronoResult;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.snapshot.ClassDescRegistry;
import com.zendeno.core.comm.result.ClassesResult;
import com.zendeno.core.comm.result.DataResult;
import com.zendeno.core.comm.result.DataSetResult;
import com.zendeno.core.comm.result.DeepSizeResult;
import com.zendeno.core.comm.result.DominatedSuccessorsResult;
import com.zendeno.core.comm.result.DumpDescriptor;
import com.zendeno.core.comm.result.EvalResult;
import com.zendeno.core.comm.result.HeapItemsResult;
import com.zendeno.core.comm.result.PathBetweenObjectsResult;
import com.zendeno.core.comm.result.PathToRootResult;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.comm.result.ReferencesResult;
import com.zendeno.core.snapshot.SnapshotOptions;
import com.zendeno.core.snapshot.StringData;
import com.zendeno.core.snapshot.StringPairResult;
import com.zendeno.core.comm.result.merged.ExpandMergedResult;
import com.zendeno.core.comm.result.merged.MergedIncomingDominatorsResult;
import com.zendeno.core.comm.result.merged.MergedIncomingResult;
import com.zendeno.core.comm.result.merged.MergedOutgoingResult;
import com.zendeno.core.comm.result.merged.ReverseIncomingDominatorsResult;
import com.zendeno.core.engine.address.AddressIndex;
import com.zendeno.core.heap.analysis.AnalysisBackup;
import com.zendeno.core.engine.analysis.ChronoBuilder;
import com.zendeno.core.engine.analysis.HeapIndex;
import com.zendeno.core.dataset.InspectionRunner;
import com.zendeno.core.engine.analysis.ListenerRegistry;
import com.zendeno.core.engine.analysis.MergeHandler;
import com.zendeno.core.engine.analysis.PathBetweenFinder;
import com.zendeno.core.engine.analysis.PathToRootFinder;
import com.zendeno.core.engine.analysis.RetainedSizeCalculator;
import com.zendeno.core.e.heapquery.SnapshotChecker;
import com.zendeno.core.engine.dominator.DominatorCalculator;
import com.zendeno.core.engine.dominator.DominatorInspector;
import com.zendeno.core.io.tree.DominatorTree;
import com.zendeno.core.engine.dominator.HeapItemGroup;
import com.zendeno.core.engine.index.Chunk;
import com.zendeno.core.engine.index.ChunkIndex;
import com.zendeno.core.engine.index.FieldVisitor;
import com.zendeno.core.engine.index.ItemHandle;
import com.zendeno.core.engine.index.ReferenceWriter;
import com.zendeno.core.engine.index.cache.DefaultResultCache;
import com.zendeno.core.engine.index.cache.ResultCache;
import com.zendeno.core.engine.items.ArrayItem;
import com.zendeno.core.engine.items.InstanceItem;
import com.zendeno.core.engine.merged.NodeList;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.engine.references.BackReferenceIndex;
import com.zendeno.core.heap.index.IdMapFile;
import com.zendeno.core.engine.strings.StringSetBuilder;
import com.zendeno.core.engine.strings.StringTable;
import com.zendeno.core.engine.util.DebugLog;
import com.zendeno.core.engine.util.HashUtil;
import com.zendeno.core.engine.util.IOSupplier;
import com.zendeno.core.offheap.LongArray;
import com.zendeno.core.engine.util.store.RetainedSizes;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.heap.ClassInstancesInfo;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.heap.CombinedInstancesInfo;
import com.zendeno.core.heap.ConstantEntry;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.heap.FieldReference;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.ReferenceStrength;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.model.SimpleLongValue;
import com.zendeno.core.mapping.RecordingWriter;
import com.zendeno.core.util.Closer;
import com.zendeno.core.util.collections.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.maps.ArrayIdAddressTable;
import com.zendeno.core.util.collections.maps.CountMap;
import com.zendeno.core.util.collections.maps.CountTable;
import com.zendeno.core.util.collections.maps.IdAddressTable;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import com.zendeno.core.util.collections.maps.IntLongIterator;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import com.zendeno.core.util.intset.HashIntSet;
import com.zendeno.core.util.intset.IntSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import com.zendeno.core.util.data.BlockIntList;
import com.zendeno.core.util.data.IdOrder;
import com.zendeno.core.snapshot.PagedList;
import com.zendeno.core.util.data.PagedSet;
import com.zendeno.core.util.config.Settings;
import com.zendeno.core.util.filecollection.BlockStore;
import com.zendeno.core.util.fileio.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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

/**
 * The base class of an analyzed heap dump.
 */
public abstract class HeapAnalysis implements SnapshotSource {
    
    /**
     * Tuning values read from Settings with the given defaults. The instance store uses
     * INSTANCE_POOL_BLOCK and INSTANCE_POOL_DIRECT. The persistent set store and every temporary
     * set store use SET_POOL_BLOCK, eight times the default block size.
     */
    private static final int INSTANCE_POOL_BLOCK = Settings.getInt("instancePoolBlock", BlockStore.defaultBlockSize);
    private static final boolean INSTANCE_POOL_DIRECT = Settings.getBoolean("instancePoolDirect", true);
    private static final int SET_POOL_BLOCK = Settings.getInt("setPoolBlock", BlockStore.defaultBlockSize * 8);
    
    /**
     * Passed as the second argument to HashUtil.encode when initStores packs item sizes into
     * packedStore.
     */
    public static final int DEFAULT_ID_BYTES = HashUtil.shiftFor(4);
    
    public static final boolean DEBUG_HEAP_DUMP = Settings.getBoolean("debugHeapDump", false);

    public static final int ID_SIZE = 4;
    /**
     * Block size handed to every BlockIntList.BlockAllocator built over the instance store, both
     * after a fresh analysis and after loading a snapshot.
     */
    private static final int BLOCK_SIZE = 512;

    private File dumpFile;
    protected final long startOffset;
    protected long endOffset;
    protected final ClientBase dumpReader;

    protected DumpReader reader;

    private final ChunkIndex heapChunks =
            new ChunkIndex();

    /**
     * Maps dump addresses to item ids during scanning. runAnalysis moves it into the analysis
     * directory only when keepAddressIndex is true; otherwise it releases it and leaves it null,
     * and getItemId then returns NO_ID for every address.
     */
    protected AddressIndex addressTranslator;
    /**
     * Holds the items that registerItem sets apart when a partial view is active and the item
     * carries focusTag. It is stored in main.dat ahead of result set 0.
     */
    private ObjectPage firstResults;

    /**
     * Root records whose targets initStores translated from addresses to item ids. writeRootSets,
     * addRootReferences and saveAnalysis all walk this list in order.
     */
    private List<ObjectInfoRecord> telemetryRecords = new ArrayList<>();
    protected IdMapFile referrerCounts;
    protected BackReferenceIndex backrefIndex;
    private ChronoBuilder chronoBuilder;
    private StringTable stringTable;
    protected HeapIndex heapIndex;

    private MergeHandler mergeHandler;

    /**
     * Result sets indexed by position. createStore gives each new set the current list size as its
     * number, so getResultSet(n) returns the set created n-th, and index 0 is the main set of the
     * dump.
     */
    private List<ObjectPage> resultSets = new ArrayList<ObjectPage>();

    protected ClassInfo rootClass;

    /**
     * Lazy caches over the class objects, built on first access by getItemsByAddress and
     * getItemsByObjectId and not refreshed afterwards.
     */
    private transient Int2ObjectOpenHashMap<ClassObject> itemsByAddress;
    private transient Long2ObjectOpenHashMap<ClassObject> itemsByObjectId;
    private ReferenceScanner refCounter;

    /**
     * Number of the result set whose instance counts are currently held in the ClassInfo objects.
     * resetInstanceCounts sets it, and getClasses skips recounting when the requested set matches
     * it.
     */
    protected int mergeRoot = 0;

    private AddressTranslator idTranslator;
    protected boolean keepUnreachable = false;

    /**
     * Analysis options. prepareScan copies any that HeapDumpOptions2 sets, loadSnapshot restores
     * them from main.dat, and needsReindexing and shouldComputeDominators derive the scan path
     * from them.
     */
    protected boolean computeRoots = false;
    protected boolean cacheReferences = true;
    protected boolean computeRetained = true;
    protected boolean ignoreSoft = true;
    protected boolean ignoreWeak = false;
    protected boolean ignorePhantom = false;
    protected boolean ignoreFinalizer = false;
    protected boolean computeDominator = true;

    private final boolean directStorage;

    protected boolean partialView = false;

    private HeapDumpOptions2 analysisOptions;

    // id -> address
    private IdAddressTable idToAddress = new ArrayIdAddressTable();
    // address -> id
    private CountTable addressToId = new CountMap();
    /**
     * Next id handed out by getOrRegisterId. It starts at 1 because id 0 stands both for address 0
     * and for an absent table entry.
     */
    private int nextId = 1;

    /**
     * Tag that marks items of a partial view. With partialView on, registerItem sends items
     * carrying this tag to firstResults instead of the main set.
     */
    protected int focusTag = 0;

    private int idSize;

    /**
     * Class objects keyed by the class they describe. registerItem stores a clone of each scanned
     * ClassObject here, and loadSnapshot rebuilds the map from main.dat.
     */
    private Map<ClassInfo, ClassObject> classItems = new HashMap<>();
    protected Map<HeapObjectType, ClassInfo> rootClasses;

    /**
     * Written by the analysis thread and read by request threads, hence volatile. It stays null
     * when dominator computation is off or fails.
     */
    private volatile DominatorTree dominatorTree;
    /**
     * Per-item packed sizes indexed by item id, filled during initStores and handed to
     * DominatorCalculator. It is null when dominators are off or its allocation ran out of memory.
     */
    private LongArray packedStore;

    /**
     * Set number taken from the last tag query seen by isDirectRequest; transformResult filters
     * that set by the tags the query returns.
     */
    private int sortTarget;
    private AbstractObjectReader itemReader;

    private File analysisDir;
    /**
     * True while the analysis lives in a temporary directory that dispose deletes. saveSnapshot
     * clears it so the directory is kept.
     */
    private boolean usingTempDir = false;

    /**
     * instanceStore backs the per-class instance lists, setStore the stored result sets, and
     * tempStore the sets that need not survive. tempStore is deleted on close and is recreated by
     * buildDominators.
     */
    private BlockStore instanceStore;
    private BlockStore tempStore;
    private BlockStore setStore;
    private BlockIntList.BlockAllocator blockCache;
    /**
     * Set to the analysis directory only when a stored analysis validated. Null means a fresh
     * analysis runs, and it also decides how cleanupAfterOpen tidies up.
     */
    private File analysisFile;
    private SnapshotStatus dumpError;
    private File backupDir;
    /**
     * Marker ids used as referrers in the back-reference index. ROOT_OUTGOING marks root records,
     * ROOT_INCOMING marks class objects with instances, and ROOT_BOTH marks class objects that are
     * also root targets. isObjectId treats -1 through -4 as non-object ids.
     */
    private static final int ROOT_OUTGOING = -2;

    private static final int ROOT_INCOMING = -3;
    private static final int ROOT_BOTH = -4;

    public static final int ROOT_SYSTEM = -5;

    public static final int NO_ID = -1;

    public static final int NO_REF = -2;

    public static final Long NULL_LONG = -1L;
    public static final int MAX_ARRAY = 2147483640;

    private int majorVersion;
    private int pointerSize;
    private RetainedSizes retainedSizes;

    /**
     * Present only for format versions other than 4. They map classes to small sequential ids
     * assigned by getClassId and are restored by loadSnapshot.
     */
    private Int2ObjectMap<ClassInfo> idToClass;
    private Map<ClassInfo, Integer> classIds;
    private int nextClassId = 1;

    private Analyses analysisTask;
    protected final RecordingWriter recordingWriter;
    protected boolean broken;
    private boolean hasCycle;

    protected HeapKind heapKind = HeapKind.NONE;

    protected final AllocationSettings allocationSettings = new AllocationSettings();
    private ListenerRegistry listenerRegistry =
            new ListenerRegistry();
    /**
     * Guards saveAnalysis so that only the first of its callers writes the analysis files; every
     * later call returns at once.
     */
    private AtomicBoolean finishing = new AtomicBoolean();
    /**
     * Dump file of the last scheduled external save. openExternalAnalysis uses it, with
     * pendingSave, to skip a repeat request for the same file and to wait on an earlier one.
     */
    private File pendingFile;
    /**
     * Single thread, so scheduled external saves run one after another. shutdownExecutor waits up
     * to five minutes for them during dispose.
     */
    private final ExecutorService executorService =
            Executors.newSingleThreadExecutor();
    private Future<?> pendingSave;
    // objects that are closed when the resources are released
    private final Set<AutoCloseable> closeableSet =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Default chain used by trackLatest.
     */
    private final Closer<AutoCloseable> closeChainSet = new Closer<>();
    /**
     * Resolves class ids to ClassInfo through the subclass class store. The item reader,
     * InstanceItem and ArrayItem all receive this lookup.
     */
    protected final ClassDescLookup lookup =
            (l1) -> getClassStore().get(l1);

    /**
     * Reads the dump and builds the heap chunks.
     *
     * @return false if the analysis could not be completed
     * @throws IOException in case of i/o error
     */
    protected abstract boolean open() throws IOException;

    /**
     * Creates an empty object info record.
     *
     * @return the record
     */
    protected abstract ObjectInfoRecord createRecord();

    /**
     * Scans the contents of the heap dump.
     *
     * @param mode    the scanning mode
     * @param visitor visitor function
     * @param writer  a field writer
     * @throws IOException in case of i/o error
     */
    public abstract void scanHeap(final ScanMode mode, HeapVisitor visitor,
            final FieldWriter writer) throws IOException;

    /**
     * Creates an object page.
     *
     * @param capacity the capacity of the page
     * @return the page
     * @throws IOException in case of i/o error
     */
    protected abstract ObjectPage createPage(final long capacity) throws IOException;

    /**
     * Only stores its arguments. Stores, indexes and options stay unset until openAnalysis runs,
     * so the instance is usable only after openAnalysis has returned.
     */
    protected HeapAnalysis(File file, long startOffset, long endOffset,
            ClientBase dumpReader, AddressTranslator idTranslator, int idSize,
            AbstractObjectReader itemReader, boolean directStorage,
            RecordingWriter writer) {
        this.dumpFile = file;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.dumpReader = dumpReader;
        this.idTranslator = idTranslator;
        this.idSize = idSize;
        this.itemReader = itemReader;
        this.directStorage = directStorage;
        this.recordingWriter = writer;
    }

    /**
     * Opens the analysis, either from a stored analysis directory or by analyzing the dump.
     *
     * @param analysisOptions the analysis options
     * @param file            the dump file next to which the analysis directory is placed, may be null
     * @param background      if true and a file is given, the analysis is stored after it has been calculated
     */
    protected void openAnalysis(HeapDumpOptions2 analysisOptions,
            final File file, final boolean background) throws IOException {
        // The temporary set store and the heap index are needed both when analyzing and when
        // loading, so they are created before the directory is chosen.
        createTempSetStore();
        heapIndex = new HeapIndex(this);

        if (analysisOptions == null) {
            analysisOptions = new HeapDumpOptions2();
        }
        this.analysisOptions = analysisOptions;

        // Returns true when no stored analysis validated, so the task runs runAnalysis; false
        // means the stored files are loaded instead. adjustDumpFile lets subclasses swap the file
        // they read from.
        final boolean external = prepareAnalysisDir(analysisOptions, file,
                background);
        this.dumpFile = adjustDumpFile(this.dumpFile, external);
        // The task body. A fresh analysis is stored afterwards only when a dump file was given and
        // background is set; otherwise the task is finished right away without writing files. When
        // runAnalysis returns false, neither call is made.
        this.analysisTask = new Analyses(this, directStorage, () -> {
            if (external) {
                if (runAnalysis()) {
                    if (file != null && background) {
                        analysisTask.setPhase(Analyses.Analysis.STORING);
                        saveAnalysis();
                    } else {
                        analysisTask.finish();
                    }
                }
            } else {
                loadSnapshot();
            }
            return null;
        });
        // The task runs on its own thread. Errors raised after the BLOCKING phase are reported
        // through the dump reader. Errors during BLOCKING are left for the waiting caller to
        // rethrow, so each error surfaces in one place.
        new Thread(() -> {
            analysisTask.run();
            Throwable t = analysisTask.getError();
            if (t != null) {
                Analyses.Analysis task = analysisTask.getPhase();
                if (task != Analyses.Analysis.BLOCKING) {
                    dumpReader.reportError(t, task.getLabel());
                }
            }
        }, "dump_calculator").start();
        try {
            // Waits on the task for the BLOCKING phase. An error is rethrown here only if the
            // task's phase is still BLOCKING, so failures in later phases do not fail the open.
            analysisTask.waitFor(Analyses.Analysis.BLOCKING);
            Throwable t = analysisTask.getError();
            if (t != null && analysisTask.getPhase() == Analyses.Analysis.BLOCKING) {
                throw t;
            }
        } catch (Throwable e) {
            // On failure the instance is marked broken and cleaned up. With a null analysisFile (a
            // fresh analysis) everything is disposed and the directory deleted; otherwise only
            // chunks and resources are released, so the stored analysis stays. The exception is
            // rethrown with its own type where the signature allows, and any other Throwable is
            // wrapped in RuntimeException.
            this.broken = true;
            cleanupAfterOpen(this.analysisFile);
            if (e instanceof DumpDamagedException) {
                throw (DumpDamagedException) e;
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof Error) {
                throw (Error) e;
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Chooses the analysis directory and returns true when a new analysis must run. The directory
     * is the dump path plus .analysis, or the dump name plus .analysis inside the directory named
     * by the external.analysis.dir system property. A directory that SnapshotChecker validates is
     * reused. Otherwise the checker status is kept as dumpError. In background mode an old
     * directory is then deleted or backed up and recreated, falling back to a temporary directory
     * whenever it cannot be cleared, created or written. Without a dump file or without
     * background, a temporary directory is used.
     */
    private boolean prepareAnalysisDir(HeapDumpOptions2 analysisOptions,
            final File file, final boolean background) throws IOException {
        if (file != null) {
            final String value = System.getProperty("external.analysis.dir");
            if (value != null) {
                this.analysisDir = new File(value + File.separator + file.getName() + ".analysis");
            } else {
                this.analysisDir = new File(file.getAbsolutePath() + ".analysis");
            }
            final SnapshotChecker checker = new SnapshotChecker(this.recordingWriter, analysisOptions, () -> new SnapshotChecker.FileRegionSource(this.dumpFile,
                    HeapAnalysis.this.startOffset,
                    HeapAnalysis.this.getEndOffset()));
            if (checker.validate(this.analysisDir)) {
                this.analysisFile = this.analysisDir;
            } else {
                this.dumpError = checker.getStatus();
                if (background) {
                    if (this.analysisDir.isDirectory()) {
                        if (!deleteOrBackup(this.analysisDir)) {
                            createTempAnalysisDir();
                        }
                    }
                    this.analysisDir.mkdirs();
                    if (!this.analysisDir.isDirectory() || !Files.isWritable(this.analysisDir.toPath())) {
                        createTempAnalysisDir();
                    }
                } else {
                    createTempAnalysisDir();
                }
            }
        } else {
            createTempAnalysisDir();
        }
        this.dumpReader.setAnalysisFile(this.analysisFile);
        return this.analysisFile == null;
    }

    /**
     * Creates a temporary marker file and uses its path plus .dir as the directory, which makes
     * the name unique. usingTempDir makes dispose delete the directory, while the marker file
     * itself is deleted on JVM exit.
     */
    private void createTempAnalysisDir() throws IOException {
        final File temp = File.createTempFile("jpa", ".analysis",
                AgentEnvironment.getTempDir());
        temp.deleteOnExit();
        this.analysisDir = new File(temp.getAbsolutePath() + ".dir");
        this.analysisDir.mkdirs();
        this.usingTempDir = true;
    }

    /**
     * Temporary sets live in their own file in the agent temp directory, which is removed when the
     * store closes.
     */
    private void createTempSetStore() throws IOException {
        this.tempStore = BlockStore.create(File.createTempFile("jset", ".dat", AgentEnvironment.getTempDir()),
                SET_POOL_BLOCK, false).setDeleteOnClose(true);
    }

    protected long getEndOffset() {
        return this.endOffset;
    }

    /**
     * Hook for subclasses. The base version returns the file unchanged, whatever external is.
     */
    protected File adjustDumpFile(File dumpFile, boolean external) throws IOException {
        return dumpFile;
    }

    /**
     * Returns true only for SOFT, WEAK, PHANTOM or FINALIZER strengths whose ignore flag is false;
     * null and every other strength give false. Example: with ignoreWeak false and ignoreSoft
     * true, WEAK gives true and SOFT gives false.
     */
    public boolean isReferenceKindEnabled(ReferenceStrength strength) {
        if (strength != null) {
            switch (strength) {
                case SOFT:
                    return !this.ignoreSoft;
                case WEAK:
                    return !this.ignoreWeak;
                case PHANTOM:
                    return !this.ignorePhantom;
                case FINALIZER:
                    return !this.ignoreFinalizer;
            }
        }
        return false;
    }

    public ClassInfo getRootClass() {
        return rootClass;
    }

    public ClientBase getDumpReader() {
        return this.dumpReader;
    }

    public ClassInfo getRootClassOf(HeapObjectType type) {
        return this.rootClasses.get(type);
    }

    /**
     * Chooses the cleanup by whether a stored analysis was being loaded. For a fresh analysis
     * (null) it disposes and deletes the analysis directory. For a stored one it only closes
     * handles, so the stored files remain. Each step catches and prints its own errors, so cleanup
     * does not replace the exception being handled.
     */
    private void cleanupAfterOpen(File analysisFile) {
        if (analysisFile == null) {
            try {
                dispose();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                FileUtils.delete(this.analysisDir, false);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            try {
                this.heapChunks.close();
                releaseResources();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Waits until the analysis reaches the STORING phase, then keeps the directory by clearing
     * usingTempDir before writing. saveAnalysis returns without writing if it already ran.
     */
    public void saveSnapshot() throws IOException {
        waitForPhase(Analyses.Analysis.STORING);
        this.usingTempDir = false;
        saveAnalysis();
    }

    /**
     * Schedules copying the analysis next to another dump file. A request for the same canonical
     * file as the pending one is ignored. Otherwise an earlier save is awaited first, and the
     * request is dropped if that save does not finish within five minutes. With analyze false, the
     * target's analysis files are removed instead.
     */
    public void openExternalAnalysis(File file, boolean analyze) throws
            IOException {
        if (this.pendingFile == null || !this.pendingFile.getCanonicalFile().equals(file.getCanonicalFile())) {
            if (waitForPendingSave()) {
                return;
            }
            if (analyze) {
                File targetDir = new File(file.getAbsolutePath() + ".analysis");
                // An existing target is deleted or moved to a backup; if neither succeeds, nothing
                // is scheduled.
                boolean canMove = true;
                if (targetDir.exists()) {
                    canMove = deleteOrBackup(targetDir);
                }
                if (canMove) {
                    this.pendingFile = file;
                    // Runs on the single-thread executor: waits for STORING, writes the analysis
                    // into the current directory, then copies it to the target. An IOException is
                    // only printed, so the future completes normally.
                    this.pendingSave = this.executorService.submit(() ->
                    {
                        waitForPhase(Analyses.Analysis.STORING);

                        try {
                            saveAnalysis();
                            moveAnalysisTo(targetDir);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    });
                }
            } else {
                AnalysisFiles.cleanAnalysis(file);
            }
        }
    }

    private void shutdownExecutor() {
        this.executorService.shutdown();
        try {
            this.executorService.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the earlier save is still running after five minutes. A failed or
     * interrupted save is printed and counts as finished.
     */
    private boolean waitForPendingSave() {
        final Future<?> future = this.pendingSave;
        if (future != null) {
            try {
                future.get(5, TimeUnit.MINUTES);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            } catch (TimeoutException ignore) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies rather than moves, so the current directory stays usable. A failed copy removes the
     * partial target and rethrows. Nothing happens if the source is not a directory or the target
     * cannot be created.
     */
    private void moveAnalysisTo(File targetDir) throws IOException {
        if (this.analysisDir.isDirectory()) {
            if (targetDir.mkdir() || targetDir.isDirectory()) {
                try {
                    FileUtils.copyDirectory(this.analysisDir, targetDir);
                } catch (IOException e) {
                    FileUtils.delete(targetDir, false);
                    throw e;
                }
            }
        }
    }

    public File getBackupDir() {
        return this.backupDir;
    }

    /**
     * Returns whether the path is now free. A file is deleted, and a directory holding check.dat
     * is deleted as an analysis directory. Any other directory is renamed to the next backup
     * directory, recorded in backupDir for the snapshot options. A missing path returns true.
     */
    private boolean deleteOrBackup(File targetDir) {
        if (targetDir.isFile()) {
            return targetDir.delete();
        } else if (targetDir.isDirectory()) {
            File checkFile = new File(targetDir, "check.dat");
            if (checkFile.isFile()) {
                return FileUtils.delete(targetDir, false);
            } else {
                this.backupDir = AnalysisBackup.nextBackupDir(targetDir);
                if (!targetDir.renameTo(this.backupDir)) {
                    this.backupDir = null;
                    return false;
                }
            }
        }
        return true;
    }

    protected void onLoaded() throws IOException {
    }

    /**
     * Runs the full analysis into analysisDir and returns false only when open fails. The reader
     * and the instance and set stores must exist before open scans the dump; the address index is
     * moved or released afterwards. Reindexing and the root sets follow, and backrefIndex.finish
     * comes after writeRootSets has added its marker references.
     */
    protected final boolean runAnalysis() throws IOException {
        reader = DumpReader.open(dumpFile, startOffset, endOffset,
                isLittleEndian(), this);
        for (ClassInfo classDesc : getClassStore().values()) {
            classDesc.setFormatVersion(getVersion());
        }
        instanceStore = BlockStore.create(new File(this.analysisDir, "instances.dat"),
                INSTANCE_POOL_BLOCK, INSTANCE_POOL_DIRECT);
        setStore = BlockStore.create(new File(this.analysisDir, "sets.dat"),
                SET_POOL_BLOCK, false);
        blockCache = new BlockIntList.BlockAllocator(BLOCK_SIZE, instanceStore);
        if (!open()) {
            return false;
        }
        if (keepAddressIndex()) {
            addressTranslator = addressTranslator.moveTo(analysisDir);
        } else {
            addressTranslator.release();
            addressTranslator = null;
        }

        // An empty chunk index skips every later step but still counts as success.
        if (heapChunks.size() > 0) {
            beforeDominators();
            if (needsReindexing()) {
                buildDominators();
            } else {
                clearStores();
            }
            writeRootSets();
            backrefIndex.finish();

            onLoaded();

            // DominatorCalculator receives packedStore when it is built. The store is then closed
            // and nulled both before calculate and in finally, so it is released even when
            // construction fails. Index errors are printed and a damaged dump is ignored; either
            // way dominatorTree stays null.
            if (shouldComputeDominators()) {
                try (DominatorCalculator stage =
                        new DominatorCalculator(this, packedStore)) {
                    if (packedStore != null) {
                        packedStore.close();
                        packedStore = null;
                    }
                    dominatorTree = stage.calculate(analysisTask);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (DumpDamagedException ignored) {
                } finally {
                    if (packedStore != null) {
                        packedStore.close();
                        packedStore = null;
                    }
                }
            }
        }
        return true;
    }

    protected void beforeDominators() throws IOException {
    }

    /**
     * Ids -1 to -4 are NO_ID and the three root markers; every other value, including negatives
     * below -4, counts as an object id.
     */
    public static boolean isObjectId(int index) {
        return index > -1 || index < -4;
    }

    /**
     * ROOT_OUTGOING and ROOT_BOTH mean the target is reached from root records. ROOT_INCOMING and
     * ROOT_BOTH (isOtherRoot) mean it is a class object with instances, so ROOT_BOTH satisfies
     * both checks.
     */
    public static boolean isSpecialRoot(int index) {
        return index == ROOT_OUTGOING || index == ROOT_BOTH;
    }

    public static boolean isOtherRoot(int index) {
        return index == ROOT_INCOMING || index == ROOT_BOTH;
    }

    // registers the root references as back references with the special root ids
    private void writeRootSets() throws IOException {
        // Collects the distinct root targets first, so class objects that are also roots can be
        // marked ROOT_BOTH. Example: root targets {5, 9} and a class object 9 with instances give
        // back references -4 to 9, then -2 to 5 and -2 to 9. Class objects of classes without
        // instances get no marker.
        final IntSet set = new HashIntSet();

        for (ObjectInfoRecord ref : telemetryRecords) {
            set.add((int) ref.getTarget());
        }

        for (Map.Entry<ClassInfo, ClassObject> entry : getClassItems().entrySet()) {
            if (entry.getKey().getInstanceIds() != null && entry.getKey().getInstanceIds().size() > 0) {
                int target = (int) entry.getValue().getId();
                int id = set.includes(target) ? -4 : -3;
                backrefIndex.addReference(id, target, false);
            }
        }
        IntIterator iterator = set.iterator();
        while (iterator.hasNext()) {
            int ref = iterator.next();
            backrefIndex.addReference(ROOT_OUTGOING, ref, false);
        }
    }

    public void setRetainedSizes(RetainedSizes retainedSizes) {
        this.retainedSizes = retainedSizes;
    }

    /**
     * Used when needsReindexing holds. The main set collected in tempStore is rebuilt in id order
     * inside setStore and replaces result set 0, which must already exist. The temporary store is
     * then closed and replaced with a fresh one. The back-reference index is renumbered with the
     * same order, so the set and the index agree on item ids.
     */
    protected void buildDominators() throws IOException {
        resetInstanceCounts(0);
        final IdOrder indices = new IdOrder(getHeapItemCount());
        this.resultSets.set(0, this.heapIndex.createOrderedSet(indices, this.setStore));
        try {
            this.tempStore.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        createTempSetStore();
        clearStores();
        this.backrefIndex.applyOrder(indices);
    }

    private void clearStores() throws IOException {
        this.instanceStore.finish();
        this.setStore.finish();
    }

    public long getDumpLength() {
        return this.endOffset - this.startOffset;
    }

    public boolean isComputeRetained() {
        return this.computeRetained;
    }

    /**
     * Example: computeRetained true, requiresFullIndex false and all four ignore flags true give
     * false; turning ignoreWeak off makes it true. With computeRetained false the result is always
     * false.
     */
    public boolean needsReindexing() {
        return this.computeRetained && (requiresFullIndex() ||
                !this.ignoreSoft ||
                !this.ignoreWeak ||
                !this.ignorePhantom ||
                !this.ignoreFinalizer);
    }

    protected boolean shouldComputeDominators() {
        // The system property "zendeno.skipRetained" turns dominator calculation off regardless
        // of the options.
        return this.computeRetained && this.computeDominator &&
                !Boolean.getBoolean("zendeno.skipRetained");
    }

    /**
     * Reads main.dat in exactly the order saveAnalysis writes it, so any change to one must be
     * mirrored in the other. setIdSizes runs first because it decides whether per-class ids appear
     * in the class records.
     */
    protected void loadSnapshot() throws IOException {
        final File indexFile = new File(this.analysisDir, "main.dat");
        try (ProtocolInputStream stream = new ProtocolInputStream(new BufferedInputStream(new FileInputStream(indexFile)))) {
            int majorVersion = stream.readInt();
            setIdSizes(majorVersion, stream.readInt());
            stream.setVersion(majorVersion);
            this.heapChunks.read(stream);
            this.keepUnreachable = stream.readBoolean();
            this.computeRoots = stream.readBoolean();
            this.cacheReferences = stream.readBoolean();
            this.computeRetained = stream.readBoolean();
            this.ignoreSoft = stream.readBoolean();
            this.ignoreWeak = stream.readBoolean();
            this.ignorePhantom = stream.readBoolean();
            this.ignoreFinalizer = stream.readBoolean();
            this.computeDominator = stream.readBoolean();
            this.partialView = stream.readBoolean();
            this.focusTag = stream.readInt();
            // idSize is stored after the flags. mergeRoot comes back as -1 when a merge root was
            // set on save, and as 0 otherwise.
            this.idSize = stream.readInt();
            this.mergeRoot = stream.readInt();
            this.hasCycle = stream.readBoolean();
            this.heapKind = HeapKind.fromId(stream.readInt());

            this.allocationSettings.read(stream, 66);

            readAdditionalData(stream);
            // The format version is pushed to every class before the class records are read.
            this.dumpReader.classRegistry().forEachClassDesc(h -> h.setFormatVersion(getVersion()));
            this.setStore = BlockStore.open(new File(this.analysisDir, "sets.dat"));
            this.instanceStore = BlockStore.open(new File(this.analysisDir, "instances.dat"));
            this.blockCache = new BlockIntList.BlockAllocator(BLOCK_SIZE, this.instanceStore);

            loadRootClasses();

            // Result sets must be read after the stores open, because they live in setStore.
            // firstResults comes first and result set 0 second. createRootClassSet then builds the
            // indexes without replacing the loaded firstResults.
            firstResults = ObjectPage.read(stream, this, setStore);

            this.resultSets.add(ObjectPage.read(stream, this, setStore));
            createRootClassSet();

            // Class records are keyed by encoded class id. Records for classes the registry does
            // not know are skipped, so the stream stays aligned. A class id follows each record
            // only when idToClass exists, matching saveAnalysis, and 0 means no id was assigned.
            int classCount = stream.readInt();
            final ClassDescRegistry registry = dumpReader.classRegistry();
            for (int i = 0; i < classCount; i++) {
                ClassInfo descriptor = registry.getClassDesc(
                        decodeId(stream.readLong()));
                if (descriptor == null) {
                    ClassInfo.skip((DataInput) stream);
                } else {
                    descriptor.read(stream, this, this.blockCache);
                }
                if (this.idToClass != null) {
                    int id = stream.readInt();
                    if (id != 0) {
                        this.idToClass.put(id, descriptor);
                        this.classIds.put(descriptor, id);
                    }
                }
            }
            // Restores both directions of the registered-address table from the same entries.
            int mapSize = stream.readInt();
            for (int i = 0; i < mapSize; i++) {
                int id = stream.readInt();
                long key = stream.readPackedLong();
                this.idToAddress.put(id, key);
                this.addressToId.put(key, id);
            }
            int recordCount = stream.readInt();
            for (int i = 0; i < recordCount; i++) {
                this.telemetryRecords.add(createRecord().read(stream, this));
            }
            int classItems = stream.readInt();
            for (int i = 0; i < classItems; i++) {
                ClassInfo descriptor = registry.getClassDesc(
                        decodeId(stream.readLong()));
                ClassObject item = new ClassObject(getObjectResolver(), this, stream);
                this.classItems.put(descriptor, item);
                onItemScanned(item);
            }
        }
        checkpoint();

        // initial.dat holds per-class counts as repeated entries of true, class id, count and
        // shallow size, ended by false, as writeInitialCounts writes them. Ids that match no class
        // are skipped.
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(
                new FileInputStream(new File(this.analysisDir, "initial.dat"))))) {
            while (data.readBoolean()) {
                int id = data.readInt();
                long instanceCount = data.readLong();
                long shallowSize = data.readLong();
                ClassInfo lookup = getClassById(id);
                if (lookup != null) {
                    lookup.getInstancesInfo().setInstanceCount(instanceCount);
                    lookup.getInstancesInfo().setShallowSize(shallowSize);
                }
            }
        }
        // checkpoint lets the dump reader cancel the load between stages.
        checkpoint();

        // Each optional file is loaded only if present. A stored analysis without dominators, an
        // address index or retained sizes still opens, with those features off.
        if (new File(this.analysisDir, "dominator.dat").isFile()) {
            this.dominatorTree = new DominatorTree(this);
        }
        checkpoint();

        final File addressFile = new File(this.analysisDir, "address.dat");
        if (addressFile.isFile()) {
            addressTranslator = AddressIndex.load(pointerSize, getAddressPolicy(), addressFile, false);
        }
        checkpoint();

        final File retainedFile = new File(this.analysisDir, "retained.dat");
        if (retainedFile.isFile()) {
            this.retainedSizes = DominatorCalculator.createRetainedSizes(getHeapItemCount());
            this.retainedSizes.load(retainedFile);
        }
        checkpoint();

        // A new dump reader is opened for item reads. Class objects restored from main.dat need it
        // attached before they can read data.
        reader = DumpReader.open(dumpFile, startOffset, endOffset,
                isLittleEndian(), this);
        reader.setVersion(this.majorVersion, this.pointerSize);

        for (ClassObject item : classItems.values()) {
            item.setReader(this.reader);
        }
        listenerRegistry.init(this);
    }

    protected void readAdditionalData(ProtocolInputStream stream) throws IOException {
    }

    protected AddressIndex.AddressPolicy getAddressPolicy() {
        return AddressIndex.AddressPolicy.DEFAULT;
    }

    @Override
    public int getPointerSize() {
        return this.pointerSize;
    }

    protected void writeAdditionalData(ProtocolOutputStream stream) throws IOException {
    }

    /**
     * Writes main.dat and the auxiliary files. The finishing flag makes only the first call do
     * work, whether it comes from the background task, saveSnapshot or an external save.
     */
    public final void saveAnalysis() throws IOException {
        if (!this.finishing.compareAndSet(false, true)) {
            return;
        }

        this.analysisTask.setProgress(ProgressState.STORING_ANALYSIS, -1);
        ProtocolOutputStream stream = new ProtocolOutputStream(new BufferedOutputStream(new FileOutputStream(
                new File(this.analysisDir, "main.dat"))));
        try {
            stream.setVersion(this.majorVersion);
            stream.writeInt(this.majorVersion);
            stream.writeInt(this.pointerSize);
            this.heapChunks.write(stream);
            stream.writeBoolean(this.keepUnreachable);
            stream.writeBoolean(this.computeRoots);
            stream.writeBoolean(this.cacheReferences);
            stream.writeBoolean(this.computeRetained);
            stream.writeBoolean(this.ignoreSoft);
            stream.writeBoolean(this.ignoreWeak);
            stream.writeBoolean(this.ignorePhantom);
            stream.writeBoolean(this.ignoreFinalizer);
            stream.writeBoolean(this.computeDominator);
            stream.writeBoolean(this.partialView);
            stream.writeInt(this.focusTag);
            stream.writeInt(this.idSize);
            // Only whether a merge root was set is stored, as -1 or 0.
            stream.writeInt(this.mergeRoot > 0 ? -1 : 0);
            stream.writeBoolean(this.hasCycle);
            stream.writeInt(this.heapKind.getId());

            this.allocationSettings.write(stream, 66);

            writeAdditionalData(stream);
            checkpoint();
            this.firstResults.write((DataOutput) stream);
            checkpoint();
            this.resultSets.get(0).write((DataOutput) stream);
            checkpoint();
            // Every class in the registry is written. Each is followed by its class id when
            // classIds exists, or 0 if none was assigned, the layout loadSnapshot reads.
            final ClassInfo[] classes =
                    this.dumpReader.classRegistry().getClassDescs();
            stream.writeInt(classes.length);
            for (ClassInfo descriptor : classes) {
                stream.writeLong(encodeId(descriptor.getId()));
                descriptor.write(stream, this);
                if (this.classIds != null) {
                    Integer id = this.classIds.get(descriptor);
                    stream.writeInt(id == null ? 0 : id);
                }
            }

            checkpoint();
            stream.writeInt(this.idToAddress.size());
            final IntLongIterator iterator = this.idToAddress.iterator();
            while (iterator.hasNext()) {
                iterator.next();
                stream.writeInt(iterator.getKey());
                stream.writePackedLong(iterator.getValue());
            }

            checkpoint();
            stream.writeInt(this.telemetryRecords.size());
            for (ObjectInfoRecord ref : this.telemetryRecords) {
                ref.write(stream, this);
            }

            checkpoint();
            stream.writeInt(this.classItems.size());
            for (Map.Entry<ClassInfo, ClassObject> entry : this.classItems.entrySet()) {
                stream.writeLong(encodeId(entry.getKey().getId()));
                entry.getValue().write(this, stream);
            }
            // main.dat is closed and stream nulled before the other files are written, so the
            // catch block closes it only while it is still open.
            stream.close();
            stream = null;

            checkpoint();
            this.backrefIndex.save();
            checkpoint();
            final DominatorTree tree = this.dominatorTree;
            if (tree != null) {
                tree.save();
            }
            checkpoint();
            if (this.retainedSizes != null) {
                this.retainedSizes.save(new File(this.analysisDir, "retained.dat"));
            }
            checkpoint();
            this.heapChunks.save(this.analysisDir);
            // The options written with the checker mirror the fields as prepareScan set them. The
            // checker data is written last, after every other file, for prepareAnalysisDir to
            // validate later.
            HeapDumpOptions2 options = new HeapDumpOptions2().
                    setCalculateRetainedSizes(this.computeRetained).
                    setRetainSoftReferences(this.ignoreSoft).
                    setRetainWeakReferences(this.ignoreWeak).
                    setRetainPhantomReferences(this.ignorePhantom).
                    setRetainFinalizerReferences(this.ignoreFinalizer).
                    setGc(this.computeDominator);
            new SnapshotChecker(this.recordingWriter, options,
                    createDumpCache()).write(
                    this.analysisDir);
            checkpoint();
        } catch (DumpDamagedException e) {
            if (stream != null) {
                stream.close();
            }
            throw e;
        }
    }

    /**
     * Gives the checker the dump region from startOffset to getEndOffset of the source file, the
     * same region prepareAnalysisDir validates against.
     */
    protected IOSupplier<SnapshotChecker.ByteSource> createDumpCache() {
        return () -> new SnapshotChecker.FileRegionSource(getSourceFile(), HeapAnalysis.this.startOffset, getEndOffset());
    }

    protected File getSourceFile() {
        return this.dumpFile;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void dispose() throws IOException {
        // Order: wait for STORING, then for the executor's scheduled saves, then close chunks and
        // resources. The directory is deleted only while usingTempDir is still true.
        waitForPhase(Analyses.Analysis.STORING);
        shutdownExecutor();
        this.heapChunks.close();
        releaseResources();
        if (usingTempDir) {
            FileUtils.delete(analysisDir, true);
        }
    }

    /**
     * Closes every resource that exists and tolerates fields that were never set. Store close
     * errors are printed, so the remaining resources are still closed. Tracked closeables are
     * closed under the set's lock.
     */
    public void releaseResources() {
        if (addressTranslator != null) {
            addressTranslator.release();
        }
        if (referrerCounts != null) {
            referrerCounts.close();
        }
        if (backrefIndex != null) {
            backrefIndex.close();
        }
        final DominatorTree tree = this.dominatorTree;
        if (tree != null) {
            tree.close();
        }

        if (retainedSizes != null) {
            retainedSizes.close();
        }
        for (ClassInfo descriptor : getClassStore().values()) {
            descriptor.release();
        }
        if (instanceStore != null) {
            try {
                instanceStore.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (tempStore != null) {
            try {
                tempStore.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (setStore != null) {
            try {
                setStore.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        closeHeapIndex();

        synchronized (this.closeableSet) {
            for (AutoCloseable closeable : this.closeableSet) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void closeHeapIndex() {
        if (reader != null) {
            reader.close();
        }
    }

    /**
     * Root classes come from the heap index. rootClass is set only when the lookup reports
     * success, but the map is kept either way.
     */
    protected void loadRootClasses() {
        final Map<HeapObjectType, ClassInfo> map =
                new HashMap<>();
        if (heapIndex.findRootClasses(map)) {
            rootClass = map.get(HeapObjectType.CLASS);
        }
        this.rootClasses = map;
    }

    public Map<ClassInfo, ClassObject> getClassItems() {
        return classItems;
    }

    public ObjectPage getFirstResults() {
        return firstResults;
    }

    public List<ObjectInfoRecord> getPendingReferences() {
        return this.telemetryRecords;
    }

    /**
     * A null address maps to NO_ID.
     */
    public int getItemIdForAddress(Long address) throws IOException {
        if (address == null) {
            return NO_ID;
        }
        return getItemId(address.longValue());
    }

    /**
     * Returns NO_ID whenever the address index was released or never loaded.
     */
    public int getItemId(long address) throws IOException {
        if (addressTranslator == null) {
            return NO_ID;
        }
        return addressTranslator.getId(address);
    }

    public RecordingWriter getDumpContext() {
        return recordingWriter;
    }

    public int getMapSize() {
        return referrerCounts.getSize();
    }

    public int getHeapItemCount() {
        return heapChunks.size();
    }

    public DominatorTree getDominatorTree() {
        return dominatorTree;
    }

    public boolean isPartial() {
        return this.partialView;
    }

    protected void addRecord(ObjectInfoRecord ref) throws IOException {
        this.telemetryRecords.add(ref);
    }

    public int getIdSize() {
        return this.idSize;
    }

    public boolean hasRetainedSizes() {
        return this.retainedSizes != null;
    }

    /**
     * Scans the dump twice. The first pass (TYPE_ONLY) registers every item with the chunk index
     * and reports 0 to 50 percent. initStoresTemp then sizes the address index from the item
     * count. The second pass (TYPE_AND_ID) maps each item's address to its chunk id and reports 50
     * to 100 percent. Example: at position 600 of a 1000-byte dump, the second pass reports 50 +
     * 600 * 50 / 1000 = 80.
     */
    protected void scanAllHeap() throws IOException {
        prepareScan();

        final long length = getDumpLength();

        scanHeap(ScanMode.TYPE_ONLY, new HeapVisitor() {
            @Override
            public void onItem(HeapItem item) throws IOException {
                reportProgress(ProgressState.SCANNING_HEAP_DUMP,
                        reader.getPosition() * 50L / length);
                heapChunks.add(item);
            }

            @Override
            public void onAddress(long address) throws IOException {
            }

            @Override
            public void onRecord(ObjectInfoRecord reference) {
                reportProgress(ProgressState.SCANNING_HEAP_DUMP,
                        reader.getPosition() * 50L / length);
            }
        }, null);

        initStoresTemp();

        scanHeap(ScanMode.TYPE_AND_ID, new HeapVisitor() {
            @Override
            public void onItem(HeapItem item) throws IOException {
                reportProgress(ProgressState.SCANNING_HEAP_DUMP,
                        50L + reader.getPosition() * 50L / length);
                addressTranslator.put(item.getId(), heapChunks.getId(item));
                HeapAnalysis.this.onItemScanned(item);
            }

            @Override
            public void onAddress(long address) throws IOException {
            }

            @Override
            public void onRecord(ObjectInfoRecord reference) {
                reportProgress(ProgressState.SCANNING_HEAP_DUMP,
                        50L + reader.getPosition() * 50L / length);
            }
        }, null);
        heapChunks.complete();
    }

    /**
     * Takes the first class object whose class is named java.lang.Class as rootClass; rootClasses
     * must already exist.
     */
    protected void onItemScanned(HeapItem item) {
        if (rootClass == null && item.getType() == HeapObjectType.CLASS) {
            ClassInfo descriptor = item.getClassInfo();
            if (descriptor != null && "java.lang.Class".equals(descriptor.getName())) {
                rootClass = descriptor;
                rootClasses.put(HeapObjectType.CLASS, descriptor);
            }
        }
    }

    /**
     * Copies only the options that are set and leaves field defaults otherwise. Each ignore flag
     * takes the matching retain option's enabled value as is, and saveAnalysis and applyOptions
     * hand the same values back.
     */
    private void prepareScan() {
        if (this.analysisOptions.getCalculateRetainedSizes() != null) {
            this.computeRetained = this.analysisOptions.getCalculateRetainedSizes().getEnabled();
        }
        if (this.analysisOptions.getRetainSoftReferences() != null) {
            this.ignoreSoft = this.analysisOptions.getRetainSoftReferences().getEnabled();
        }
        if (this.analysisOptions.getRetainWeakReferences() != null) {
            this.ignoreWeak = this.analysisOptions.getRetainWeakReferences().getEnabled();
        }
        if (this.analysisOptions.getRetainPhantomReferences() != null) {
            this.ignorePhantom = this.analysisOptions.getRetainPhantomReferences().getEnabled();
        }
        if (this.analysisOptions.getRetainFinalizerReferences() != null) {
            this.ignoreFinalizer = this.analysisOptions.getRetainFinalizerReferences().getEnabled();
        }
        if (this.analysisOptions.getGc() != null) {
            this.computeDominator = this.analysisOptions.getGc().getEnabled();
        }
    }

    protected boolean isMergeSkipped() {
        return false;
    }

    /**
     * Third, full scan that writes references and fills the main set. When reindexing, the set
     * goes to tempStore, since buildDominators later rebuilds it in setStore; otherwise it is
     * written straight to setStore. scanHeap must call refCounter.startItem for each item before
     * onItem, which the two checks enforce.
     */
    protected void initStores(final boolean skipFirstView, final boolean skipOthers) throws IOException {
        final ObjectPage addingResults = createStore(false,
                needsReindexing() ? this.tempStore : this.setStore);
        scanHeap(ScanMode.FULL, new HeapVisitor() {
            long count = 0L;
            int total = heapChunks.size();

            @Override
            public void onItem(HeapItem item) throws IOException {
                if (refCounter.currentItem != item) {
                    throw new RuntimeException("reference count not set for " + item + ", " + refCounter.address);
                }
                this.count += 1L;

                reportProgress(ProgressState.INITIALIZING_HEAP_DUMP,
                        this.count * 100L / this.total);

                // finishItem returns the chunk id that startItem computed. That id serves as the
                // packed-store index, the set entry id and the class instance id. A value of -1
                // means startItem was never called for this item.
                int refCount = refCounter.finishItem();
                if (refCount == -1) {
                    throw new RuntimeException("spv was not called for " + item.getClassInfo() + ", " + item.getType());
                }
                if (packedStore != null) {
                    packedStore.setLong((long) refCount,
                            HashUtil.encode(item.getSize(), DEFAULT_ID_BYTES));
                }
                // Example: with skipFirstView true and a partial view, an item tagged with
                // focusTag goes to firstResults and registerItem returns false. It then reaches
                // the main set only if skipOthers is false.
                if (registerItem(item, refCount, skipFirstView) || !skipOthers) {
                    addingResults.add(item, refCount);
                }
                addToClass(item, refCount, !isMergeSkipped());
            }

            @Override
            public void onAddress(long address) throws IOException {
                // Remembers the item's address; startItem passes it, adjusted, to the chunk
                // writer.
                refCounter.address = address;
            }

            @Override
            public void onRecord(ObjectInfoRecord reference) throws IOException {
                // Root records arrive with an address as target. Only those pointing at a scanned
                // item are kept, with the target replaced by the item's id.
                int targetId = addressTranslator.getId(reference.getTarget());
                if (targetId != NO_ID) {
                    reference.setTarget(targetId);
                    telemetryRecords.add(reference);
                }
            }
        }, refCounter);
        // Dropped once scanning ends, since the scanner is needed only during this scan.
        refCounter = null;

        this.hasCycle = detectCycle();

        heapChunks.finishScan();

        listenerRegistry.init(this);
    }

    // true if a class declares the same field name twice among its instance or its static fields
    private boolean detectCycle() {
        // Returns false on any exception, after printing it.
        try {
            final Set<Object> set = new HashSet<>();

            for (ClassInfo classDescriptor : classItems.keySet()) {
                set.clear();
                if (classDescriptor.getInstanceFields() != null) {
                    for (FieldDescriptor field : classDescriptor.getInstanceFields()) {
                        if (!set.add(field.getName())) {
                            return true;
                        }
                    }
                }
                set.clear();
                if (classDescriptor.getStaticFields() != null) {
                    for (FieldDescriptor field : classDescriptor.getStaticFields()) {
                        if (!set.add(field.getName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    public boolean hasCycle() {
        return this.hasCycle;
    }

    /**
     * Iterates all object fields for the given item ID.
     *
     * @param itemId the ID of the item to iterate
     * @param writer the field visitor which is called for each relevant field
     * @throws IOException in case of i/o error
     */
    public void visitFields(int itemId, FieldVisitor writer)
            throws IOException {
        // Ids that belong to no chunk are ignored without visiting anything.
        final Chunk chunk = heapChunks.getChunk(itemId);
        if (chunk != null) {
            chunk.visit(itemId, writer);
        }
    }

    /**
     * Returns the handle of a heap item.
     *
     * @param itemId    the item id
     * @return the handle or null if not found
     * @throws IOException in case of i/o error
     */
    public ItemHandle getHandle(int itemId) throws IOException {
        final Chunk chunk = heapChunks.getChunk(itemId);
        if (chunk != null) {
            return chunk.getHandle(itemId, true);
        }
        return null;
    }

    public MergeHandler getMergeHandler() {
        return mergeHandler;
    }

    /**
     * Returns 0 when the id belongs to no chunk.
     */
    public int getItemClassIndex(int itemId) {
        final Chunk chunk = heapChunks.getChunk(itemId);
        if (chunk != null) {
            return chunk.getClassIndex(itemId);
        }
        return 0;
    }

    public int registerAddress(long address) {
        return getOrRegisterId(address, true);
    }

    /**
     * Address 0 always maps to id 0, and a stored 0 is read as absent. With register true, an
     * unknown address gets the next id; without it, NO_ID is returned. Example: registering
     * addresses A then B yields 1 and 2, and A again yields 1.
     */
    private int getOrRegisterId(long address, boolean register) {
        if (address == 0) {
            return 0;
        }
        int id = addressToId.get(address);
        if (id == 0) {
            if (register) {
                id = this.nextId++;
                addressToId.put(address, id);
                this.idToAddress.put(id, address);
            } else {
                id = NO_ID;
            }
        }
        return id;
    }

    public boolean supportsMerge() {
        return false;
    }

    private void track(AutoCloseable closeable) {
        synchronized (this.closeableSet) {
            this.closeableSet.add(closeable);
        }
    }

    private void untrack(AutoCloseable closeable) {
        synchronized (this.closeableSet) {
            this.closeableSet.remove(closeable);
        }
    }

    /**
     * The callback given to the chain receives the chain's previous target. That target is closed
     * and removed from the tracked set, then the new target is tracked so releaseResources closes
     * it.
     */
    public void replaceTracked(Closer<AutoCloseable> chain, AutoCloseable target) {
        chain.replace(target, track -> {
            if (track != null) {
                try {
                    track.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                untrack(track);
            }
            track(target);
        });
    }

    public void trackLatest(AutoCloseable target) {
        replaceTracked(closeChainSet, target);
    }

    public ResultCache createResultCache() {
        return new DefaultResultCache(supportsMerge());
    }

    public boolean isLegacyFormat() {
        return false;
    }

    /**
     * Field writer used by initStores. For each item it opens the owning chunk's reference writer,
     * records every outgoing reference there, and adds a back reference for targets that resolve
     * to an item.
     */
    protected class ReferenceScanner extends FieldWriter {
        private int currentId = -1;
        public long address;
        public HeapItem currentItem;
        private ReferenceWriter writer;

        @Override
        public void writeReference(HeapItem source, long target, boolean array,
                int offset) throws IOException {
            int targetId = addressTranslator.getId(target);
            // Every reference goes to the chunk writer, unresolved ones as NO_ID, but only
            // resolved targets enter the back-reference index.
            this.writer.addReference(targetId, offset, array);
            if (targetId != NO_ID) {
                backrefIndex.addReference(currentId, targetId, array);
            }
        }

        @Override
        public boolean accepts(HeapObjectType type) {
            return true;
        }

        @Override
        public void startItem(HeapItem item, int itemId) throws IOException {
            this.currentItem = item;
            currentId = heapChunks.getId(item);
            writer = heapChunks.getChunk(currentId).getWriter();
            // address is the value last set through the visitor's onAddress.
            writer.start(currentId, item, itemId, adjustAddress(item, address));
        }

        public int finishItem() throws IOException {
            writer.finish();
            final int result = currentId;
            // Resetting to -1 lets initStores detect a following item whose startItem call was
            // missed.
            currentId = -1;
            return result;
        }
    }

    protected long adjustAddress(HeapItem item, long referenceValue) {
        return referenceValue;
    }

    public boolean isKeepUnreachable() {
        return this.keepUnreachable;
    }

    public boolean isComputeRoots() {
        return this.computeRoots;
    }

    @Override
    public AllocationSettings getHeader() {
        return this.allocationSettings;
    }

    public boolean isLittleEndian() {
        return this.dumpReader.getByteOrder() == ClientBase.Endianness.LITTLE;
    }

    /**
     * Object arrays are read with the caller's writer so their elements reach it; all other types
     * are read without one.
     */
    public HeapItem loadItem(HeapObject instance, FieldWriter writer) throws IOException {
        int id = (int) instance.getId();
        if (instance.getType() == HeapObjectType.OBJECT_ARRAY) {
            return readItem(id, writer);
        }
        return loadItem(instance);
    }

    public HeapItem loadItem(HeapObjectType type, int itemId) throws IOException {
        if (type == HeapObjectType.OBJECT_ARRAY) {
            return readItem(itemId, (FieldWriter) null);
        }
        return loadItem(itemId);
    }

    public HeapItem loadItem(int itemId) throws IOException {
        return readItem(itemId, (FieldWriter) null);
    }

    public HeapItem loadItem(HeapObject instance) throws IOException {
        return readItem((int) instance.getId(), (FieldWriter) null);
    }

    /**
     * Seeks the shared reader to the item's offset and reads the item fully without flushing.
     * Returns null for ids outside every chunk.
     */
    protected HeapItem readItem(int itemId, FieldWriter writer) throws IOException {
        final Chunk chunk = getChunk(itemId);
        if (chunk == null) {
            return null;
        }
        final Chunk.Location context = chunk.getLocation(itemId);
        this.reader.seek(context.getOffset());
        return readCurrentItem(ScanMode.FULL, context.isIncremental(), writer, false);
    }

    protected final Chunk getChunk(int itemId) {
        if (itemId < 0) {
            return null;
        }
        return heapChunks.getChunk(itemId);
    }

    /**
     * Reads and creates a heap item from the current dump file position.
     *
     * @param level        the creation level
     * @param incremental  passed on to the item reader
     * @param fieldCounter an optional field writer
     * @return the heap item
     */
    protected final HeapItem readCurrentItem(ScanMode level, boolean incremental,
            FieldWriter fieldCounter) throws IOException {
        return readCurrentItem(level, incremental, fieldCounter, true);
    }

    private HeapItem readCurrentItem(ScanMode level, boolean incremental,
            FieldWriter fieldCounter, boolean flush) throws IOException {
        // The offset is taken before reading, so a failure can be logged with the position of the
        // item that broke.
        final long offset = this.reader.getPosition();
        try {
            return itemReader.read(this, lookup, level, incremental, fieldCounter, flush);
        } catch (RuntimeException | IOException e) {
            System.err.println(e + " at " + offset);
            throw e;
        }
    }

    /**
     * Counts one instance and its size on the class it is tallied under. Class objects always go
     * to the java.lang.Class root class, and items without a class go to the root class of their
     * type. Returns null, counting nothing, when no class is found or an instance's class is
     * ignored.
     */
    public ClassInfo countInstance(HeapObject instance) throws IOException {
        ClassInfo descriptor = instance.getClassInfo();
        if (descriptor == null) {
            descriptor = rootClasses.get(instance.getType());
        }
        if (instance.getType() == HeapObjectType.CLASS) {
            descriptor = rootClasses.get(HeapObjectType.CLASS);
        }
        if (descriptor == null || (instance.getType() == HeapObjectType.INSTANCE && descriptor.isIgnored())) {
            return null;
        }
        final ClassInstancesInfo lookup = descriptor.getInstancesInfo();
        lookup.addInstance(instance.getSize());
        return descriptor;
    }

    /**
     * Decides whether an item belongs to the main set and tallies it. Class objects are cloned,
     * attached and stored in classItems under their own class before being tallied as
     * java.lang.Class. The type argument is passed on as the id for firstResults.
     */
    public final boolean registerItem(HeapObject instance, int type,
            boolean predicate) throws IOException {
        ClassInfo descriptor = instance.getClassInfo();
        if (descriptor == null) {
            descriptor = rootClasses.get(instance.getType());
        }
        if (instance instanceof ClassObject) {
            final ClassObject cls = (ClassObject) ((ClassObject) instance).clone();
            cls.attach(this);
            classItems.put(descriptor, cls);

            descriptor = rootClasses.get(HeapObjectType.CLASS);
        } else if (instance.getType() == HeapObjectType.CLASS) {
            descriptor = rootClasses.get(HeapObjectType.CLASS);
        }

        // Order of checks: focus-tagged items in a partial view go to firstResults and are not
        // tallied. Instances of missing or ignored classes are excluded. Everything else with a
        // class is tallied and kept.
        if (predicate && this.partialView && instance.getTag() == this.focusTag) {
            firstResults.add(instance, type);
            return false;
        } else if (instance.getType() == HeapObjectType.INSTANCE && (descriptor == null || descriptor.isIgnored())) {
            return false;
        } else if (descriptor != null) {
            descriptor.getInstancesInfo().addInstance(instance.getSize());
        }
        return true;
    }

    public boolean isCacheReferences() {
        return this.cacheReferences;
    }

    /**
     * Translates between raw dump ids and the encoded form. saveAnalysis encodes class ids and
     * loadSnapshot decodes them.
     */
    public long decodeId(long id) {
        return idTranslator.decode(id);
    }

    /**
     * Inverse of getOrRegisterId; id 0 gives address 0.
     */
    public long getAddress(int id) {
        if (id == 0) {
            return 0;
        }
        return idToAddress.get(id);
    }

    public long encodeId(long id) {
        return idTranslator.encode(id);
    }

    protected Collection<? extends ClassObject> getHeapItems() {
        return classItems.values();
    }

    public File getAnalysisDir() {
        return this.analysisDir;
    }

    /**
     * Precondition of the second scan pass. It completes the chunk index and rejects dumps with
     * fewer than two items as corrupt. It then sizes the address index by item count and builds
     * the indexes that createRootClassSet owns.
     */
    private void initStoresTemp() throws IOException {
        heapChunks.complete();
        if (heapChunks.size() < 2) {
            throw new IOException("Could not read heap dump. It seems that the data is corrupted.");
        }
        addressTranslator = AddressIndex.create(pointerSize, getAddressPolicy(),
                heapChunks.size());
        createRootClassSet();

        refCounter = new ReferenceScanner();
        // packedStore gets one slot per id map entry plus one. If memory runs out it stays null,
        // and both initStores and the dominator step proceed without it.
        if (shouldComputeDominators()) {
            try {
                this.packedStore = new LongArray(getMapSize() + 1);
            } catch (OutOfMemoryError ignored) {
            }
        }
    }

    /**
     * Creates the shared indexes over the opened chunk index. firstResults is created empty only
     * when loadSnapshot has not already read one.
     */
    private void createRootClassSet() throws IOException {
        this.backrefIndex = new BackReferenceIndex(this);
        this.chronoBuilder = new ChronoBuilder(this);
        this.stringTable = createStringTable();
        this.mergeHandler = new MergeHandler(this);

        heapChunks.open(this.analysisDir, this);
        this.referrerCounts = new IdMapFile(heapChunks.size(), new File(this.analysisDir, "map.dat"));

        if (firstResults == null) {
            firstResults = ObjectPage.create(-1, false, this, setStore);
        }
    }

    protected StringTable createStringTable() {
        return new StringTable(this);
    }

    /**
     * Also updates an already opened reader. Version 4 uses class descriptor ids directly as class
     * ids; any other version gets maps for sequential ids.
     */
    protected final void setIdSizes(int majorVersion, int pointerSize) {
        this.majorVersion = majorVersion;
        this.pointerSize = pointerSize;
        if (reader != null) {
            reader.setVersion(majorVersion, pointerSize);
        }
        if (!isFourByteId(majorVersion)) {
            this.idToClass = new Int2ObjectOpenHashMap<>();
            this.classIds = new HashMap<>();
        }
    }

    protected boolean isFourByteId(int majorVersion) {
        return majorVersion == 4;
    }

    /**
     * Returns the numeric identifier for a given class.
     *
     * @param cls the class
     * @return the identifier
     */
    public int getClassId(ClassInfo cls) {
        // Null yields 0. Without maps, the class's own id is cast to int; otherwise ids are
        // assigned on first request from 1 upward. Example: the first class seen gets 1, the next
        // gets 2, and the first again gets 1.
        if (cls == null) {
            return 0;
        }
        if (this.classIds == null) {
            return (int) cls.getId();
        }
        Integer id = this.classIds.get(cls);
        if (id == null) {
            this.classIds.put(cls, id = this.nextClassId++);
            this.idToClass.put(id, cls);
        }
        return id;
    }

    /**
     * Returns the class for the given id.
     *
     * @param id
     *         the class id
     * @return the class
     */
    public ClassInfo getClassById(int id) {
        // Inverse of getClassId: either a class store lookup by raw id or a lookup in the
        // assigned-id map.
        if (this.idToClass == null) {
            return getClassStore().get(id);
        }
        return this.idToClass.get(id);
    }

    @Override
    public int getVersion() {
        return this.majorVersion;
    }

    public DumpReader getHeapReader() {
        return this.reader;
    }

    /**
     * Keys are the class objects' item ids, skipping -1. Incoming-reference handling uses it to
     * find the class object for an item.
     */
    public Int2ObjectMap<ClassObject> getItemsByAddress() {
        if (this.itemsByAddress == null) {
            this.itemsByAddress = new Int2ObjectOpenHashMap<>();
            for (ClassObject item : getHeapItems()) {
                if (item != null && item.getId() != -1) {
                    this.itemsByAddress.put((int) item.getId(), item);
                }
            }
        }
        return this.itemsByAddress;
    }

    /**
     * Keys are the ids of the described classes, which createIdSet uses for CLASS_ID queries.
     */
    public Long2ObjectMap<ClassObject> getItemsByObjectId() {
        if (this.itemsByObjectId == null) {
            this.itemsByObjectId = new Long2ObjectOpenHashMap<>();
            for (ClassObject item : getHeapItems()) {
                if (item != null && item.getClassInfo() != null) {
                    this.itemsByObjectId.put(item.getClassInfo().getId(), item);
                }
            }
        }
        return this.itemsByObjectId;
    }

    public IdMapFile getIdMap() {
        return referrerCounts;
    }

    public ObjectPage getResultSet(int no) {
        return this.resultSets.get(no);
    }

    /**
     * Sets made here live in tempStore.
     */
    public ObjectPage createSet(boolean full) {
        return createStore(full, this.tempStore);
    }

    public IntCollection createIntCollection(int id) {
        return new BlockIntList(new BlockIntList.BlockAllocator(id, this.tempStore));
    }

    /**
     * When no set exists yet, instance counts are reset and mergeRoot is set to 0. The new set's
     * number is the list size before adding, so numbers stay equal to list positions.
     */
    public ObjectPage createStore(boolean sortAfterCreation, BlockStore store) {
        if (this.resultSets.size() == 0) {
            resetInstanceCounts(0);
        }

        final ObjectPage result = ObjectPage.create(this.resultSets.size(), sortAfterCreation, this,
                store);
        this.resultSets.add(result);
        return result;
    }

    private DataResult createItemResult(int itemId) throws IOException {
        final HeapItem item = getFullItem(itemId, true);
        return new DataResult(item);
    }

    /**
     * Called when a chunk of items from the heap was loaded.
     *
     * @param items the item batch
     */
    public void onItemsLoaded(List<HeapItem> items) {
    }

    /**
     * Called after a heap item was loaded from the dump reader.
     *
     * @param item the item which was loaded
     */
    protected void onItemLoaded(HeapItem item) {
    }

    /**
     * Returns the requested item from a given item id.
     *
     * @param itemId the item id
     * @return the item or null if it was not found
     */
    public HeapItem getItem(int itemId, boolean initIncoming) throws IOException {
        final Chunk chunk = heapChunks.getChunk(itemId);
        if (chunk != null) {
            return createItem(chunk.getHandle(itemId, true), initIncoming);
        } else {
            return null;
        }
    }

    /**
     * Class handles resolve to the stored ClassObject, instances to an InstanceItem, and
     * everything else to an ArrayItem. The retained size is filled only if initIncoming is set.
     */
    public HeapItem createItem(ItemHandle handle, boolean initIncoming) throws IOException {
        final HeapItem result;
        if (handle.getType() == HeapObjectType.CLASS) {
            result = getClassItems().get(handle.getClassInfo());
        } else if (handle.getType() == HeapObjectType.INSTANCE) {
            result = new InstanceItem(this.lookup, handle);
        } else {
            result = new ArrayItem(this.lookup, handle, this.cacheReferences);
        }
        result.setReader(this.reader);
        if (initIncoming) {
            result.setRetainedSize(getRetainedSize((int) handle.getId()));
        }
        return result;
    }

    /**
     * Returns 0 for negative ids and when no retained sizes exist.
     */
    public final long getRetainedSize(int id) throws IOException {
        if (id >= 0 && this.retainedSizes != null) {
            return this.retainedSizes.get(id);
        }
        return 0L;
    }

    /**
     * Builds a fully populated item. Instances preload their data only when cacheReferences is on.
     * Remaining types are read from the dump and cloned with the requested id, falling back to a
     * lazy ArrayItem when nothing loads or caching is off. onItemLoaded fires only for uncached
     * items requested with initIncoming.
     */
    public HeapItem getFullItem(final int itemId, final boolean initIncoming) throws IOException {
        final ItemHandle handle = getHandle(itemId);
        if (handle == null) {
            return null;
        }

        final HeapItem result;
        if (handle.getType() == HeapObjectType.CLASS) {
            result = createItem(handle, false);
        } else if (handle.getType() == HeapObjectType.OBJECT_ARRAY) {
            result = new ArrayItem(this.lookup, handle, this);
        } else if (handle.getType() == HeapObjectType.INSTANCE) {
            final HeapItem loaded;
            if (this.cacheReferences) {
                loaded = loadItem(handle);
            } else {
                loaded = null;
            }
            result = new InstanceItem(this.lookup, handle,
                    this, loaded);
        } else if (this.cacheReferences) {
            final HeapItem loaded = loadItem(handle);
            if (loaded != null) {
                final HeapItem clone = (HeapItem) loaded.clone();
                clone.setId(itemId);
                result = clone;
            } else {
                result = new ArrayItem(this.lookup, handle, false);
            }
        } else {
            result = new ArrayItem(this.lookup, handle, false);
        }

        result.setReader(this.reader);
        result.setRetainedSize(getRetainedSize(itemId));

        if (!this.cacheReferences && initIncoming) {
            onItemLoaded(result);
        }
        return result;
    }

    /**
     * PagedList throws LimitReachedException once its window is full, which ends the visit early
     * and marks the result as truncated. Filter ids restrict the targets; null means all targets.
     */
    private ReferencesResult getOutgoingReferences(ReferencesQuery ref) throws IOException {
        final PagedList result = new PagedList<>(ref.getStart(), ref.getLimit());
        try {
            final IntSet referenceSet;
            if (ref.getFilterIds() == null) {
                referenceSet = null;
            } else {
                referenceSet = new HashIntSet();
                for (Long targetId : ref.getFilterIds()) {
                    referenceSet.add(targetId.intValue());
                }
            }
            visitFields((int) ref.getItemId(),
                    new FieldVisitor() {
                        private HeapItem source;

                        @Override
                        public boolean visitItem(ItemHandle handle) throws IOException {
                            // Class objects report their static references, constants, interfaces,
                            // loader and superclass instead, and returning false stops further
                            // field visits.
                            if (handle.getType() == HeapObjectType.CLASS) {
                                addClassReferences((Collection) result,
                                        getClassItems().get(handle.getClassInfo()),
                                        referenceSet);
                                return false;
                            }
                            this.source = createItem(handle, false);
                            return true;
                        }

                        @Override
                        public boolean visitReference(int target, int offset,
                                boolean array) throws IOException {
                            if (isAccepted(target, referenceSet)) {
                                FieldReference entry = new FieldReference(source, source.getReferenceType(), offset);
                                entry.setTarget(getItem(target, false));
                                ((Collection) result).add(entry);
                            }
                            return true;
                        }
                    });
        } catch (PagedList.LimitReachedException e) {
            return new ReferencesResult(result, true, true);
        }
        return new ReferencesResult(result, true, false);
    }

    /**
     * Walks the item's back references. Marker referrers expand into root records or class
     * instances, and ordinary referrers are rescanned for fields pointing at the item. Collection
     * for merging runs in finally, so a truncated page is still handed to the merge handler.
     */
    private ReferencesResult getIncomingReferences(ReferencesQuery ref) throws IOException {
        final PagedSet<HeapEntry> result = new PagedSet<>(ref.getStart(), ref.getLimit());
        try {
            try {
                final IntIterator iterator = getReferrers((int) ref.getItemId(), true);
                while (iterator.hasNext()) {
                    int srcId = iterator.next();
                    boolean isRoot = false;
                    if (isSpecialRoot(srcId)) {
                        addRootReferences((int) ref.getItemId(), result);
                        isRoot = true;
                    }
                    if (isOtherRoot(srcId)) {
                        addClassInstances(ref, result);
                        isRoot = true;
                    }
                    if (!isRoot) {
                        addReferencesFrom(result, srcId, (int) ref.getItemId(), false);
                    }
                }
            } finally {
                if (ref.isCollectForMerge()) {
                    mergeHandler.collect(result);
                }
            }
        } catch (PagedSet.LimitReachedException e) {
            return new ReferencesResult(result, false, true);
        }
        return new ReferencesResult(result, false, false);
    }

    /**
     * The item is a class object; each instance of its class is listed as an INSTANCE_OF_CLASS
     * referrer.
     */
    private void addClassInstances(ReferencesQuery ref, Set<HeapEntry> result) throws IOException {
        final ClassObject item = getItemsByAddress().get((int) ref.getItemId());
        if (item != null && item.getClassInfo() != null && item.getClassInfo().getInstanceIds() != null) {
            final IntIterator enumerator = item.getClassInfo().getInstanceIds().iterator();
            while (enumerator.hasNext()) {
                int id = enumerator.next();
                HeapItem inst = getItem(id, false);
                if (inst != null) {
                    result.add(new HeapEntry(ReferenceType.INSTANCE_OF_CLASS,
                            item.getClassInfo().getId(), 0, 0, inst));
                }
            }
        }
    }

    /**
     * Finds which fields of referrer id point at itemId. With inspect true and itemId a class
     * object, instances of that class also show up as INSTANCE_OF_CLASS entries. One entry is
     * added per matching field, so an object referring twice yields two entries.
     */
    public void addReferencesFrom(final Collection<HeapEntry> result, int id,
            final int itemId, final boolean inspect) throws IOException {
        final ClassObject item = inspect ? getItemsByAddress().get(itemId) : null;
        final ClassInfo cls;
        if (item != null) {
            cls = item.getClassInfo();
        } else {
            cls = null;
        }
        visitFields(id, new FieldVisitor() {
            private HeapItem source;

            @Override
            public boolean visitItem(ItemHandle handle) throws IOException {
                // Class referrers delegate static references to the class object and stop the
                // visit.
                if (handle.getType() == HeapObjectType.CLASS) {
                    final ClassObject sameClass = getClassItems().get(
                            handle.getClassInfo());
                    if (sameClass != null) {
                        if (cls != null && cls.isIgnored()) {
                            result.add(new HeapEntry(ReferenceType.INSTANCE_OF_CLASS,
                                    cls.getId(), 0, 0,
                                    sameClass));
                        }
                        sameClass.addReferencesTo(itemId, result);
                    }

                    return false;
                }

                this.source = createItem(handle, false);
                if (cls != null && cls.getId() == this.source.getClassId()) {
                    result.add(new HeapEntry(ReferenceType.INSTANCE_OF_CLASS,
                            cls.getId(), 0, 0, this.source));
                }
                return true;
            }

            @Override
            public boolean visitReference(int target, int offset,
                    boolean array) throws IOException {
                if (target == itemId) {
                    HeapEntry reference = new HeapEntry(
                            this.source.getReferenceType(), this.source.getClassId(),
                            0, offset, this.source);
                    result.add(reference);
                }
                return true;
            }
        });
    }

    private void addClassReferences(Collection<HeapEntry> result, ClassObject classItem,
            IntSet referenceSet) throws IOException {
        final List<FieldDescriptor> fieldDescriptors = classItem.getClassInfo().getStaticFields();

        // Without static field descriptors, every static value is treated as a reference.
        // Otherwise only reference fields are checked, followed by constants, interfaces, the
        // class loader and the superclass.
        if (fieldDescriptors == null) {
            for (int fieldNumber = 0; fieldNumber < classItem.getStaticValues().size(); fieldNumber++) {
                int target = (int) (long) classItem.getStaticValues().get(fieldNumber);
                if (isAccepted(target, referenceSet)) {
                    FieldReference entry = new FieldReference(classItem,
                            ReferenceType.STATIC_FIELD, fieldNumber);
                    entry.setTarget(getItem(target, false));
                    result.add(entry);
                }
            }
        } else {
            for (int fieldNumber = 0; fieldNumber < classItem.getStaticValues().size(); fieldNumber++) {
                if (fieldDescriptors.get(fieldNumber).isReference()) {
                    int target = (int) (long) classItem.getStaticValues().get(fieldNumber);
                    if (isAccepted(target, referenceSet)) {
                        FieldReference entry = new FieldReference(classItem,
                                ReferenceType.STATIC_FIELD, fieldNumber);
                        entry.setTarget(getItem(target, false));
                        result.add(entry);
                    }
                }
            }

            for (int constantNumber = 0; constantNumber < classItem.getConstants().size(); constantNumber++) {
                int constantTarget = (int) ((ConstantEntry) classItem.getConstants().get(constantNumber)).getValue();
                if (isAccepted(constantTarget, referenceSet)) {
                    FieldReference entry = new FieldReference(classItem,
                            ReferenceType.CONSTANT, constantNumber);
                    entry.setTarget(getItem(constantTarget, false));
                    result.add(entry);
                }
            }

            for (int indexOfInterface = 0; indexOfInterface < classItem.getInterfaces().size(); indexOfInterface++) {
                int interfaceTarget = (int) ((SimpleLongValue) classItem.getInterfaces().get(indexOfInterface)).getValue();
                if (isAccepted(interfaceTarget, referenceSet)) {
                    FieldReference entry = new FieldReference(classItem,
                            ReferenceType.INTERFACES,
                            indexOfInterface);
                    entry.setTarget(getItem(interfaceTarget, false));
                    result.add(entry);
                }
            }

            int classLoaderTarget = (int) classItem.getClassLoader().getValue();
            if (isAccepted(classLoaderTarget, referenceSet)) {
                FieldReference entry = new FieldReference(classItem,
                        ReferenceType.CLASS_LOADER, 0);
                entry.setTarget(getItem(classLoaderTarget, false));
                result.add(entry);
            }

            final ClassInfo superClass = classItem.getClassInfo().getSuperClass();
            if (superClass != null) {
                ClassObject superClassItem = classItems.get(superClass);
                if (superClassItem != null &&
                        isAccepted((int) superClassItem.getId(), referenceSet)) {
                    FieldReference entry = new FieldReference(classItem,
                            ReferenceType.SUPERCLASS, 0);
                    entry.setTarget(getItem((int) superClassItem.getId(), false));
                    result.add(entry);
                }
            }
        }
    }

    /**
     * Example: target 42 with filter {7, 42} is accepted, while target NO_ID never is.
     */
    private boolean isAccepted(int target, IntSet referenceSet) {
        return target != NO_ID &&
                (referenceSet == null || referenceSet.contains(target));
    }

    /**
     * Adds the root references that point to the given item.
     *
     * @param itemId the item id
     * @param result the collection the references are added to
     * @throws IOException in case of i/o error
     */
    public void addRootReferences(int itemId, Collection<HeapEntry> result) throws IOException {
        // Linear scan over all root records. The target item is loaded once, lazily, and shared by
        // every matching entry.
        HeapItem srcItem = null;
        for (ObjectInfoRecord ref : this.telemetryRecords) {
            if (ref.getTarget() == itemId) {
                if (srcItem == null) {
                    srcItem = getItem(itemId, false);
                }
                result.add(new HeapEntry(ref.getType(), ref.getOwnerId(),
                        getRootValue(ref), getRootIndex(ref), srcItem));
            }
        }
    }

    protected long getRootValue(ObjectInfoRecord reference) {
        return reference.getValue();
    }

    protected int getRootIndex(ObjectInfoRecord reference) {
        return 0;
    }

    public IntIterator getReferrers(int target, boolean incoming) throws IOException {
        return backrefIndex.getReferrers(target, incoming);
    }

    /**
     * The marker referrer of a class object is replaced by its instance count. Example: 3 back
     * references including the marker and 10 instances give 3 - 1 + 10 = 12.
     */
    public int getIncomingCount(int itemId) {
        int result = backrefIndex.count(itemId);
        ClassObject classItem = getItemsByAddress().get(itemId);
        if (classItem != null && classItem.getClassInfo() != null && classItem.getClassInfo().getInstanceIds() != null) {
            return result - 1 + classItem.getClassInfo().getInstanceIds().size();
        }
        return result;
    }

    @Override
    public final ProfilingData handleRequest(CommandType commandId,
            ObjectReadable request) throws IOException {
        // DumpDamagedException passes through. Any other failure is unwrapped one level, printed,
        // and turned into the command's error result, tagged with the analysis file. finally
        // releases the caches of all result sets after every request.
        ProfilingData result = null;
        try {
            result = createResult(commandId, request);
            return result;
        } catch (DumpDamagedException e) {
            throw e;
        } catch (Throwable t) {
            final Throwable cause;
            if (t.getCause() != null) {
                cause = t.getCause();
            } else {
                cause = t;
            }
            cause.printStackTrace();
            result = createErrorResult(commandId, cause);
            if (result != null) {
                result.setAnalysisFile(this.analysisFile);
            }
            return result;
        } finally {
            for (ObjectPage store : resultSets) {
                store.releaseCache();
            }
            DebugLog.flush(System.err);
        }
    }

    protected ProfilingData createErrorResult(CommandType commandId,
            Throwable t) {
        // Commands without an error result type yield null.
        switch (commandId) {
            case HEAP_DUMP:
                return applyOptions(new SnapshotOptions(t));

            case HEAP_DUMP_CREATE_DATASET:
                return new DataSetResult(t);

            case HEAP_DUMP_DATA_CLASSES:
                return new ClassesResult(t);

            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
                return new DataResult(t);

            case HEAP_DUMP_DATA_STRING_DATA:
                return new StringData(t);

            case HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES:
                return new ReferencesResult(t, false);

            case HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES:
                return new ReferencesResult(t, true);

            case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
            case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
                return new HeapItemsResult(t);

            case HEAP_DUMP_PATH_TO_ROOT:
                return new PathToRootResult(t);

            case HEAP_DUMP_PATH_BETWEEN_OBJECTS:
                return new PathBetweenObjectsResult(t);

            case HEAP_DUMP_DATA_DEEP_SIZE_SET:
                return new DeepSizeResult(t);

            case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
                return new BiggestObjectsResult(t);

            case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
                return new DominatedSuccessorsResult(t);

            case HEAP_DUMP_DATA_CHRONO:
                return new ChronoResult(t);
            case HEAP_DUMP_EXPAND_MERGED:
                return new ExpandMergedResult(t);
            case HEAP_DUMP_MERGED_INCOMING:
                return new MergedIncomingResult(t);
            case HEAP_DUMP_MERGED_OUTGOING:
                return new MergedOutgoingResult(t);
            case HEAP_DUMP_MERGED_INCOMING_DOMINATORS:
                return new MergedIncomingDominatorsResult(t);
            case HEAP_DUMP_REVERSE_INCOMING_DOMINATORS:
                return new ReverseIncomingDominatorsResult(t);
        }
        return null;
    }

    /**
     * Casts the request to the type each command expects. A mismatched type fails with
     * ClassCastException, which handleRequest turns into the error result.
     */
    protected ProfilingData createResult(CommandType commandId,
            ObjectReadable request) throws IOException {
        switch (commandId) {
            case HEAP_DUMP:
                // Before any result set exists, only the options are returned.
                if (this.resultSets.size() == 0) {
                    return applyOptions(new SnapshotOptions());
                }
                return applyOptions(new SnapshotOptions(
                        this.resultSets.get(0), dumpError, backupDir,
                        getFilterName()));

            case HEAP_DUMP_CREATE_DATASET:
                return createDataSet((Query) request);

            case HEAP_DUMP_DATA_CLASSES:
                return getClasses((ClassesQuery) request);

            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
                return createItemResult((int) ((ItemQuery) request).getItemId());

            case HEAP_DUMP_DATA_STRING_DATA:
                return new StringData(
                        this.listenerRegistry.getString((int) ((ItemQuery) request).getItemId()));

            case HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES:
                return getIncomingReferences((ReferencesQuery) request);

            case HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES:
                return getOutgoingReferences((ReferencesQuery) request);

            case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
                return getHeapItemData((HeapItemsQuery) request, true);

            case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
                return getHeapItemData((HeapItemsQuery) request, false);

            case HEAP_DUMP_PATH_TO_ROOT:
                return PathToRootFinder.find(this, (PathToRootQuery) request);

            case HEAP_DUMP_PATH_BETWEEN_OBJECTS:
                return PathBetweenFinder.find(this, (PathBetweenObjectsQuery) request);

            case HEAP_DUMP_DATA_DEEP_SIZE_SET:
                return getDeepSize(((Query) request).getSetNumber());

            case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
                return new DominatorInspector(this).getBiggestObjects(
                        (BiggestObjectsQuery) request);

            case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
                return new DominatorInspector(this).getDominatedSuccessors(
                        ((DominatedSuccessorsQuery) request).getObjectId());

            case HEAP_DUMP_DATA_CHRONO:
                return this.chronoBuilder.getChrono(((Query) request).getSetNumber());

            case HEAP_DUMP_EXPAND_MERGED:
                return NodeList.expandMerged(this, request);
            case HEAP_DUMP_MERGED_INCOMING:
                return NodeList.mergedIncoming(this, request);
            case HEAP_DUMP_MERGED_OUTGOING:
                return NodeList.mergedOutgoing(this, request);
            case HEAP_DUMP_MERGED_INCOMING_DOMINATORS:
                return NodeList.mergedIncomingDominators(this, request);
            case HEAP_DUMP_REVERSE_INCOMING_DOMINATORS:
                return NodeList.reverseIncomingDominators(this, request);
        }
        return null;
    }

    private SnapshotOptions applyOptions(SnapshotOptions result) {
        return result.setGc(this.computeDominator)
                .setCalculateRetainedSizes(this.computeRetained)
                .withPartialView(this.partialView)
                .setRetainSoftReferences(this.ignoreSoft)
                .setRetainWeakReferences(this.ignoreWeak)
                .setRetainPhantomReferences(this.ignorePhantom)
                .setRetainFinalizerReferences(this.ignoreFinalizer);
    }

    /**
     * Running out of memory is reported as a flagged result rather than failing the request.
     */
    private DeepSizeResult getDeepSize(int setNumber) throws IOException {
        final ObjectPage set = getResultSet(setNumber);
        try {
            return new DeepSizeResult(setNumber,
                    set.computeDeepSize(), set.getDeepSizeDetails());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return new DeepSizeResult(setNumber, true);
        }
    }

    public SnapshotOptions getSnapshotOptions() {
        return applyOptions(new SnapshotOptions(
                getResultSet(0), dumpError, backupDir,
                getFilterName()));
    }

    protected String getFilterName() {
        return null;
    }

    private HeapItemsResult getHeapItemData(HeapItemsQuery request,
            boolean first) throws IOException {
        return getResultSet(request.getSetNumber()).getItems(first,
                request.getMode(), request.getStart(), request.getCount(), this.tempStore);
    }

    public ClassDescLookup getObjectResolver() {
        return this.lookup;
    }

    /**
     * Returns the id-ordered store holding the class definitions.
     *
     * @return the store
     */
    public abstract Long2ObjectMap<ClassInfo> getClassStore();

    public DumpDescriptor getDumpDescriptor() {
        return dumpReader.getDumpDescriptor();
    }

    /**
     * Query types are checked in this order. Inspection and string table queries return their own
     * results, and an unmatched query gives a DataSetResult with a null set.
     */
    private ProfilingData createDataSet(
            Query q) throws IOException {
        ObjectPage result = null;
        if (q instanceof ClassSelectionQuery) {
            ClassSelectionQuery query = (ClassSelectionQuery) q;
            result = fillByClasses(createSet(false),
                    query.getClasses(), query.getSetNumber(), query.isIncludeFiltered(), 0, 100);
        } else if (q instanceof IdSetQuery) {
            result = createIdSet((IdSetQuery) q);
        } else if (q instanceof ObjectSetQuery) {
            result = createObjectSet((ObjectSetQuery) q);
        } else if (q instanceof ChronoQuery) {
            result = this.chronoBuilder.createSet((ChronoQuery) q);
        } else if (q instanceof MergeQuery) {
            result = this.mergeHandler.createSet((MergeQuery) q);
        } else if (q instanceof BiggestObjectsSetQuery) {
            result = new DominatorInspector(this).createBiggestObjectsSet((BiggestObjectsSetQuery) q);
        } else if (q instanceof SelectionQuery) {
            result = createSelectionSet((SelectionQuery) q);
        } else if (q instanceof InspectionQuery) {
            return new InspectionRunner(this).run(
                    (InspectionQuery) q);
        } else if (q instanceof StringTableQuery) {
            return this.stringTable.query((StringTableQuery) q);
        } else if (q instanceof FlagParameters) {
            result = createFlagSet((FlagParameters) q);
        } else if (q instanceof StringQuery) {
            result = new StringSetBuilder(this).createSet(((StringQuery) q).getCriteria());
        } else if (q instanceof MergedQuery) {
            result = NodeList.createDataSet(this, (MergedQuery) q);
        } else if (q instanceof PageQuery) {
            result = createPage(((PageQuery) q).getCapacity());
        }
        return new DataSetResult(result);
    }

    /**
     * With a class filter, a new sorted set is built from the requested set, reporting progress 0
     * to 20. Any set not yet indexed is copied into an indexed one.
     */
    private ObjectPage createSelectionSet(SelectionQuery q) throws IOException {
        ObjectPage result = getResultSet(q.getSetNumber());
        if (q.getClasses() != null && q.getClasses().size() > 0) {
            result = fillByClasses(
                    ObjectPage.create(-1, true,
                            this, this.tempStore), q.getClasses(), q.getSetNumber(), false, 0, 20);
        }

        if (result.isIndexed()) {
            return result;
        }

        return heapIndex.createIndexedSet(result);
    }

    /**
     * Keeps items whose flag equals the query's. Progress is c * 100 / size, so the 50th of 200
     * items reports 25; an empty source never divides.
     */
    private ObjectPage createFlagSet(final FlagParameters query) throws IOException {
        final ObjectPage result = createSet(false);
        final ObjectPage source = getResultSet(query.getSetNumber());
        int size = source.size();
        long c = 0;
        IntIterator iter = source.iterator();
        while (iter.hasNext()) {
            int id = iter.next();
            HeapObject handle = getHandle(id);
            reportProgress(ProgressState.CREATING_DATA_SET, (++c) * 100 / size);

            if (handle.getFlag() == query.getFlag()) {
                result.add(handle, id);
            }
        }
        return result;
    }

    /**
     * CLASS_ID ids name classes and add their class objects, skipping unknown ones. TAG values are
     * addresses translated through getItemId, and other kinds are item ids cast to int.
     */
    private ObjectPage createIdSet(
            IdSetQuery query) throws IOException {
        ObjectPage result = createSet(false);
        if (query.getIdKind() == IdSetQuery.IdKind.CLASS_ID) {
            LongIterator iter = query.getIds().iterator();
            while (iter.hasNext()) {
                final long id = iter.next();
                final ClassObject item = getItemsByObjectId().get(id);
                if (item != null) {
                    result.add(item, (int) item.getId());
                }
            }
        } else {
            LongIterator iter = query.getIds().iterator();
            while (iter.hasNext()) {
                int id = toItemId(iter.next(),
                        query.getIdKind() == IdSetQuery.IdKind.TAG);
                ItemHandle handle = getHandle(id);
                result.add(handle, id);
            }
        }
        return result;
    }

    /**
     * Groups expand to their member ids, and each dominating object adds every item it dominates.
     */
    private ObjectPage createObjectSet(
            ObjectSetQuery query) throws IOException {
        ObjectPage result = createSet(false);

        for (HeapItem item : query.getObjects()) {
            if (item instanceof HeapItemGroup) {
                final IntIterator iter = ((HeapItemGroup) item).getIds().iterator();
                while (iter.hasNext()) {
                    int target = iter.next();
                    ItemHandle handle = getHandle(target);
                    result.add(handle, target);
                }
            } else {
                result.add(item, (int) item.getId());
            }
        }

        DominatorInspector domInspector =
                new DominatorInspector(this);
        for (HeapItem item : query.getDominatingObjects()) {
            final IntIterator iter =
                    domInspector.getDominated(item).iterator();
            while (iter.hasNext()) {
                int target = iter.next();
                ItemHandle handle = getHandle(target);
                result.add(handle, target);
            }
        }
        return result;
    }

    private int toItemId(long value, boolean isTag) throws IOException {
        if (isTag) {
            return getItemId(value);
        }
        return (int) value;
    }

    /**
     * Class objects register under rootClass, and instances of ignored classes are not registered.
     * With skipIfReindexing set and reindexing needed, nothing is registered.
     */
    public final void addToClass(HeapObject instance, int itemId, boolean skipIfReindexing) {
        ClassInfo descriptor;
        if (instance.getType() == HeapObjectType.CLASS) {
            descriptor = rootClass;
        } else {
            descriptor = instance.getClassInfo();
            if (descriptor != null && descriptor.isIgnored()) {
                descriptor = null;
            }
        }
        if (descriptor != null && (!needsReindexing() || !skipIfReindexing)) {
            descriptor.registerInstance(itemId, instance, blockCache);
        }
    }

    /**
     * Builds a set of all items of the given classes and types from set setNumber. It first
     * gathers the class ids, sums their known instance counts, and notes whether any class is
     * unknown or lacks an instance list. The hash set is sized from classes.size(): 30 gives
     * (int)(30 / 0.75) + 1 = 41, never below 16.
     */
    public ObjectPage fillByClasses(ObjectPage result, List<ClassInstancesInfo> classes, int setNumber,
            boolean includeFiltered, int progressStart, int progressRange) throws IOException {
        LongSet classIdSet = new LongOpenHashSet(Math.max((int) (classes.size() / 0.75F) + 1,
                16));
        Set<HeapObjectType> types = new HashSet<>();
        boolean missing = false;
        int instanceCount = 0;
        for (ClassInstancesInfo info : classes) {
            LongIterator iter = info.getClassIds().iterator();
            while (iter.hasNext()) {
                long classId = iter.next();
                if (classId != 0L) {
                    classIdSet.add(classId);
                    ClassInfo classInfo = getClassStore().get(classId);
                    if (classInfo != null) {
                        IntCollection instanceIds = classInfo.getInstanceIds();
                        if (instanceIds != null) {
                            instanceCount += instanceIds.size();
                            continue;
                        }
                        missing = true;
                        continue;
                    }
                    missing = true;
                }
            }
            types.addAll(info.getTypes());
        }
        ObjectPage source = getResultSet(setNumber);
        int total = source.size();
        long count = 0L;
        // for the initial set the instances can be taken directly from the classes
        if (!missing && setNumber == 0 && (includeFiltered || !partialView || focusTag != 0)) {
            LongIterator iter = classIdSet.iterator();
            while (iter.hasNext()) {
                ClassInfo classInfo = getClassStore().get(iter.next());
                if (classInfo != null) {
                    if (partialView && !includeFiltered || keepUnreachable || classInfo.getInstanceFilter() != null) {
                        IntIterator instances = classInfo.getInstanceIds().iterator();
                        while (instances.hasNext()) {
                            int id = instances.next();
                            ItemHandle handle = getHandle(id);
                            // Progress runs from progressStart over progressRange. Example: start
                            // 0, range 100 and 400 instances make the 100th instance report 25.
                            reportProgress(ProgressState.CREATING_DATA_SET, progressStart + (count += 1L) * progressRange / instanceCount);
                            if (partialView && !includeFiltered) {
                                if (handle.getTag() != focusTag) {
                                    result.add(handle, id);
                                }
                                continue;
                            }
                            result.add(handle, id);
                        }
                        continue;
                    }
                    IntIterator instances = classInfo.getInstanceIds().iterator();
                    while (instances.hasNext()) {
                        int id = instances.next();
                        reportProgress(ProgressState.CREATING_DATA_SET, progressStart + (count += 1L) * progressRange / instanceCount);
                        result.addInstance(id, classInfo.getInstanceShallowSize(), classInfo, 0, classInfo.getInstanceKind(), false);
                    }
                    result.addTotals(classInfo.getTotalCount(), classInfo.getTotalSize());
                }
            }
        } else {
            // The slow path scans the source set, preceded by firstResults when filtered items are
            // included, and counts progress over both.
            if (includeFiltered) {
                total += firstResults.size();
                count = fillFiltered(result, firstResults.iterator(), progressStart, progressRange, classIdSet, types, total, count);
            }
            fillFiltered(result, source.iterator(), progressStart, progressRange, classIdSet, types, total, count);
        }
        return result;
    }

    /**
     * Class objects pass whenever CLASS is among the types. Items without a class pass on type
     * alone, and others also need their class id in the set. Returns the updated progress count so
     * a second call can continue it.
     */
    protected long fillFiltered(ObjectPage result, IntIterator iter, int progressStart, int progressRange, LongSet classIdSet,
            Set<HeapObjectType> types, int total, long count) throws IOException {
        while (iter.hasNext()) {
            int id = iter.next();
            HeapObject handle = getHandle(id);
            ClassInfo classInfo = handle.getClassInfo();
            HeapObjectType type = handle.getType();
            if (types.contains(type) && (type == HeapObjectType.CLASS || classInfo == null || classIdSet.contains(classInfo.getId()))) {
                result.add(handle, id);
            }
            reportProgress(ProgressState.CREATING_DATA_SET, progressStart + (count += 1L) * progressRange / total);
        }
        return count;
    }

    /**
     * Computes per-class counts for a set and caches the result on the set. A cached result is
     * reused unless retained sizes are asked for and it has none.
     */
    private ClassesResult getClasses(ClassesQuery query) throws IOException {

        final ClassesResult result = new ClassesResult(
                query.isWithRetainedSizes());
        final ObjectPage initial = getResultSet(query.getSetNumber());
        if (initial.getClassesResult() != null && (!query.isWithRetainedSizes() || initial.getClassesResult().hasRetainedSizes())) {
            return initial.getClassesResult();
        }
        if (query.isWithRetainedSizes()) {
            waitForPhase(Analyses.Analysis.DOMINATOR_TREE);
        }

        // Retained sizes need a cached plain result from an earlier call and a dominator tree;
        // otherwise the plain path runs.
        if (query.isWithRetainedSizes() && initial.getClassesResult() != null &&
                getDominatorTree() != null) {
            resetInstanceCounts(query.getSetNumber());

            long total = 0;
            final Map<String, RetainedSizeCalculator.IndexMap> indexByClass =
                    new HashMap<String, RetainedSizeCalculator.IndexMap>();
            int classIndex = 1;
            // Each non-combined class gets an index map sized by its instance count. Combined
            // entries are left out and later get their shallow size as retained size.
            for (ClassInstancesInfo instancesInfo : initial.getClassesResult().getClasses()) {
                if (!instancesInfo.isCombined()) {
                    final long id = instancesInfo.getClassIds().get(0);
                    final ClassInfo classDescriptor =
                            getClassStore().get(id);
                    if (classDescriptor != null) {
                        indexByClass.put(classDescriptor.getName(),
                                RetainedSizeCalculator.create(classIndex++,
                                        (int) instancesInfo.getInstanceCount()));
                    }
                    total += instancesInfo.getInstanceCount();
                }
            }

            long progress = initial.getInstanceCount();
            long c = 0;
            // constraints maps each item id to its class index, so the calculator can tell which
            // items belong to the class; counting here also refreshes instance counts. Progress
            // runs 0 to 40 percent, updated every 300 items: c = 600 of 3000 reports 8.
            LongArray constraints = new LongArray(getHeapItemCount());
            try {
                final IntIterator instancesIterator = initial.iterator();
                while (instancesIterator.hasNext()) {
                    final int itemId = instancesIterator.next();
                    final Chunk chunk = heapChunks.getChunk(itemId);
                    if (chunk != null) {
                        ClassInfo item = countInstance(chunk.getHandle(itemId, false));
                        if (item != null && !item.isSkipped()) {
                            final RetainedSizeCalculator.IndexMap context =
                                    indexByClass.get(item.getName());
                            if (context != null) {
                                context.add(itemId);
                                constraints.put((long) itemId,
                                        context.getIndex());
                            }
                        }
                    }
                    c++;
                    if (c % 300 == 0) {
                        reportProgress(ProgressState.CALCULATING_RETAINED_SIZE,
                                c * 40L / progress);
                    }
                }

                final long maxCount = total;
                final RetainedSizeCalculator.StepCallback callback =
                        new RetainedSizeCalculator.StepCallback() {
                            long count;

                            @Override
                            public void step() {
                                this.count++;
                                if (this.count % 300 == 0) {
                                    reportProgress(ProgressState.CALCULATING_RETAINED_SIZE,
                                            40L + this.count * 60L / maxCount);
                                }
                            }
                        };
                final Map<String, ClassInstancesInfo> r =
                        collectInstances();

                // With one instance, the retained size is that item's own. With more,
                // RetainedSizeCalculator works over the class's items, and its callback drives
                // progress from 40 to 100 percent.
                for (Map.Entry<String, ClassInstancesInfo> item1 : r.entrySet()) {
                    final RetainedSizeCalculator.IndexMap context = indexByClass.get(item1.getKey());
                    if (context == null) {
                        item1.getValue().setRetainedSize(item1.getValue().getShallowSize());
                    } else {
                        c += item1.getValue().getInstanceCount();
                        if (context.size() > 1) {
                            item1.getValue().setRetainedSize(
                                    new RetainedSizeCalculator(this,
                                    constraints,
                                    context).calculate(callback));
                        } else {
                            item1.getValue().setRetainedSize(
                                    getRetainedSize(context.get(0)));
                        }
                    }
                }
                result.getClasses().addAll(r.values());
            } finally {
                constraints.close();
            }
        } else {
            // If the set is mergeRoot, the counts already in ClassInfo belong to it and are used
            // as they are. A set grouped by one class takes that class's totals; otherwise each
            // item is counted again.
            if (query.getSetNumber() != mergeRoot) {
                resetInstanceCounts(query.getSetNumber());
                final ClassInfo grouper =
                        initial.getClassInfo();
                if (grouper != null) {
                    grouper.getInstancesInfo().setInstanceCount(
                            initial.getInstanceCount());
                    grouper.getInstancesInfo().setShallowSize(
                            initial.getShallowSize());
                } else {
                    final IntIterator instancesIterator = initial.iterator();
                    while (instancesIterator.hasNext()) {
                        int itemId = instancesIterator.next();
                        final Chunk chunk = heapChunks.getChunk(itemId);
                        if (chunk != null) {
                            countInstance(chunk.getHandle(itemId, false));
                        }
                    }
                }
            }
            result.getClasses().addAll(collectInstances().values());
        }
        initial.setClassesResult(result);
        return result;
    }

    private Map<String, ClassInstancesInfo> collectInstances() {
        final Map<String, ClassInstancesInfo> r =
                new HashMap<String, ClassInstancesInfo>();
        for (ClassInfo classInfo : getClassStore().values()) {
            mergeInstances(classInfo.getInstancesInfo(), classInfo, r);
        }
        return r;
    }

    /**
     * Classes with the same name are merged into one CombinedInstancesInfo, and classes with no
     * instances are skipped. Example: two classes named Foo with 3 and 5 instances give one
     * combined Foo entry holding copies of both.
     */
    public static void mergeInstances(ClassInstancesInfo classInstancesInfo,
            ClassInfo classDescriptor, Map<String, ClassInstancesInfo> r) {
        if (classInstancesInfo.getInstanceCount() > 0) {
            final ClassInstancesInfo entry =
                    classInstancesInfo.copy();
            final String clazz = classDescriptor.getName();
            final ClassInstancesInfo existing = r.get(clazz);
            if (existing != null) {
                if (existing instanceof CombinedInstancesInfo) {
                    existing.add(entry);
                } else {
                    CombinedInstancesInfo combi =
                            new CombinedInstancesInfo(classDescriptor.getDescription());
                    combi.add(existing);
                    combi.add(entry);
                    r.put(clazz, combi);
                }
            } else {
                r.put(clazz, entry);
            }
        }
    }

    /**
     * Zeroes the counts and sizes of every class and records which set the next counts belong to.
     */
    public void resetInstanceCounts(int root) {
        for (ClassInfo classInfo : getClassStore().values()) {
            classInfo.getInstancesInfo().setInstanceCount(0);
            classInfo.getInstancesInfo().setShallowSize(0);
        }
        this.mergeRoot = root;
    }

    @Override
    public File getFile() {
        return dumpFile;
    }

    @Override
    public HeapKind getIndex() {
        return this.heapKind;
    }

    /**
     * Besides answering, it prepares some requests. Tag queries record sortTarget for
     * transformResult, expression and script queries get their references resolved to addresses,
     * and allocation queries are prepared with their set. HEAP_DUMP is direct unless the dump
     * reader has a live session. Commands not listed, and the prepared ones, return false.
     */
    @Override
    public boolean isDirectRequest(CommandType commandId,
            ObjectReadable request) {
        switch (commandId) {
            case HEAP_DUMP:
                return !this.dumpReader.isLiveSession();

            case HEAP_DUMP_CREATE_DATASET:
                if (request instanceof TagSetQuery || request instanceof TagFilterQuery) {
                    this.sortTarget = ((Query) request).getSetNumber();
                    return false;
                } else {
                    return true;
                }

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
                final ExpressionQuery query =
                        (ExpressionQuery) request;

                for (ExpressionQuery.Expression entry : query.getExpressions()) {
                    resolveReferences(entry.getReferences());
                }

                return false;

            case HEAP_DUMP_EVAL_STRING_EXPRESSION:
                final StringExpressionQuery request1 =
                        (StringExpressionQuery) request;
                prepareStringExpression(request1);
                return false;

            case HEAP_DUMP_STRING_SCRIPT:
                resolveReferences((Collection) ((ScriptQuery) request).getReferences());
                return false;

            case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
            case HEAP_DUMP_DATA_ALLOCATIONS:
                final AllocationQuery hotspotsQuery = (AllocationQuery) request;
                hotspotsQuery.prepare(getResultSet(hotspotsQuery.getSetNumber()), this);
                break;

        }
        return false;
    }

    /**
     * Sets the target of the expression request and resolves its references.
     */
    private void prepareStringExpression(StringExpressionQuery request) {
        // Class targets use their class id and others the item id. An IOException is only printed
        // and leaves the request unchanged.
        try {
            HeapObject target = getHandle((int) request.getItemId());
            boolean isClass = target.getType() == HeapObjectType.CLASS;
            request.setTarget(isClass ? target.getClassInfo().getId() : target.getId(),
                    isClass);
            resolveReferences((Collection) request.getReferences());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the address of all references that are not resolved yet.
     */
    private void resolveReferences(Collection<ObjectReference> expressions) {
        // A failure on one reference is printed, and the rest are still resolved.
        for (ObjectReference expression : expressions) {
            try {
                if (!expression.isResolved()) {
                    expression.setAddress(getItemAddress((int) expression.getId()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 for ids outside every chunk.
     */
    protected final long getItemAddress(int id) throws IOException {
        final Chunk chunk = heapChunks.getChunk(id);
        if (chunk != null) {
            return chunk.getAddress(id);
        } else {
            return 0;
        }
    }

    /**
     * For tag results, each returned address is encoded and looked up without registering,
     * skipping NO_ID. The items of set sortTarget whose nonzero tag is among those ids then form a
     * new set. String expression results become a StringPairResult that holds the value only when
     * exactly one entry came back.
     */
    @Override
    public ProfilingData transformResult(ProfilingData result) throws IOException {
        if (result instanceof DataSetResult) {
            final DataSetResult pageResult = (DataSetResult) result;
            final LongSet source = pageResult.getTagIds();
            if (source != null) {
                final IntSet target = new HashIntSet(source.size());
                LongIterator iter = source.iterator();
                while (iter.hasNext()) {
                    long address = iter.next();
                    int id = getOrRegisterId(encodeId(address), false);
                    if (id >= 0) {
                        target.add(id);
                    }
                }

                final ObjectPage objects = createSet(false);
                IntIterator instancesIterator = getResultSet(
                        this.sortTarget).iterator();
                while (instancesIterator.hasNext()) {
                    int itemId = instancesIterator.next();
                    ItemHandle itemHandle = getHandle(itemId);
                    int tag = itemHandle.getTag();
                    if (tag != 0 && target.contains(tag)) {
                        objects.add(itemHandle, itemId);
                    }
                }
                pageResult.setResultSet(objects);
            }
        } else if (result instanceof EvalResult &&
                result.getCommand() == CommandType.HEAP_DUMP_EVAL_STRING_EXPRESSION) {
            final EvalResult evalResult = (EvalResult) result;

            StringPairResult evalResult2;
            String value = null;
            String error = evalResult.getError();
            if (evalResult.getEntries().size() == 1) {
                value = evalResult.getEntries().get(0).getValue();
            }
            evalResult2 = new StringPairResult(value, error);
            evalResult2.setCommand(result.getCommand());
            return evalResult2;
        }

        return result;
    }

    public boolean requiresFullIndex() {
        return false;
    }

    public boolean hasStoredRetainedSizes() {
        return false;
    }

    protected boolean keepAddressIndex() {
        return false;
    }

    public boolean supportsQueries() {
        return true;
    }

    /**
     * Narrowed to int before reaching the dump reader.
     */
    public final void reportProgress(ProgressState task, long progress) {
        setProgress(task, (int) progress);
    }

    protected final void setProgress(ProgressState task, int progress) {
        this.dumpReader.setProgress(task, progress);
    }

    public void checkpoint() {
        this.dumpReader.checkCancelled();
    }

    public void waitForPhase(Analyses.Analysis task) {
        this.analysisTask.waitFor(task);
    }

    /**
     * Finishes the stores and closes the storages of firstResults and result set 0. It then writes
     * initial.dat for loadSnapshot: each class with instances as true, class id, count and shallow
     * size, ended by false. getClassId here may assign new class ids.
     */
    public void writeInitialCounts() throws IOException {
        clearStores();
        if (firstResults.getStorage() instanceof Closeable) {
            ((Closeable) firstResults.getStorage()).close();
        }
        if (resultSets.get(0).getStorage() instanceof Closeable) {
            ((Closeable) resultSets.get(0).getStorage()).close();
        }

        DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
                new File(this.analysisDir, "initial.dat"))));
        for (ClassInfo classInfo : getClassStore().values()) {
            ClassInstancesInfo instancesInfo = classInfo.getInstancesInfo();
            if (instancesInfo.getInstanceCount() > 0) {
                stream.writeBoolean(true);
                stream.writeInt(getClassId(classInfo));
                stream.writeLong(instancesInfo.getInstanceCount());
                stream.writeLong(instancesInfo.getShallowSize());
            }
        }
        stream.writeBoolean(false);
        stream.close();
    }

    public int getFocusTag() {
        return this.focusTag;
    }

    public ListenerRegistry getListenerRegistry() {
        return this.listenerRegistry;
    }

    /**
     * TYPE_ONLY is the only mode without ids. scanAllHeap uses TYPE_ONLY then TYPE_AND_ID, and
     * initStores and readItem use FULL.
     */
    public enum ScanMode {
        TYPE_ONLY(false), TYPE_AND_ID(true), FULL(true);

        private final boolean withId;

        ScanMode(boolean full) {
            this.withId = full;
        }

        public boolean isWithId() {
            return this.withId;
        }
    }

    /**
     * Callbacks for scanHeap. ReferenceScanner.startItem reads the address last given to
     * onAddress, and root records come through onRecord.
     */
    public abstract static class HeapVisitor {
        public abstract void onItem(HeapItem item) throws IOException;

        public abstract void onRecord(ObjectInfoRecord reference) throws IOException;

        public abstract void onAddress(long address) throws IOException;
    }
}
