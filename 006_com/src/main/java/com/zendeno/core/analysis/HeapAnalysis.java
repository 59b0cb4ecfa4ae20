/*
 * Analyses a heap snapshot for a connected host and answers the host's heap queries. Opening
 * either reads a cached analysis, which is a .analysis directory or tar archive validated by
 * check.dat, through readMainDat, or parses the dump through a subclass's readData. A parsed dump
 * yields a per-object entry cache, a backreference index, an outgoing-reference file and, when
 * enabled, a dominator tree, which getFile then saves. Requests reach openStream, which dispatches
 * by EvalRequestType to methods that build ObjectSet views kept in a list indexed by their mode.
 * Per-class instance counts and shallow sizes are shared state: resetCounts clears them and
 * resolveClass adds to them, so each recount starts with a reset. Object records are read through
 * one shared ObjectRecord and the outgoing reader's position, so callers restore or consume that
 * position in order.
 */
package com.zendeno.core.analysis;

import com.zendeno.agent.serial.Message;
import com.zendeno.agent.serial.SerialReader;
import com.zendeno.agent.serial.SerialWriter;
import com.zendeno.agent.util.AnalysisFiles;
import com.zendeno.core.cache.Cursor2;
import com.zendeno.core.cache.PageTable;
import com.zendeno.core.backref.path.BackrefIndex;
import com.zendeno.core.backref.path.HistogramBuilder;
import com.zendeno.core.backref.path.RetainedSizeCalculator2;
import com.zendeno.core.backref.path.DominatorStore;
import com.zendeno.core.backref.path.HeapAnalyzer;
import com.zendeno.core.backref.path.HeapExpressionEvaluator;
import com.zendeno.core.backref.path.PathEnumerator;
import com.zendeno.core.backref.path.PathSearch;
import com.zendeno.core.backref.path.RetainedSizeCalculator;
import com.zendeno.core.backref.path.CollectionRefWalker;
import com.zendeno.core.heapdump.ThreadHeapDump;
import com.zendeno.core.analysis2.InspectionDispatcher;
import com.zendeno.core.analysis2.ObjectSetQueries;
import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.values.ArrayValueList;
import com.zendeno.core.values.LazyValueList;
import com.zendeno.core.snapshot.SnapshotFile;
import com.zendeno.core.objectarray.ObjectArrayDump;
import com.zendeno.core.heap.query.ObjectSetBuilder;
import com.zendeno.core.comm.AnalysisError;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.command.LongFlagCommand;
import com.zendeno.core.comm.c.request.AbstractListMessage;
import com.zendeno.core.comm.c.request.AbstractClassStatsRequest;
import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.ItemsResponse;
import com.zendeno.core.comm.c.request.ClassRefRequest;
import com.zendeno.core.comm.c.request.ClassRequest;
import com.zendeno.core.comm.c.request.ListResponse;
import com.zendeno.core.comm.c.request.BooleanResponse;
import com.zendeno.core.comm.c.request.CollectionPairMessage;
import com.zendeno.core.comm.c.request.CountedListResponse;
import com.zendeno.core.comm.c.request.FlaggedResponse;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.core.comm.c.request.ListMessage2;
import com.zendeno.core.comm.c.request.IdentifierType;
import com.zendeno.core.comm.c.request.ItemsRequest;
import com.zendeno.core.comm.c.request.ListMessage;
import com.zendeno.core.comm.c.request.LongCollectionEntry;
import com.zendeno.core.comm.c.request.LongMessage;
import com.zendeno.core.comm.c.request.PathRequest;
import com.zendeno.core.comm.c.request.PathsRequest;
import com.zendeno.core.comm.c.request.ReferenceAnalysisRequest;
import com.zendeno.core.comm.c.request.FilteredRequest;
import com.zendeno.core.comm.c.request.NestedListMessage;
import com.zendeno.core.comm.c.request.OptionalLongResponse;
import com.zendeno.core.comm.c.request.ClassFilesMessage;
import com.zendeno.core.comm.c.request.TimestampResponse;
import com.zendeno.core.comm.c.request.grouping.GroupingRequest;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.comm.internal.LoadInfoConnection;
import com.zendeno.core.comm.internal.SnapshotAbortException;
import com.zendeno.core.comm.response.ListWrapperResponse;
import com.zendeno.core.comm.response.FlagResponse;
import com.zendeno.core.comm.response.DeepSizeResponse;
import com.zendeno.core.comm.response.DominatedResponse;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.HeapItemResponse;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.comm.response.NodeResponse;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.ReferencesResponse;
import com.zendeno.core.comm.response.ResponseResult;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.ConstantReference;
import com.zendeno.core.model.DefaultNode;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemGroup;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.PathStep;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.util.FileProvider;
import it.unimi.dsi.fastutil.ints.IntIterator;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.primitives.SpillableLongSet;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections.lookup.ClassMap;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.collections.api.sets.IntSet;
import com.zendeno.core.util.primitive.sets.LongHashSet;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.util.io.FileUtil;
import com.zendeno.core.util.io.CountingOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import com.zendeno.core.util.fileio.FileUtils;
import com.zendeno.core.util.collections.BoundedList;
import com.zendeno.core.primitives.SpillConfig;
import com.zendeno.core.util.collections.BoundedList.OverflowException;
import com.zendeno.core.primitives.LongSetFactory;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Subclasses supply the dump format through readData, createItemReader and processRequest;
 * everything else here works on the entry indexes those readers assign.
 */
public abstract class HeapAnalysis implements HeapDumpConnection, FileProvider {

    /**
     * Divisor for the collapse threshold of dominated objects: a child is listed on its own only
     * when its retained size is at least the parent's size divided by this value, using integer
     * division. It is read once from the system property biggestObjects.minSizeDivider with
     * default 200, so a parent of 10,000 bytes lists children of 50 bytes or more.
     */
    static private int minSizeDivider = Integer.getInteger("biggestObjects.minSizeDivider", 200).intValue();

    public static final boolean debugHeapDump = Boolean.getBoolean("zendeno.debugHeapDump");
    public static final long unresolvedId = -2;

    /**
     * Written first into check.dat; hasAnalysis rejects a cached analysis whose stored value
     * differs and sets the old-format status.
     */
    private static final int formatVersion = 5;
    /**
     * Shared by the spill configuration and the page table built in initWorkers.
     */
    public static final int cacheSize = 4;

    private final File snapshotFile;
    protected AbstractConnection host;
    protected HeapDataReader heapReader;

    /**
     * Passed to the page table in initWorkers and stored in main.dat; load() runs root, reference
     * and retained-size processing only when it is above zero.
     */
    int heapCount;
    /**
     * Set of objects held apart by the filter: acceptReference adds each object whose id equals
     * filterTag here instead of accepting it, and buildDataSet scans it as well for filtered
     * requests. Saved in main.dat ahead of view 0.
     */
    ObjectSet mainView;
    /**
     * Root records read from the dump; addExtra also registers each one in the backreference index
     * under STREAM_END, and collectIncoming matches them by target index.
     */
    List extras = new ArrayList();
    protected PageTable entryCache;
    public BackrefIndex resultCache;
    private ObjectSetBuilder referenceCounter;
    private HistogramBuilder chronoSource;
    private InspectionDispatcher heapDataFactory;
    public HeapAnalyzer idIndex;
    private CollectionRefWalker sorter;
    /**
     * ObjectSet views, each stored at the position equal to its mode so getView(mode) finds it;
     * view 0 is the whole-heap set that buildRootSet replaces and HEAP_DUMP reports.
     */
    private List views = new ArrayList();
    private HeapClassData classClass;

    private transient ClassLookup byObjectIdIndex;
    private transient ClassLookup byClassIndex;

    /**
     * Reference writer created by initOutgoing, passed as the sink to processRequest in rebuild
     * and then dropped.
     */
    HeapItemReferenceWriter preparer;
    /**
     * Id of the view that the per-class counters currently describe; resetCounts sets it and
     * collectClasses skips a recount when asked for this same view. main.dat stores only -1 or 0,
     * so after reloading a non-zero selection the next class count is rebuilt for any view.
     */
    protected int currentSelection = 0;
    private AddressIndexMapper addressMapper;
    protected boolean stacksEnabled = false;
    protected boolean eagerObjects = true;
    /**
     * Both are always set from cacheConfig in the constructor and from main.dat on reload, so
     * these initial values never take effect.
     */
    protected boolean retainedEnabled = false;
    protected boolean dominatorEnabled = true;
    protected boolean withLocations;
    protected boolean withTags;
    protected boolean compactMode;

    private CommConfig compression;
    private File exportDir;
    protected boolean filterApplied = false;
    protected long filterTag = 0;
    private int storedVersion;
    private Map classEntries = new HashMap();
    protected Map classByIndex;
    private DominatorStore dominatorTree;
    /**
     * Scratch array for the retained-size calculation, allocated in initOutgoing only when the
     * heap limit allows and released in load() once handed to the calculator.
     */
    int[] retainedSizes;
    /**
     * View remembered by supports() for a data-set request it declines; writeMessage later filters
     * that view.
     */
    private int dataSetTarget;
    private AbstractObjectReader objectLoader;
    private File analysisDir;
    private boolean complete = false;
    /**
     * True when analysisDir is a temporary directory; only then does close() delete it.
     */
    private boolean ownsTempDir = false;
    private SpillConfig diskCache;
    private File loadedFile;
    private AnalysisError status;
    private File backupDir;
    /**
     * Set when the retained-size calculation runs out of memory, and reported through
     * HeapDumpSetData.
     */
    private boolean outOfMemory;
    private File tarFile;
    private File outgoingFile;
    SerialWriter outgoingStream;
    CountingOutputStream rawOutput;
    private HeapDataReader outgoingReader;
    /**
     * Single record reused by every loadHeapItem call; a caller holding a result across another
     * load sees it overwritten.
     */
    private ObjectRecord reusableItem = new ObjectRecord();

    /**
     * Codes in the outgoing-reference stream read by addItemsFor: LIST_END closes a -1 list,
     * values at or below FLAG_OFFSET carry a flag, NO_ID marks a missing entry index, and
     * STREAM_END both introduces the pair form and ends it. STREAM_END is also the referrer id of
     * root records.
     */
    public static final int LIST_END = -2;
    public static final int FLAG_OFFSET = -3;
    public static final int NO_ID = -1;
    public static final int STREAM_END = -2;
    public static final Long NO_ID_BOXED = Long.valueOf(-1L);

    private String memoryWarning;
    private int snapshotVersion;

    /**
     * Opens with the host's library version, the default address mapper and no cache flags or base
     * file, so retained sizes, dominators and compact mode are all off and no cached analysis is
     * looked for.
     */
    public static HeapAnalysis open(File snapshotFile, AbstractConnection host, CommConfig compression) throws IOException {
        return openWithOptions(snapshotFile, host, null, host.getLibraryVersion(), compression, 0, null);
    }

    /**
     * Returns null for a null snapshot file. The reader type is chosen in this order: a host that
     * is not a LoadInfoConnection with version below 19 gets SnapshotFile regardless of protocol;
     * otherwise a JVMPI host gets ObjectArrayDump and any other host ThreadHeapDump. Without a
     * mapper, ids pass through an IdentityTimeMapper.
     */
    public static HeapAnalysis openWithOptions(File snapshotFile, AbstractConnection host,
                                               AddressIndexMapper addressMapper, int version,
                                               CommConfig compression,
                                               int cacheConfig, File baseFile) throws IOException {
        if (snapshotFile == null) {
            return null;
        }
        if (addressMapper == null) {
            addressMapper = new IdentityTimeMapper();
        }
        if (!(host instanceof LoadInfoConnection) && version < 19) {
            return new SnapshotFile(snapshotFile, host, addressMapper, version, compression, cacheConfig, baseFile);
        }
        if (host.getProtocol() == AgentInterface.JVMPI) {
            return new ObjectArrayDump(snapshotFile, host, addressMapper, version, compression, cacheConfig, baseFile);
        }
        return new ThreadHeapDump(snapshotFile, host, addressMapper, version, compression, cacheConfig, baseFile);
    }

    /**
     * Decodes cacheConfig bits: 0x20 retained sizes, 0x40 dominator tree, 0x80 locations, 0x100
     * tags and 0x200 compact mode; for example 0x60 turns on both flags that shouldComputeRetained
     * needs. It then reuses or sets up the analysis location next to loadedFile and either reads
     * the cached analysis or loads the dump, cleaning up and rethrowing on any failure.
     */
    protected HeapAnalysis(File snapshotFile, AbstractConnection host, AddressIndexMapper addressMapper, int version, AbstractObjectReader objectLoader, CommConfig compression, int cacheConfig, File loadedFile) throws IOException {
        this.snapshotFile = snapshotFile;
        this.host = host;
        this.addressMapper = addressMapper;
        this.storedVersion = version;
        this.objectLoader = objectLoader;
        this.compression = compression;
        this.idIndex = new HeapAnalyzer(this);
        this.compactMode = (cacheConfig & 0x200) > 0;
        this.withLocations = (cacheConfig & 0x80) > 0;
        this.withTags = (cacheConfig & 0x100) > 0;
        this.retainedEnabled = (cacheConfig & 0x20) > 0;
        this.dominatorEnabled = (cacheConfig & 0x40) > 0;
        // A cached analysis is looked for first as the <base>.analysis directory, then as
        // <base>.analysis.tar, then as <base>.analysis.tar.gz.
        if (loadedFile != null) {
            this.analysisDir = new File(loadedFile.getAbsolutePath() + ".analysis");
            // hasAnalysis() also sets status, which is later reported in HeapDumpSetData when the
            // cached analysis is rejected.
            if (hasAnalysis(this.analysisDir)) {
                this.loadedFile = this.analysisDir;
            } else {
                File tar = new File(loadedFile.getAbsolutePath() + ".analysis" + ".tar");
                if (!tar.isFile()) {
                    tar = new File(tar + ".gz");
                }
                if (tar.isFile()) {
                    // The temp file only reserves a unique name; the extraction directory is that
                    // name plus .dir, and the file itself is deleted afterwards.
                    File tempFile = File.createTempFile("jpa", ".analysis");
                    File tempDir = new File(tempFile.getAbsolutePath() + ".dir");
                    if (tempDir.mkdir()) {
                        boolean success = false;
                        try {
                            FileUtil.extract(
                                    new TarArchiveInputStream(tar.getName().endsWith(".gz") ?
                                            new GZIPInputStream(new BufferedInputStream(new FileInputStream(tar))) :
                                            new BufferedInputStream(new FileInputStream(tar))),
                                    tempDir);
                            success = true;
                        } catch (IOException error) {
                            // A broken archive is reported through status INCOMPLETE, and the
                            // directory is then deleted below.
                            this.status = AnalysisError.INCOMPLETE;
                        }

                        // The extracted copy is used only if it passes hasAnalysis; it is then
                        // owned, so close() removes it, and loadedFile names the archive it came
                        // from.
                        if (success && hasAnalysis(tempDir)) {
                            this.analysisDir = tempDir;
                            this.ownsTempDir = true;
                            this.loadedFile = tar;
                        } else {
                            FileUtils.deleteDirectory(tempDir, true);
                        }
                    }
                    tempFile.delete();
                }
            }
        }

        // Tells the host which cached analysis was used; the value is null when the dump will be
        // loaded from scratch.
        if (host != null) {
            host.setDumpFile(this.loadedFile);
        }
        // No usable cache: decide where the new analysis is written. With CommConfig.NONE nothing
        // is kept on disk, and initOutgoing then puts outgoing data in a temp file.
        if (this.loadedFile == null) {
            if (compression == CommConfig.NONE) {
                this.analysisDir = null;
            } else if (compression == CommConfig.TAR || compression == CommConfig.TGZ) {
                // true when an existing archive could not be removed
                boolean success = false;
                // In archive mode tarFile names the target beside the base file, and updateExport
                // archives the analysis into it later.
                if (analysisDir != null) {
                    tarFile = new File(analysisDir.getAbsolutePath() + ".tar" + (compression == CommConfig.TGZ ? ".gz" : ""));
                    if (tarFile.exists()) {
                        success = !deleteOrBackup(tarFile);
                    }
                }
                // Unless an existing archive could not be removed, a fresh temporary directory
                // holds the analysis; if that directory cannot be made, analysisDir is null and
                // nothing is saved.
                if (!success) {
                    File tempFile = File.createTempFile("jpa", ".analysis");
                    File tempDir = new File(tempFile.getAbsolutePath() + ".dir");
                    if (tempDir.mkdir()) {
                        this.analysisDir = tempDir;
                        this.ownsTempDir = true;
                    } else {
                        this.analysisDir = null;
                    }
                    tempFile.delete();
                }
            } else {
                File tempFile = null;

                // Directory mode: without a base file a temporary directory is used; otherwise an
                // existing <base>.analysis is deleted or renamed to a backup first.
                if (analysisDir == null) {
                    tempFile = File.createTempFile("jpa", ".analysis");
                    analysisDir = new File(tempFile.getAbsolutePath() + ".dir");
                    ownsTempDir = true;
                } else {
                    if (analysisDir.exists()) {
                        deleteOrBackup(analysisDir);
                    }
                }

                if (analysisDir != null) {
                    analysisDir.mkdirs();
                    // An unwritable location disables saving instead of failing the load.
                    if (!analysisDir.isDirectory() || !analysisDir.canWrite()) {
                        analysisDir = null;
                    }
                }
                if (tempFile != null) {
                    // Only the placeholder file is scheduled for removal at exit; the owned
                    // directory is removed by close().
                    tempFile.deleteOnExit();
                }
            }
        }

        try {
            if (this.loadedFile == null) {
                // Here loadedFile is the parameter, the base file, shadowing the field: a fresh
                // analysis is saved only when loading completed, a directory exists and a base
                // file was given.
                if (load() && analysisDir != null) {
                    if (loadedFile != null) {
                        getFile();
                    }
                }
            } else {
                readMainDat();
            }
        } catch (SnapshotAbortException exception) {
            cleanupAfterFailure(this.loadedFile);
            throw exception;
        } catch (RuntimeException exception) {
            reportError(exception);
            cleanupAfterFailure(this.loadedFile);
            throw exception;
        } catch (IOException exception) {
            reportError(exception);
            cleanupAfterFailure(this.loadedFile);
            throw exception;
        } catch (Error error) {
            reportError(error);
            cleanupAfterFailure(this.loadedFile);
            throw error;
        }
    }

    public HeapClassData getJavaLangClass() {
        return classClass;
    }

    public AbstractConnection getHost() {
        return host;
    }

    /**
     * Only a freshly built analysis is removed on failure; one read from a cache (loadedFile set)
     * keeps its files. close() runs first so open streams are released before the directory is
     * deleted, and errors from either step are printed and swallowed so the original exception
     * still reaches the caller.
     */
    private void cleanupAfterFailure(File loadedFile) {
        if (loadedFile == null && analysisDir != null) {
            try {
                close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                FileUtils.deleteDirectory(analysisDir, false);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first export writes the whole analysis via getFile, which also copies it to the export
     * location. A later move to a different canonical path copies the existing archive, or the
     * previous <old>.analysis directory, to the new name after clearing that location. An
     * unchanged path, or no analysis directory, only updates the field.
     */
    public void setExportDir(File exportDir) throws IOException {
        File oldExportDir = this.exportDir;
        this.exportDir = exportDir;
        if (analysisDir != null) {
            if (oldExportDir == null) {
                AnalysisFiles.cleanAnalysis(exportDir);
                getFile();
            } else if (!exportDir.getCanonicalFile().equals(oldExportDir.getCanonicalFile())) {
                AnalysisFiles.cleanAnalysis(exportDir);
                if (compression == CommConfig.TAR || compression == CommConfig.TGZ) {
                    File oldTarFile = tarFile;
                    this.tarFile = new File(exportDir.getAbsolutePath() + ".analysis" +
                            ".tar" + (compression == CommConfig.TGZ ? ".gz" : ""));
                    if (oldTarFile != null && oldTarFile.exists()) {
                        FileUtils.copyFile(oldTarFile, tarFile);
                    }
                } else {
                    // The previous copy is taken only if no target existed or the existing one was
                    // removed or backed up.
                    boolean success = true;
                    File file = new File(exportDir.getAbsolutePath() + ".analysis");
                    File baseFile = new File(oldExportDir.getAbsolutePath() + ".analysis");
                    if (file.exists()) {
                        success = deleteOrBackup(file);
                    }
                    if (success && baseFile.isDirectory()) {
                        file.mkdir();
                        FileUtils.copyDirectory(baseFile, file);
                    }
                }
            }
        }
    }

    /**
     * Where the analysis of the exported snapshot goes: the tar file beside it when the analysis is
     * archived, otherwise its .analysis directory; null before setExportDir.
     */
    public File getOutputFile() {
        if (exportDir == null) {
            return null;
        }
        if (compression == CommConfig.TAR || compression == CommConfig.TGZ) {
            return tarFile;
        }
        return new File(exportDir.getAbsolutePath() + ".analysis");
    }

    public File getBackupDir() {
        return backupDir;
    }

    /**
     * Clears a path so a new analysis can be written there. A plain file is deleted, and a
     * directory holding the jpinstls subdirectory that initWorkers creates is deleted outright.
     * Any other directory is renamed to <name>.bak, or to .bak1, .bak2 and so on until unused:
     * with .bak and .bak1 taken it becomes .bak2. A failed rename clears analysisDir and
     * backupDir. Returns true when the path did not exist or was cleared.
     */
    private boolean deleteOrBackup(File file) {
        if (file.isFile()) {
            return file.delete();
        } else if (file.isDirectory()) {
            if (new File(file, "jpinstls").exists()) {
                return FileUtils.deleteDirectory(file, false);
            } else {
                int count = 0;
                boolean result = true;
                String baseName = file.getAbsolutePath() + ".bak";
                backupDir = new File(baseName);
                while (backupDir.exists()) {
                    backupDir = new File(baseName + ++count);
                }
                result = file.renameTo(backupDir);
                if (!result) {
                    analysisDir = null;
                    backupDir = null;
                }
                return result;
            }
        }
        return true;
    }

    /**
     * Builds the analysis from the dump: opens it, sizes every class for the snapshot version and
     * lets the subclass read all records. Outside compact mode and only when there are entries, it
     * then marks roots, closes the reference index and optionally computes the dominator tree.
     * Returns false when readData gives up, leaving complete unset.
     */
    protected boolean load() throws IOException {
        heapReader = HeapDataReader.open(snapshotFile, false, this);
        Collection classes = getClassIndex().values();
        Iterator entryIt = classes.iterator();
        while (entryIt.hasNext()) {
            ((HeapClassData) entryIt.next()).computeSizes(getVersion());
        }

        if (!readData()) {
            return false;
        }
        if (!this.compactMode) {
            entryCache.switchToReadOnly(true);
            if (heapCount > 0) {
                if (isRetainedEnabled()) {
                    // With retained sizes on, the reachable set replaces view 0 before the
                    // instance streams are closed; otherwise the streams are just closed.
                    buildRootSet();
                } else {
                    closeStreams();
                }

                idIndex.markStrongRoots();
                resultCache.closeAll();

                // Running out of memory only sets outOfMemory for reporting, and an abort during
                // this step is swallowed, so the load still counts as complete without a dominator
                // tree.
                if (shouldComputeRetained() && !outOfMemory) {
                    try {
                        RetainedSizeCalculator2 builder = new RetainedSizeCalculator2(this, retainedSizes);
                        // The field is cleared once the calculator holds the array, so this object
                        // no longer keeps it alive.
                        retainedSizes = null;
                        dominatorTree = builder.calculate();
                    } catch (IndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                    } catch (SnapshotAbortException ex) {
                    } catch (OutOfMemoryError ex) {
                        outOfMemory = true;
                    }
                }
            }
        }
        complete = true;
        return true;
    }

    protected abstract boolean readData() throws IOException;

    protected abstract HeapRecord createItemReader();

    /**
     * Replaces view 0 with the objects reachable from the roots, after resetting the class
     * counters. With a filter active the reachable ids are also gathered into a new set, and the
     * backreference index is purged against that set; otherwise it is purged against the main
     * view's index.
     */
    protected void buildRootSet() throws IOException {
        resetCounts(0);
        LongSet idSet = this.filterApplied ? LongSetFactory.createSetImpl(4) : null;
        views.set(0, idIndex.collectReachable(idSet));
        closeStreams();

        resultCache.purge(idSet == null ? mainView.getIndex() : idSet);
    }

    /**
     * Closes every class's instance writer that is Closeable. Called after reading, and again from
     * notifyListener when opening more files fails.
     */
    private void closeStreams() throws IOException {
        Collection allEntries = getClassIndex().values();
        Iterator entryIt = allEntries.iterator();
        while (entryIt.hasNext()) {
            HeapClassData classData = (HeapClassData) entryIt.next();
            SpillableLongSet instances = classData.getWriter();
            if (instances instanceof Closeable) {
                ((Closeable) instances).close();
            }
        }
    }

    /**
     * Unwraps one level of cause, so a wrapped exception is reported by its underlying error, then
     * prints it and passes it to the host.
     */
    private void reportError(Throwable ex) {
        if (ex.getCause() != null) {
            ex = ex.getCause();
        }
        ex.printStackTrace();
        host.reportError(ex);
    }

    public boolean isRetainedEnabled() {
        return retainedEnabled;
    }

    /**
     * Retained sizes are computed only when both cacheConfig flags are on and the skipRetained
     * system property is not true.
     */
    protected boolean shouldComputeRetained() {
        return retainedEnabled && dominatorEnabled && !Boolean.getBoolean("zendeno.skipRetained");
    }

    /**
     * Restores a saved analysis; the read order must match getFile's write order field for field.
     * Class data entries are keyed by stored external ids that mapAddress maps back, and entries
     * for classes the host does not know are skipped. Workers are created after the two views are
     * read, so initWorkers keeps the loaded main view.
     */
    protected void readMainDat() throws IOException {
        SerialReader in = new SerialReader(new BufferedInputStream(new FileInputStream(new File(analysisDir, "main.dat"))));
        snapshotVersion = in.readInt();
        in.setVersion(snapshotVersion);
        heapCount = in.readInt();
        stacksEnabled = in.readBoolean();
        eagerObjects = in.readBoolean();
        retainedEnabled = in.readBoolean();
        dominatorEnabled = in.readBoolean();
        filterApplied = in.readBoolean();
        filterTag = in.readLong();
        storedVersion = in.readInt();
        currentSelection = in.readInt();
        Collection heapDumpClasses = host.getCounters().getIndex().values();
        Iterator entryIt = heapDumpClasses.iterator();
        while (entryIt.hasNext()) {
            ((HeapClassData) entryIt.next()).computeSizes(snapshotVersion);
        }
        mainView = ObjectSet.read(in, false, this);
        views.add(ObjectSet.read(in, false, this));
        initWorkers();
        entryCache.switchToReadOnly(false);
        outgoingFile = new File(analysisDir, "outgoing.dat");
        outgoingReader = HeapDataReader.open(outgoingFile, true, this);
        outgoingReader.setVersion(snapshotVersion);
        int count = in.readInt();
        ClassLookup classIndex = host.getCounters().getIndex();
        for (int i = 0; i < count; i++) {
            HeapClassData classData = (HeapClassData) classIndex.get(mapAddress(in.readLong()));
            if (classData == null) {
                // Unknown class: its saved data is passed over so the following entries still line
                // up.
                HeapClassData.skipEmptyFieldData(in);
            } else {
                classData.readFrom(in, this, diskCache);
            }
        }
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            extras.add(createItemReader().read(in, this));
        }
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            HeapClassData classData = (HeapClassData) classIndex.get(mapAddress(in.readLong()));
            ClassDump dump = new ClassDump(getClassIndex(), this, in, getStoredVersion());
            classEntries.put(classData, dump);
        }

        in.close();
        // The kind-to-class map is not part of main.dat, so it is rebuilt from the id index.
        loadIndexes();

        // A dominator tree exists only if dominator.dat was saved, so hasDominatorTree stays false
        // for analyses built without it.
        if (new File(analysisDir, "dominator.dat").isFile()) {
            dominatorTree = new DominatorStore(this);
        }
        // The dump is reopened at the saved version, and every restored class dump reads through
        // this reader.
        heapReader = HeapDataReader.open(snapshotFile, true, this);
        heapReader.setVersion(snapshotVersion);
        for (Object classEntry : classEntries.values()) {
            ((ClassDump) classEntry).setStream(heapReader);
        }
    }

    /**
     * Saves the analysis to analysisDir and returns that directory. main.dat gets the header
     * fields, both views, every class's data, the extras and the class dumps; then the entry cache
     * and backreference index save their own files. check.dat is written after all of them,
     * listing each file with its length, so it only lists files already written in full;
     * updateExport then copies or archives the finished directory. On abort, main.dat's writer is
     * closed if still open and the exception is rethrown.
     */
    @Override
    public File getFile() throws IOException {
        notifyProgress(ProgressState.STORING_ANALYSIS, -1);
        SerialWriter out = new SerialWriter(new BufferedOutputStream(new FileOutputStream(new File(analysisDir, "main.dat"))));

        try {
            out.writeVersion(heapReader.getVersion());
            out.writeInt(heapReader.getVersion());
            out.writeInt(heapCount);
            out.writeBoolean(stacksEnabled);
            out.writeBoolean(eagerObjects);
            out.writeBoolean(retainedEnabled);
            out.writeBoolean(dominatorEnabled);
            out.writeBoolean(filterApplied);
            out.writeLong(filterTag);
            out.writeInt(storedVersion);
            out.writeInt(currentSelection > 0 ? -1 : 0);
            checkInterrupt();
            mainView.writeFields(out);
            checkInterrupt();
            ((ObjectSet) views.get(0)).writeFields(out);
            checkInterrupt();
            Collection values = host.getCounters().getIndex().values();
            out.writeInt(values.size());
            for (Object o : values) {
                HeapClassData entry = (HeapClassData) o;

                // Class ids are saved in external form so the mapper can translate them back on
                // reload.
                out.writeLong(unmapAddress(entry.getClassId()));
                entry.writeTo(out, this);
            }
            checkInterrupt();
            out.writeInt(extras.size());
            for (Object extra : extras) {
                ((HeapRecord) extra).write(out, this);
            }
            checkInterrupt();
            out.writeInt(classEntries.size());
            for (Object o : classEntries.entrySet()) {
                Map.Entry mapEntry = (Map.Entry) o;

                out.writeLong(unmapAddress(((HeapClassData) mapEntry.getKey()).getClassId()));
                ((ClassDump) mapEntry.getValue()).write(this, out);
            }
            // Cleared so the abort handler does not close it a second time.
            out.close();
            out = null;
            checkInterrupt();
            entryCache.getFile();
            checkInterrupt();
            resultCache.getFile();
            checkInterrupt();
            writeCheckFile();
            updateExport();
            checkInterrupt();
            return analysisDir;
        } catch (SnapshotAbortException exception) {
            if (out != null) {
                out.close();
            }
            throw exception;
        }
    }

    /**
     * Copies or archives analysisDir to its final place; success here means an existing target
     * could not be removed, and then nothing is written. Directory mode copies into
     * <export>.analysis, and archive mode recomputes tarFile from the export path and writes a
     * tar, gzip-compressed for TGZ. Without an export location, archive mode still writes to the
     * tarFile chosen in the constructor and directory mode does nothing.
     */
    private void updateExport() throws IOException {
        // true when an existing export could not be removed
        boolean success = false;
        if (exportDir != null) {
            if (compression != CommConfig.TAR && compression != CommConfig.TGZ) {
                File target = new File(exportDir.getAbsolutePath() + ".analysis");
                if (target.exists()) {
                    success = !deleteOrBackup(target);
                }
                if (!success) {
                    if (target.mkdir() || target.isDirectory()) {
                        FileUtils.copyDirectory(analysisDir, target);
                    }
                }
            } else {
                tarFile = new File(exportDir.getAbsolutePath() + ".analysis" + ".tar" +
                        (compression == CommConfig.TGZ ? ".gz" : ""));
                if (tarFile.exists()) {
                    success = !deleteOrBackup(tarFile);
                }
            }
        }
        if (!success) {
            if (compression == CommConfig.TAR) {
                FileUtil.archive(new TarArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(tarFile))), analysisDir);
            } else if (compression == CommConfig.TGZ) {
                FileUtil.archive(new TarArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tarFile)))), analysisDir);
            }
        }
    }

    /**
     * Checks that a directory holds a complete analysis of this snapshot. check.dat must exist and
     * carry formatVersion and the snapshot's signature, and every file it lists must exist with
     * the recorded length; each listing is a true flag, a relative path and a length, ended by a
     * false flag. Each failure sets status; a missing directory returns false and leaves status as
     * it was.
     */
    private boolean hasAnalysis(File analysisDir) throws IOException {
        if (!analysisDir.isDirectory()) {
            return false;
        }
        status = null;
        File checkFile = new File(analysisDir, "check.dat");
        if (!checkFile.isFile()) {
            status = AnalysisError.INCOMPLETE;
            return false;
        }

        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(checkFile)));
        try {
            int version = in.readInt();
            if (version != formatVersion) {
                status = AnalysisError.OLD_ZENDENO_VERSION;
                return false;
            }

            long signature = in.readLong();
            if (signature != FileUtil.computeSignature(snapshotFile)) {
                status = AnalysisError.WRONG_SNAPSHOT;
                return false;
            }

            while (in.readBoolean()) {
                File file = new File(analysisDir, in.readUTF());
                long fileLength = in.readLong();
                if (!file.isFile() || file.length() != fileLength) {
                    status = AnalysisError.INCOMPLETE;
                    return false;
                }
            }
        } finally {
            in.close();
        }

        return true;
    }

    private void writeCheckFile() throws IOException {
        long signature = FileUtil.computeSignature(snapshotFile);
        File checkFile = new File(analysisDir, "check.dat");

        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(checkFile)));
        out.writeInt(formatVersion);
        out.writeLong(signature);
        // prefixLength strips the directory and its separator: for /tmp/a.analysis (15 characters)
        // it is 16, so /tmp/a.analysis/main.dat is stored as main.dat.
        writeFileList(analysisDir, analysisDir.getAbsolutePath().length() + 1, checkFile, out);
        // The false flag ends the list that hasAnalysis reads.
        out.writeBoolean(false);

        out.close();
    }

    /**
     * Walks subdirectories recursively and records every file except check.dat itself, whose
     * length is not final while it is being written.
     */
    private void writeFileList(File dir, int prefixLength, File checkFile, DataOutputStream out) throws IOException {
        File[] contents = dir.listFiles();
        if (contents != null) {
            for (File file : contents) {
                if (file.isDirectory()) {
                    writeFileList(file, prefixLength, checkFile, out);
                } else if (!file.getCanonicalFile().equals(checkFile.getCanonicalFile())) {
                    out.writeBoolean(true);
                    out.writeUTF(file.getAbsolutePath().substring(prefixLength));
                    out.writeLong(file.length());
                }
            }
        }
    }

    /**
     * Releases the analysis. An unfinished or unsaved analysis also clears the export location.
     * Views, caches, the dominator tree and every class's data are refreshed; the outgoing reader
     * is closed only when its file lives in analysisDir, and refreshed otherwise. An owned
     * temporary directory is deleted last, after the readers on it have been released.
     */
    @Override
    public void close() throws IOException {
        if (outgoingStream != null) {
            try {
                outgoingStream.close();
            } catch (IOException ex) {
                //ignore
            }
        }

        if (analysisDir == null || !complete) {
            if (this.exportDir != null) {
                AnalysisFiles.cleanAnalysis(this.exportDir);
            }
        }
        if (mainView != null) {
            mainView.refresh();
        }
        Iterator entryIt = views.iterator();
        while (entryIt.hasNext()) {
            ((ObjectSet) entryIt.next()).refresh();
        }
        if (entryCache != null) {
            entryCache.refresh();
        }
        if (resultCache != null) {
            resultCache.refresh();
        }
        if (dominatorTree != null) {
            dominatorTree.refresh();
        }
        if (outgoingReader != null) {
            if (analysisDir != null) {
                outgoingReader.close();
            } else {
                outgoingReader.refresh();
            }
        }
        Collection values = getClassIndex().values();
        Iterator valueIt = values.iterator();
        while (valueIt.hasNext()) {
            ((HeapClassData) valueIt.next()).refresh();
        }
        closeHeap();
        if (analysisDir != null && ownsTempDir) {
            FileUtils.deleteDirectory(analysisDir, true);
        }
    }

    /**
     * The base class only refreshes the dump reader; subclasses can override this to release more.
     */
    protected void closeHeap() {
        if (heapReader != null) {
            heapReader.refresh();
        }
    }

    protected void loadIndexes() {
        classByIndex = idIndex.buildTypeMap();
    }

    public Map getClassEntries() {
        return classEntries;
    }

    public ObjectSet getMainView() {
        return mainView;
    }

    public List getExtras() {
        return extras;
    }

    /**
     * Returns NO_ID for a null id; otherwise returns the entry index that the page table holds for
     * the object id.
     */
    public int getSize(Long id) throws IOException {
        if (id == null) {
            return NO_ID;
        }
        return entryCache.findIndex(id.longValue(), true);
    }

    public int getSize() {
        return entryCache.getMaxIndex();
    }

    public int getHeapCount() {
        return heapCount;
    }

    /**
     * Writes into the entry's size slot, the same slot getItemSize and the dominator code read.
     */
    public void setEntryValue(int id, long value) throws IOException {
        getEntryAt(id).setSize(value);
    }

    public DominatorStore getDominatorTree() {
        return dominatorTree;
    }

    public boolean isFiltered() {
        return filterApplied;
    }

    /**
     * The STREAM_END referrer marks the record's target as held by a root; createItemBlock turns
     * such entries back into root records through collectIncoming.
     */
    public void addExtra(HeapRecord record) throws IOException {
        extras.add(record);
        resultCache.addReference(STREAM_END, record.getOffset(), false);
    }

    public abstract void processRequest(HeapItemVisitor visitor, ObjectSink sink) throws IOException;

    public int getStoredVersion() {
        return storedVersion;
    }

    public boolean hasDominatorTree() {
        return dominatorTree != null;
    }

    /**
     * Reads the dump in one or two passes and shares out progress: one pass reports 0 to 100,
     * while two passes split the range 50/50, with the second pass's visitor placed after the
     * first share. Compact mode only scans and never opens the outgoing stream.
     */
    protected void runLoadPhase(boolean twoPass) throws IOException {
        long total = snapshotFile.length();
        int progressScale = 100;
        int scanScale = 100;

        if (twoPass) {
            progressScale = 100 / 2;
            scanScale = 100 - progressScale;
        }
        processRequest(new ScanningProgressVisitor(this, progressScale, total), null);
        if (!compactMode) {
            initOutgoing(twoPass);
            if (twoPass) {
                processRequest(new ScanningOffsetProgressVisitor(this, progressScale, scanScale, total), null);
            }
        }
    }

    protected boolean supportsPaging() {
        return false;
    }

    /**
     * Second processing step: a new view collects class objects while InitializingHeapDumpVisitor
     * writes references through preparer. Needs initOutgoing first; afterwards the outgoing file
     * is closed for writing and reopened for reading.
     */
    protected void rebuild(boolean withReferences, boolean withClasses) throws IOException {
        ObjectSet classMap = addView(false);
        IntHashSet classIds = new IntHashSet();
        processRequest(new InitializingHeapDumpVisitor(this, withReferences, withClasses, classMap, classIds), preparer);
        preparer = null;
        outgoingStream.close();
        reopenObjectStore();
    }

    /**
     * Reopens the finished outgoing file for reading at the snapshot version, after a System.gc()
     * call. If the dump reader is no longer valid, it is reopened and given back its former
     * version and position so reading continues where it stopped.
     */
    private void reopenObjectStore() throws IOException {
        System.gc();

        outgoingReader = HeapDataReader.open(outgoingFile, true, this);
        outgoingReader.setVersion(getVersion());
        if (!heapReader.isValid()) {
            int oldVersion = heapReader.getVersion();
            long oldOffset = heapReader.getPosition();
            heapReader.close();
            heapReader = HeapDataReader.open(snapshotFile, true, this);
            heapReader.setVersion(oldVersion);
            heapReader.seek(oldOffset);
        }
    }

    /**
     * Feeds one object and its outgoing references to a visitor. The record is read without
     * restoring the position, because the reference list follows it directly in the outgoing file;
     * the finally block returns the reader to where it was. A false from accept skips the
     * references, and a false from visit stops at once without finish().
     */
    public void addItemsFor(int targetId, ObjectVisitor target) throws IOException {
        long origin = outgoingReader.getPosition();
        if (targetId == NO_ID) {
            return;
        }
        try {
            ObjectRecord targetItem = loadHeapItem(targetId, false);
            if (target.accept(targetItem)) {
                int index = 0;
                List fieldList = null;
                // For class instances the index is a field position: non-object fields are skipped
                // so each value lines up with its field. With fields (int a, Object b, Object c),
                // a list of two values visits indexes 1 and 2.
                if (targetItem.getKind() == HeapItemType.INSTANCE_OF_CLASS && targetItem.getClassInfo() != null) {
                    fieldList = targetItem.getClassInfo().getAllInstanceFields();
                }
                // -1: terminated list, -2: (index, value) pairs, otherwise a fixed count
                int manyRef = outgoingReader.readInt();
                // Values run until LIST_END; the index counts values read, moved past non-object
                // fields.
                if (manyRef == -1) {
                    for (int val = outgoingReader.readInt(); val != LIST_END; val = outgoingReader.readInt(), index++) {
                        if (fieldList != null) {
                            while (!((HeapFieldDescriptor) fieldList.get(index)).isObjectType()) {
                                index++;
                            }
                        }
                        // values at or below FLAG_OFFSET carry a flag
                        boolean flag = false;
                        // For example a stored -3 decodes to 0 and -10 to 7, each flagged, while
                        // -1 stays NO_ID and unflagged.
                        if (val <= FLAG_OFFSET) {
                            flag = true;
                            val = FLAG_OFFSET - val;
                        }
                        if (!target.visit(val, index, flag)) {
                            return;
                        }
                    }
                } else if (manyRef == STREAM_END) {
                    // Pair form: each value is preceded by its own index, and the list ends where
                    // a value slot holds STREAM_END, so the last int before the end is an unused
                    // index.
                    int offset = outgoingReader.readInt();
                    while (true) {
                        int val = outgoingReader.readInt();
                        if (val == STREAM_END) {
                            break;
                        }
                        boolean flag = false;
                        if (val <= FLAG_OFFSET) {
                            flag = true;
                            val = FLAG_OFFSET - val;
                        }
                        if (!target.visit(val, offset, flag)) {
                            return;
                        }
                        offset = outgoingReader.readInt();
                    }
                } else {
                    // Fixed form: manyRef values follow with no terminator.
                    for (int index2 = 0; index2 < manyRef; index2++) {
                        if (fieldList != null) {
                            while (!((HeapFieldDescriptor) fieldList.get(index)).isObjectType()) {
                                index++;
                            }
                        }
                        int val = outgoingReader.readInt();
                        boolean flag = false;
                        if (val <= FLAG_OFFSET) {
                            flag = true;
                            val = FLAG_OFFSET - val;
                        }
                        if (!target.visit(val, index, flag)) {
                            return;
                        }
                        index++;
                    }
                }
                // finish() runs only after every reference was visited.
                target.finish();
            }
        } finally {
            outgoingReader.seek(origin);
        }
    }

    public ObjectRecord getHeapItem(int id) throws IOException {
        return loadHeapItem(id, true);
    }

    // returns a shared record that is overwritten by the next call
    private ObjectRecord loadHeapItem(int id, boolean restorePosition) throws IOException {
        if (id == NO_ID) {
            return null;
        }
        // With restorePosition the outgoing reader is put back, so the caller's own reading is
        // undisturbed; without it the reader is left just past the record.
        long startPos = outgoingReader.getPosition();
        reusableItem.read(this, outgoingReader, id);
        if (restorePosition) {
            outgoingReader.seek(startPos);
        }
        return reusableItem;
    }

    public CollectionRefWalker getSorter() {
        return sorter;
    }

    /**
     * Reads the dump offset stored at this position of the outgoing file, in wide form when the
     * dump format is 8 and in compact form otherwise.
     */
    private long readOffset(long id) {
        if (heapReader.getFormat() == 8) {
            return outgoingReader.readOffsetWide(id);
        } else {
            return outgoingReader.readOffsetCompact(id);
        }
    }

    public boolean stacksEnabled() {
        return stacksEnabled;
    }

    public boolean isIncremental() {
        return true;
    }

    public HeapItemDump getItem(int index, ObjectSink sink) throws IOException {
        // The entry's record in the outgoing stream starts with the item's offset in the dump;
        // position 0 means the entry has no object in the snapshot.
        long id = getEntryAt(index).getPosition();
        if (id == 0) {
            return null;
        }
        // The dump reader is moved to the object, so callers that share heapReader lose their
        // position.
        long offset = readOffset(id);
        heapReader.seek(offset);
        return loadItem(sink, false);
    }

    protected final HeapItemDump getItemLoaded(ObjectSink sink) throws IOException {
        return loadItem(sink, true);
    }

    private HeapItemDump loadItem(ObjectSink sink, boolean sequential) throws IOException {
        // The starting position is printed on failure so the record that could not be parsed can
        // be located.
        long offset = heapReader.getPosition();
        try {
            return objectLoader.readObject(this, getClassIndex(), sink, sequential);
        } catch (IOException ex) {
            System.err.println("IOException at " + offset);
            throw ex;
        } catch (RuntimeException ex) {
            System.err.println("RuntimeException at " + offset);
            throw ex;
        }
    }

    /**
     * Finds the class an object's size counts toward and adds its shallow size to that class's
     * counters. Objects without class info fall back to the class registered for their kind, and
     * class objects always count toward the CONCRETE_CLASS entry. Returns null and counts nothing
     * when no class is found or for instances of java.lang.Class. Callers reset the counters
     * first, or sizes accumulate across calls.
     */
    public HeapClassData resolveClass(HeapObjectInfo parent) throws IOException {
        HeapClassData classData = parent.getClassInfo();
        if (classData == null) {
            classData = (HeapClassData) classByIndex.get(parent.getKind());
        }
        if (parent.getKind() == HeapItemType.CONCRETE_CLASS) {
            classData = (HeapClassData) classByIndex.get(HeapItemType.CONCRETE_CLASS);
        }
        if (classData == null || (parent.getKind() == HeapItemType.INSTANCE_OF_CLASS && classData.isJavaLangClass())) {
            return null;
        }
        classData.getLayout().addInstance(parent.getShallowSize());
        return classData;
    }

    /**
     * Decides whether a parsed object enters the analysis, optionally counting it like
     * resolveClass. A class dump is stored as a copy in classEntries under its class and then
     * counted as a class object. With checkFilter, an object whose id equals filterTag goes into
     * mainView and is rejected. Instances without a known class or of java.lang.Class are rejected
     * too.
     */
    public final boolean acceptReference(HeapObjectInfo parent, int parentId, boolean updateStats, boolean checkFilter) throws IOException {
        HeapClassData classData = parent.getClassInfo();
        if(classData == null) {
            classData = (HeapClassData) classByIndex.get(parent.getKind());
        }
        if (parent instanceof ClassDump) {
            ClassDump oldDump = (ClassDump) ((ClassDump) parent).clone();
            oldDump.updateToIndex(this);
            // Its id is the class object's entry index, as for the items loadItemWithLinks clones.
            oldDump.setId(parentId);
            oldDump.setStream(heapReader);
            classEntries.put(classData, oldDump);
            classData = (HeapClassData) classByIndex.get(HeapItemType.CONCRETE_CLASS);
        } else if (parent.getKind() == HeapItemType.CONCRETE_CLASS) {
            classData = (HeapClassData) classByIndex.get(HeapItemType.CONCRETE_CLASS);
        }
        if (checkFilter && filterApplied && parent.getObjectId() == filterTag) {
            mainView.add(parent, parentId);
            return false;
        }
        if (parent.getKind() == HeapItemType.INSTANCE_OF_CLASS && (classData == null || classData.isJavaLangClass())) {
            return false;
        }
        if (updateStats && classData != null) {
            classData.getLayout().addInstance(parent.getShallowSize());
        }
        return true;
    }

    /**
     * Whether loading fell back to the disk-based mode for lack of memory (the warning that
     * progress reports carry).
     */
    public boolean hasWarnings() {
        return memoryWarning != null;
    }

    public boolean isEager() {
        return eagerObjects;
    }

    public long mapAddress(long id) {
        return addressMapper.toInternal(id);
    }

    public long unmapAddress(long id) {
        return addressMapper.toExternal(id);
    }

    protected Collection getAllEntries() {
        return classEntries.values();
    }

    public final Cursor2 getEntryAt(int index) throws IOException {
        return entryCache.entryAt(index);
    }

    public File getAnalysisDir() {
        return analysisDir;
    }

    /**
     * Prepares the first write of outgoing references: creates the workers and the reference
     * writer, then opens outgoing.dat, or a temp file when nothing is saved, with a header of the
     * version, marker 1 and a zero long. The retained-size array is allocated only when the JVM's
     * maximum heap exceeds (entries + 1) * 32 bytes, about 32 MB for 1,000,000 entries; an
     * allocation failure leaves it null.
     */
    protected final void initOutgoing(boolean isFirstPass) throws IOException {
        initWorkers();
        preparer = new HeapItemReferenceWriter(this, isFirstPass);
        if (shouldComputeRetained()) {
            int requiredBytes = (getSize() + 1) * 4 * 8;
            try {
                if (Runtime.getRuntime().maxMemory() > requiredBytes) {
                    retainedSizes = new int[getSize() + 1];
                }
            } catch (OutOfMemoryError e) {
            }
        }
        if (analysisDir != null) {
            outgoingFile = new File(analysisDir, "outgoing.dat");
        } else {
            outgoingFile = File.createTempFile("jpo", ".out");
        }
        rawOutput = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(outgoingFile)));
        outgoingStream = new SerialWriter(rawOutput);
        outgoingStream.writeVersion(getVersion());
        outgoingStream.writeMarker(1L);
        outgoingStream.writeLong(0);
        // If the page table is not held in memory, a memory warning is set that every later
        // progress update carries; on a JVM not reporting a 64-bit data model the text suggests a
        // 64-bit JVM.
        if (!entryCache.isInMemory()) {
            if (!"64".equals(System.getProperty("sun.arch.data.model"))) {
                memoryWarning = "Not enough memory. Disk-based fallback mode is used. " +
                        "Using a 64-bit JVM for the ZendeNo UI would make all " +
                        "operations faster.";
            } else {
                memoryWarning = "Not enough memory. Disk-based fallback mode is used. " +
                        "All operations will be slow.";
            }
        }
    }

    /**
     * Creates the query helpers, each bound to this analysis, and the storage they share. With an
     * analysis directory the page table is backed by map.dat and spilled instance sets go to its
     * jpinstls subdirectory; without one they get no directory. mainView is created only if
     * absent, so a view read by readMainDat survives. Runs from both readMainDat and initOutgoing,
     * replacing any earlier helpers.
     */
    private void initWorkers() throws IOException {
        resultCache = new BackrefIndex(this);
        referenceCounter = new ObjectSetBuilder(this);
        chronoSource = new HistogramBuilder(this);
        heapDataFactory = createHeapView();
        sorter = new CollectionRefWalker(this);
        File mapFile = null;
        if (analysisDir != null) {
            mapFile = new File(analysisDir, "map.dat");
            File dir = new File(analysisDir, "jpinstls");
            dir.mkdir();
            diskCache = new SpillConfig(cacheSize, 500, dir);
        } else {
            diskCache = new SpillConfig(cacheSize, 500, null);
        }
        // The page table is sized from heapCount and the dump's id size.
        entryCache = new PageTable(heapCount, getVersion(), cacheSize, HeapDataReader.getIdSize(snapshotFile), mapFile);
        if (mainView == null) {
            mainView = ObjectSet.create(-1, false, this);
        }
    }

    protected InspectionDispatcher createHeapView() {
        return new InspectionDispatcher(this);
    }

    /**
     * getVersion returns this value, so the dump reader is kept at the same version.
     */
    protected final void setAnalysisVersion(int version) {
        this.snapshotVersion = version;
        if (heapReader != null) {
            heapReader.setVersion(version);
        }
    }

    @Override
    public int getVersion() {
        return snapshotVersion;
    }

    public HeapDataReader getObjectStore() {
        return heapReader;
    }

    /**
     * Class dumps by their entry id, built on first call from classEntries and then reused; null
     * entries and id 0 are left out. Dumps added to classEntries after that are not in the map.
     */
    public ClassLookup getByObjectIdIndex() {
        if (byObjectIdIndex == null) {
            byObjectIdIndex = new ClassMap();
            Iterator entryIt = getAllEntries().iterator();
            while (entryIt.hasNext()) {
                ClassDump entry = (ClassDump) entryIt.next();

                if ((entry != null) && (entry.getId() != 0)) {
                    byObjectIdIndex.put(entry.getId(), entry);
                }
            }
        }
        return byObjectIdIndex;
    }

    /**
     * Class dumps by the class id of their class info, built once in the same way; dumps without
     * class info are left out.
     */
    public ClassLookup getByClassIndex() {
        if (byClassIndex == null) {
            byClassIndex = new ClassMap();
            Iterator entryIt = getAllEntries().iterator();
            while (entryIt.hasNext()) {
                ClassDump entry = (ClassDump) entryIt.next();

                if ((entry != null) && (entry.getClassInfo() != null)) {
                    byClassIndex.put(entry.getClassInfo().getClassId(), entry);
                }
            }
        }
        return byClassIndex;
    }

    public PageTable getCache() {
        return entryCache;
    }

    public ObjectSet getView(int i) {
        return (ObjectSet) views.get(i);
    }

    /**
     * The new set's mode is its position in views, which getView relies on. Creating the first
     * view also resets the class counters.
     */
    public ObjectSet addView(boolean checkForConcreteClass) {
        if (views.size() == 0) {
            resetCounts(0);
        }
        ObjectSet view = ObjectSet.create(views.size(), checkForConcreteClass, this);
        views.add(view);
        return view;
    }

    /**
     * Swaps in an empty set with the same mode at the same position, so requests naming that mode
     * see the new set.
     */
    public ObjectSet replaceSet(ObjectSet view, boolean needsClassUpdate) {
        ObjectSet newView = ObjectSet.create(view.getMode(), needsClassUpdate, this);
        views.set(newView.getMode(), newView);
        return newView;
    }

    private HeapItemResponse getSerializedItem(int id) throws IOException {
        HeapItemDump item = loadItemWithLinks(id);
        return new HeapItemResponse(item);
    }

    /**
     * Hook for non-eager loading, called with each item built for the client; empty here.
     */
    protected void buildFromSelection(HeapItemDump item) {
    }

    private NodeResponse getObjectData(long val) throws IOException {
        // Looks up the class dump by class id; an unknown id gives a NodeResponse over null.
        ClassDump dump = (ClassDump) getByClassIndex().get(val);
        if (!eagerObjects) {
            buildFromSelection(dump);
        }
        return new NodeResponse(dump);
    }

    public HeapItemDump loadItemAt(int index, boolean withSize) throws IOException {
        if (index == NO_ID) {
            return null;
        }
        return createItem(loadHeapItem(index, true), withSize);
    }

    /**
     * Wraps a record for the client by kind: a class object returns the stored ClassDump for its
     * class, an INSTANCE_OF_CLASS record becomes an ArrayValueList, and anything else a
     * LazyValueList. With withSize the entry's stored size is attached.
     */
    public HeapItemDump createItem(ObjectRecord record, boolean withSize) throws IOException {
        HeapItemDump item = null;
        if (record.getKind() == HeapItemType.CONCRETE_CLASS) {
            item = (HeapItemDump) getClassEntries().get(record.getClassInfo());
        } else if (record.getKind() == HeapItemType.INSTANCE_OF_CLASS) {
            item = new ArrayValueList(getClassIndex(), record);
        } else {
            item = new LazyValueList(getClassIndex(), record, eagerObjects);
        }
        item.setStream(heapReader);
        if (withSize) {
            item.setRetainedOffset(getItemSize((int) record.getIndex()));
        }
        return item;
    }

    public long getItemSize(int identifier) throws IOException {
        return getEntryAt(identifier).getSize();
    }

    /**
     * Builds the detailed view of one entry with its stored size attached, or null for NO_ID.
     * Class objects go through createItem, and object arrays get a LazyValueList tied to this
     * analysis. Class instances get an ArrayValueList that, in eager mode, starts from the item
     * parsed from the dump. Other kinds are either a copy of the parsed item or a LazyValueList.
     */
    public HeapItemDump loadItemWithLinks(int index) throws IOException {
        ObjectRecord record = getHeapItem(index);
        if (record == null) {
            return null;
        }
        HeapItemDump item = null;
        if (record.getKind() == HeapItemType.CONCRETE_CLASS) {
            item = createItem(record, false);
        } else if (record.getKind() == HeapItemType.OBJECT_ARRAY) {
            item = new LazyValueList(getClassIndex(), record, this);
        } else if (record.getKind() == HeapItemType.INSTANCE_OF_CLASS) {
            HeapItemDump toClone = null;
            if (eagerObjects) {
                toClone = getItem(index, (ObjectSink) null);
            }
            item = new ArrayValueList(getClassIndex(), record, this, toClone);
        } else {
            if (eagerObjects) {
                // The parsed item is copied and given the entry index as its id, as
                // acceptReference does for class dumps.
                HeapItemDump toClone = (HeapItemDump) getItem(index, (ObjectSink) null).clone();
                toClone.setId(index);
                item = toClone;
            } else {
                item = new LazyValueList(getClassIndex(), record, eagerObjects);
            }
        }
        item.setStream(heapReader);
        item.setRetainedOffset(getEntryAt(index).getSize());
        if (!eagerObjects) {
            buildFromSelection(item);
        }
        return item;
    }

    /**
     * Builds one page of an object's references. Exact requests list the object's outgoing
     * references, optionally only targets whose index is in getNames. Other requests list its
     * referrers from the backreference index, where a STREAM_END referrer stands for root records.
     * The page holds getCount items from getOffset; overflowing it returns what was gathered with
     * the truncated flag set. Referrer lists of active requests are sorted even when the page
     * overflowed.
     */
    private ReferencesResponse createItemBlock(FilteredRequest request) throws IOException {
        BoundedList stream = new BoundedList(request.getCount(), request.getOffset());
        try {
            if (request.isExact()) {
                IntSet ids = null;
                if (request.getNames() != null) {
                    ids = new IntHashSet();
                    Iterator idIt = request.getNames().iterator();
                    while (idIt.hasNext()) {
                        ids.add(((Long) idIt.next()).intValue());
                    }
                }
                addItemsFor((int) request.getValue(), new InstanceCollector(this, stream, ids));
            } else {
                try {
                    LongIterator refIt = readIds(request.getValue(), true, false);
                    while (refIt.hasNext()) {
                        int refId = (int) refIt.next();
                        // A STREAM_END referrer entry, added by addExtra(), marks a root: the
                        // records that target it are part of the result.
                        if (refId == STREAM_END) {
                            collectIncoming((int) request.getValue(), stream);
                        } else {
                            collectReferences(stream, refId, (int) request.getValue());
                        }
                    }
                } finally {
                    if (request.isActive()) {
                        sorter.sortSet(stream, false);
                    }
                }
            }
        } catch (OverflowException ex) {
            return new ReferencesResponse(stream, request.isExact(), true);
        }
        return new ReferencesResponse(stream, request.isExact(), false);
    }

    public void collectReferences(Collection result, int id, int filterIndex) throws IOException {
        addItemsFor(id, new ObjectListCollector(this, filterIndex, result));
    }

    /**
     * Lists the static references of a class object as PathSteps carrying the loaded target,
     * limited to ids in fieldFilter when one is given. Without static field descriptors every
     * stored reference is used. With them, only object-typed fields count, followed by constant
     * pool entries, interfaces, the class loader and the superclass's class object. NO_ID targets
     * are always left out.
     */
    void collectFields(Collection descriptors, ClassDump dump, IntSet fieldFilter) throws IOException {
        List fields = dump.getClassInfo().getStaticFields();

        if (fields == null) {
            for (int i = 0; i < dump.getReferences().size(); i++) {
                int fieldId = ((Long) dump.getReferences().get(i)).intValue();
                if (isInSet(fieldId, fieldFilter)) {
                    PathStep entry = new PathStep(dump, ReferenceKind.STATIC_FIELD, i);
                    entry.setHeapObject(loadItemAt(fieldId, false));
                    descriptors.add(entry);
                }
            }
        } else {
            for (int i = 0; i < dump.getReferences().size(); i++) {
                // References and field descriptors share positions, so i selects both.
                if (((HeapFieldDescriptor) fields.get(i)).isObjectType()) {
                    int fieldId = ((Long) dump.getReferences().get(i)).intValue();
                    if (isInSet(fieldId, fieldFilter)) {
                        PathStep entry = new PathStep(dump, ReferenceKind.STATIC_FIELD, i);
                        entry.setHeapObject(loadItemAt(fieldId, false));
                        descriptors.add(entry);
                    }
                }
            }
            for (int i = 0; i < dump.getConstantRefs().size(); i++) {
                int entry = ((ConstantReference) dump.getConstantRefs().get(i)).getId().intValue();
                if (isInSet(entry, fieldFilter)) {
                    PathStep step = new PathStep(dump, ReferenceKind.CONSTANT, i);
                    step.setHeapObject(loadItemAt(entry, false));
                    descriptors.add(step);
                }
            }
            for (int i = 0; i < dump.getInterfaceRefs().size(); i++) {
                int entry = ((DefaultNode) dump.getInterfaceRefs().get(i)).getId().intValue();
                if (isInSet(entry, fieldFilter)) {
                    PathStep step = new PathStep(dump, ReferenceKind.INTERFACES, i);
                    step.setHeapObject(loadItemAt(entry, false));
                    descriptors.add(step);
                }
            }

            int fieldId = dump.getClassLoaderRef().getId().intValue();
            if (isInSet(fieldId, fieldFilter)) {
                PathStep descriptor = new PathStep(dump, ReferenceKind.CLASS_LOADER, 0);
                descriptor.setHeapObject(loadItemAt(fieldId, false));
                descriptors.add(descriptor);
            }
            HeapClassData superClass = dump.getClassInfo().getSuperClass();
            if (superClass != null) {
                // The superclass step is added only when a class dump for it is stored.
                ClassDump superDump = (ClassDump) classEntries.get(superClass);
                if (superDump != null && isInSet((int) superDump.getId(), fieldFilter)) {
                    PathStep descriptor = new PathStep(dump, ReferenceKind.SUPERCLASS, 0);
                    descriptor.setHeapObject(loadItemAt((int) superDump.getId(), false));
                    descriptors.add(descriptor);
                }
            }
        }
    }

    /**
     * NO_ID never matches; a null filter accepts every other id.
     */
    boolean isInSet(int fieldId, IntSet fieldFilter) {
        return fieldId != NO_ID && (fieldFilter == null || fieldFilter.contains(fieldId));
    }

    ReferenceKind fieldKindOf(HeapItemDump dump) {
        return dump.getKind() == HeapItemType.INSTANCE_OF_CLASS ? ReferenceKind.INSTANCE_FIELD : ReferenceKind.CLASS_ARRAY_CONTENT;
    }

    /**
     * Adds a ReferenceEntry for each root record that targets the given entry index, loading the
     * target once and sharing it among them.
     */
    public void collectIncoming(int offset, Collection result) throws IOException {
        HeapItemDump dump = null;
        Iterator invIt = extras.iterator();
        while (invIt.hasNext()) {
            HeapRecord current = (HeapRecord) invIt.next();
            if (current.getOffset() == offset) {
                if (dump == null) {
                    dump = loadItemAt(offset, false);
                }
                result.add(new ReferenceEntry(current.getType(), Long.valueOf(current.getStart()), Long.valueOf(current.getEnd()), 0, dump));
            }
        }
    }

    public LongIterator readIds(long id, boolean first, boolean second) throws IOException {
        return resultCache.referencesOf(id, first, second);
    }

    public int getIndexOf(long id) {
        return resultCache.lengthOf(id);
    }

    /**
     * Entry point for client requests. java.lang.Class is located first so views can include it.
     * An abort propagates, while any other failure is reported and answered with an empty fallback
     * that carries the error. Every view is resorted afterwards, whatever the outcome.
     */
    @Override
    public ResponseResult openStream(EvalRequestType type, Message command) throws IOException {
        initClassObject();
        try {
            return new ResponseResult(dispatchCommand(type, command));
        } catch (SnapshotAbortException exception) {
            throw exception;
        } catch (Throwable e) {
            reportError(e);
            return new ResponseResult(fallbackResponse(type, command), e);
        } finally {
            Iterator viewIt = views.iterator();
            while (viewIt.hasNext()) {
                ((ObjectSet) viewIt.next()).resort();
            }
        }
    }

    /**
     * Empty answers for the four request types that get a value after a failure; other types get
     * null.
     */
    private ProfilingData fallbackResponse(EvalRequestType type, Message command) {
        switch (type) {
            case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
                return new DominatedResponse(Collections.EMPTY_LIST, 0, 0, 0);
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES:
                return new ReferencesResponse(Collections.EMPTY_LIST, ((FilteredRequest) command).isExact(), false);
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
            case HEAP_DUMP_DATA_SINGLE_SET_HEAPITEM_DATA:
                return new HeapItemResponse(null);
            default:
                return null;
        }
    }

    /**
     * Routes each type that supports() answers true for to its handler; any other type gives null.
     */
    private ProfilingData dispatchCommand(EvalRequestType type, Message command) throws IOException {
        switch (type) {
            case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
                return getDominatedSuccessors((int) ((LongMessage) command).getValue());
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES:
                return createItemBlock((FilteredRequest) command);
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
                return getSerializedItem((int) ((LongMessage) command).getValue());
            case HEAP_DUMP_DATA_SINGLE_SET_HEAPITEM_DATA:
                return getSetItems((ClassRefRequest) command);
            case HEAP_DUMP:
                if (views.size() == 0) {
                    return new HeapDumpSetData();
                }
                return new HeapDumpSetData((ObjectSet) views.get(0), status, backupDir, outOfMemory);
            case HEAP_DUMP_DATA_CLASSES:
                return collectClasses((BooleanResponse) command);
            case HEAP_DUMP_CREATE_DATASET:
                return createDataSet((BaseMessage) command);
            case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
                return getItems((ClassRequest) command, true);
            case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
                return getItems((ClassRequest) command, false);
            case HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES:
                return referenceCounter.buildInstanceList((FlaggedResponse) command);
            case HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES:
                return referenceCounter.buildTreeResult((CountedListResponse) command);
            case HEAP_DUMP_PATH_TO_ROOT:
                return PathEnumerator.enumeratePaths(this, (PathsRequest) command);
            case HEAP_DUMP_PATH_BETWEEN_OBJECTS:
                return PathSearch.findPath(this, (PathRequest) command);
            case HEAP_DUMP_DATA_CLASS_DATA:
                return getObjectData(((LongMessage) command).getValue());
            case HEAP_DUMP_DATA_DEEP_SIZE_SET:
                return getObjectSizes(((BaseMessage) command).getMessageId());
            case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
                return getBiggestObjects(((BaseMessage) command).getMessageId());
            case HEAP_DUMP_DATA_CHRONO:
                return chronoSource.buildHistogram(((BaseMessage) command).getMessageId());
        }
        return null;
    }

    // dominated objects that are too small to be listed individually
    private IntList findSmallObjects(int id) throws IOException {
        // Returns the dominated children below the parent's size divided by minSizeDivider, the
        // ones getDominatedSuccessors collapses. A parent of 1,000 bytes with the default 200
        // gives a threshold of 5, so children of 4 bytes or less are returned. Without a dominator
        // tree the list is empty.
        IntList result = new IntArrayList();
        if (dominatorTree != null) {
            long idSize = getEntryAt(id).getSize();
            int[] idList = dominatorTree.readDominatorList(id);
            for (int i = 0; i < idList.length; i++) {
                int entry = idList[i];
                if (getEntryAt(entry).getSize() < idSize / minSizeDivider) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    /**
     * Lists an entry's dominated children for display: those at or above the threshold are loaded
     * with their sizes, and the rest are only counted. With parent 10,000 and divider 200 the
     * threshold is 50, so children of 60, 30 and 10 give one listed item and a collapsed group of
     * 2 with total 40 and maximum 30. Without a dominator tree the list is empty and every figure
     * zero.
     */
    private DominatedResponse getDominatedSuccessors(int id) throws IOException {
        List objects = new ArrayList();
        long maxSize = 0;
        long totalSize = 0;
        int collapsedCount = 0;

        Cursor2 item = getEntryAt(id);
        if (dominatorTree != null) {
            long idSize = item.getSize();
            int[] idList = dominatorTree.readDominatorList(id);
            for (int i = 0; i < idList.length; i++) {
                int entry = idList[i];
                long size = getEntryAt(entry).getSize();
                if (size >= idSize / minSizeDivider) {
                    objects.add(loadItemAt(entry, true));
                } else {
                    collapsedCount++;
                    totalSize += size;
                    maxSize = Math.max(size, maxSize);
                }
            }
        }
        return new DominatedResponse(objects, maxSize, totalSize, collapsedCount);
    }

    /**
     * Top objects of a view, judged against the total shallow size of view 0.
     */
    private ListWrapperResponse getBiggestObjects(int identifier) throws IOException {
        ObjectSet view = getView(identifier);
        return new ListWrapperResponse(view.getTopObjects(getView(0).getTotalShallowSize()));
    }

    /**
     * Running out of memory while summing is answered with a response built with the flag set
     * instead of sizes.
     */
    private DeepSizeResponse getObjectSizes(int identifier) throws IOException {
        ObjectSet view = getView(identifier);
        try {
            return new DeepSizeResponse(identifier, view.getDeepSize(), view.getRetainedTotal());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return new DeepSizeResponse(identifier, true);
        }
    }

    /**
     * Reports view 0 with the cache status, backup directory and memory flag, after locating
     * java.lang.Class.
     */
    @Override
    public HeapDumpSetData getSettings() {
        initClassObject();
        return new HeapDumpSetData(getView(0), status, backupDir, outOfMemory);
    }

    private ObjectListResponse getItems(ClassRequest target, boolean first) throws IOException {
        List list = getView(target.getMessageId()).readPage(first, target.getIndex(), target.getTarget(), target.isRecursive());
        return new ObjectListResponse(list);
    }

    private HeapItemResponse getSetItems(ClassRefRequest request) throws IOException {
        HeapItemDump item = getView(request.getMessageId()).getItem(request.getIndex(), request.getTarget(), request.isRecursive());
        return new HeapItemResponse(item);
    }

    /**
     * Null without a host; most methods here call values() on it and so need one.
     */
    public ClassLookup getClassIndex() {
        return host == null ? null : host.getCounters().getIndex();
    }

    /**
     * The connection's method descriptions by id, where the dump's stack frame methods go.
     */
    public Map getMetadata() {
        return host == null ? null : host.getThreadDescriptions().getPrimaryMap();
    }

    /**
     * The connection's thread infos by thread id, where the dump's threads go.
     */
    public Map getTags() {
        return host == null ? null : host.getThreadMap();
    }

    /**
     * Builds a new result set according to the concrete message class. Most branches produce an
     * ObjectSet wrapped in HeapDumpSetData, while expression evaluation and grouping return their
     * own responses. An unrecognised message yields HeapDumpSetData over null.
     */
    private ProfilingData createDataSet(BaseMessage command) throws IOException {
        ObjectSet result = null;
        if (command instanceof ListResponse) {
            ListResponse request = (ListResponse) command;
            // Instances of the listed class summaries are gathered into a new view, with progress
            // over the full 0 to 100 range.
            result = buildDataSet(addView(false), request.getItems(), request.getMessageId(), request.isFlagged(), 0, 100);
        } else if (command instanceof ItemsRequest) {
            result = buildFromItemsRequest((ItemsRequest) command);
        } else if (command instanceof ReferenceAnalysisRequest) {
            result = referenceCounter.queryObjects((ReferenceAnalysisRequest) command);
        } else if (command instanceof ItemsResponse) {
            result = chronoSource.filterByRange((ItemsResponse) command);
        } else if (command instanceof OptionalLongResponse) {
            result = sorter.traceReferences((OptionalLongResponse) command);
        } else if (command instanceof CollectionPairMessage) {
            result = buildSetFromIds((CollectionPairMessage) command);
        } else if (command instanceof ListMessage) {
            result = getPathTo((ListMessage) command);
        } else if (command instanceof EvaluationRequest) {
            HeapExpressionEvaluator evaluator = new HeapExpressionEvaluator(this);
            return evaluator.evaluate((EvaluationRequest) command);
        } else if (command instanceof GroupingRequest) {
            return heapDataFactory.inspect((GroupingRequest) command);
        } else if (command instanceof TimestampResponse) {
            result = new ObjectSetQueries(this).selectByClassLoader(((TimestampResponse) command).getTimestamp());
        }
        return new HeapDumpSetData(result);
    }

    /**
     * Selects the referrers of a view, or, when summaries are given, of a temporary set built from
     * them (mode -1, not added to views, progress 0 to 20).
     */
    private ObjectSet getPathTo(ListMessage command) throws IOException {
        ObjectSet view = getView(command.getMessageId());
        if (command.getItems() != null && command.getItems().size() > 0) {
            view = buildDataSet(ObjectSet.create(-1, true, this),
                    command.getItems(), command.getMessageId(), false, 0, 20);
        }
        return idIndex.selectReferrers(view.getIndex());
    }

    /**
     * Builds a new view from the dominator tree: the objects of the first list, the small
     * dominated children of the second list, and then everything those objects dominate. Every
     * added object is counted through resolveClass after the reset. Without a dominator tree the
     * new view stays empty.
     */
    private ObjectSet buildSetFromIds(CollectionPairMessage command) throws IOException {
        ObjectSet view = addView(true);
        resetCounts(view.getMode());
        if (dominatorTree != null) {
            IntList worklist = new IntArrayList();
            Iterator idIt = command.getFirst().iterator();
            while (idIt.hasNext()) {
                int itemId = ((Long) idIt.next()).intValue();
                HeapObjectInfo item = getHeapItem(itemId);

                resolveClass(item);
                view.add(item, itemId);
                worklist.add(itemId);
            }
            idIt = command.getSecond().iterator();
            while (idIt.hasNext()) {
                IntIterator it = findSmallObjects(((Long) idIt.next()).intValue()).intIterator();
                while (it.hasNext()) {
                    int internalId = it.next();
                    HeapObjectInfo item = getHeapItem(internalId);

                    resolveClass(item);
                    view.add(item, internalId);
                    worklist.add(internalId);
                }
            }
            // walk the dominator tree below the selected objects
            while (!worklist.isEmpty()) {
                // The last element is taken first, so the walk is depth-first with a list as
                // stack; arrays found during the walk are added but their subtrees are not walked.
                int current = worklist.removeInt(worklist.size() - 1);
                int[] subItems = dominatorTree.readDominatorList(current);
                for (int i = 0; i < subItems.length; i++) {
                    int internalId = subItems[i];
                    HeapObjectInfo item = getHeapItem(internalId);
                    resolveClass(item);
                    view.add(item, internalId);
                    if (item.getKind().isArrayType()) {
                        continue;
                    }
                    worklist.add(internalId);
                }
            }
        }
        return view;
    }

    /**
     * Fills a new view from ids whose meaning depends on the id type: class ids select class
     * objects through getByClassIndex, skipping unknown ones, tags are looked up in the page
     * table, and other ids are used as entry indexes directly. Extra ids add the small dominated
     * children of those entries.
     */
    private ObjectSet buildFromItemsRequest(ItemsRequest request) throws IOException {
        ObjectSet view = addView(false);
        if (request.getIdType() == IdentifierType.CLASS_ID) {
            Iterator idIt = request.getIds().iterator();
            while (idIt.hasNext()) {
                long id = ((Long) idIt.next()).longValue();
                ClassDump item = (ClassDump) getByClassIndex().get(id);
                if (item != null) {
                    view.add(item, (int) item.getId());
                }
            }
        } else {
            Iterator idIt = request.getIds().iterator();
            while (idIt.hasNext()) {
                Long val = (Long) idIt.next();
                int index = toIndex(val, request.getIdType() == IdentifierType.TAG);
                view.add(getHeapItem(index), index);
            }
        }
        Iterator extraIt = request.getExtraIds().iterator();
        while (extraIt.hasNext()) {
            Long val = (Long) extraIt.next();
            IntIterator it = findSmallObjects(val.intValue()).intIterator();
            while (it.hasNext()) {
                int offset = it.next();
                view.add(getHeapItem(offset), offset);
            }
        }
        return view;
    }

    /**
     * Tags go through the page table, with null mapped to NO_ID; other values already are entry
     * indexes.
     */
    private int toIndex(Long hash, boolean isTag) throws IOException {
        if (isTag) {
            if (hash == null) {
                return NO_ID;
            }
            return entryCache.findKey(hash);
        } else {
            return hash.intValue();
        }
    }

    /**
     * Records an entry index in its class's instance set during loading. Class objects, objects
     * without class info and, when retained sizes are on, filtered objects are not recorded. If
     * writing fails with a FileNotFoundException cause, all instance streams are closed and the
     * write is tried once more; a second failure propagates.
     */
    public final void notifyListener(HeapObjectInfo data, int value, boolean filtered) {
        HeapClassData entry = data.getClassInfo();
        if ((!retainedEnabled || !filtered) && entry != null && data.getKind() != HeapItemType.CONCRETE_CLASS) {
            try {
                entry.writeValue(value, diskCache);
            } catch (RuntimeException ex) {
                if (ex.getCause() instanceof FileNotFoundException) {
                    // too many open files: close the instance streams and retry
                    try {
                        closeStreams();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    entry.writeValue(value, diskCache);
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * Collects into result the objects of the given class summaries; their class ids, skipping 0
     * and null, form a class filter and their kinds a kind set. The fast path reads per-class
     * instance lists and applies only when every class is known, is not java.lang.Class and has an
     * instance list, the source is view 0, the only kind is INSTANCE_OF_CLASS, and the call is
     * filtered, no filter is active or filterTag is non-zero. Otherwise objects are tested one by
     * one.
     */
    public ObjectSet buildDataSet(ObjectSet result, List items, int viewId, boolean filtered, int baseProgress, int totalScale) throws IOException {
        // Capacity comes from the number of summaries at a 0.75 load factor, at least 16; 30
        // summaries give 41.
        LongSet classFilter = new LongHashSet(Math.max((int) (items.size() / 0.75f) + 1, 16));
        Set typeSet = new HashSet();
        boolean incomplete = false;
        int totalInstances = 0;
        long processed = 0;

        Iterator itemIt = items.iterator();
        while (itemIt.hasNext()) {
            HeapItemSummary entry = (HeapItemSummary) itemIt.next();
            Iterator idIt = entry.getClassIds().iterator();
            while (idIt.hasNext()) {
                Long id = (Long) idIt.next();
                if (id != null && id.longValue() != 0) {
                    classFilter.add(id.longValue());
                    HeapClassData data = (HeapClassData) getClassIndex().get(id.longValue());
                    if (data != null) {
                        if (data.isJavaLangClass()) {
                            incomplete = true;
                        }
                        SpillableLongSet instances = data.getWriter();
                        if (instances != null) {
                            totalInstances = totalInstances + instances.size();
                        } else {
                            incomplete = true;
                        }
                    } else {
                        incomplete = true;
                    }
                }
            }
            typeSet.addAll(entry.getTypeIds());
        }
        ObjectSet view = getView(viewId);
        int allItems = view.getSize();

        // fast path: read the per-class instance lists instead of scanning the view
        if (!incomplete && viewId == 0 && (filtered || !filterApplied || filterTag != 0) && typeSet.size() == 1 && typeSet.iterator().next() == HeapItemType.INSTANCE_OF_CLASS) {
            LongIterator it = classFilter.iterator();
            while (it.hasNext()) {
                HeapClassData data = (HeapClassData) getClassIndex().get(it.next());
                if (data != null) {
                    LongIterator it0 = data.getWriter().iterator();
                    while (it0.hasNext()) {
                        int offset = (int) it0.next();
                        HeapObjectInfo item = getHeapItem(offset);

                        processed++;
                        // Progress runs from baseProgress to baseProgress + totalScale over the
                        // instances: with base 0, scale 20 and 1,000 instances, the 500th reports
                        // 10.
                        notifyProgressLong(ProgressState.CREATING_DATA_SET, baseProgress + processed * totalScale / totalInstances);
                        // An unfiltered call with a filter active skips objects whose id equals
                        // filterTag; in every other case each instance is added.
                        if (!filterApplied || filtered) {
                            result.add(item, offset);
                        } else if (filterApplied && !filtered && item.getObjectId() != filterTag) {
                            result.add(item, offset);
                        }
                    }
                }
            }
        } else {
            if (filtered) {
                // For filtered calls the held-apart main view is scanned first and counted in the
                // progress total.
                allItems += mainView.getSize();
                LongIterator it = mainView.getHeader();
                while (it.hasNext()) {
                    int offset = (int) it.next();
                    HeapObjectInfo item = getHeapItem(offset);
                    HeapClassData classData = item.getClassInfo();
                    HeapItemType type = item.getKind();

                    // Class objects and objects without class info pass on kind alone; others also
                    // need their class id in the filter.
                    if (typeSet.contains(type) && (type == HeapItemType.CONCRETE_CLASS || classData == null || classFilter.contains(classData.getClassId()))) {
                        result.add(item, offset);
                    }
                    processed++;
                    notifyProgressLong(ProgressState.CREATING_DATA_SET, baseProgress + processed * totalScale / allItems);
                }
            }
            LongIterator it = view.getHeader();
            while (it.hasNext()) {
                int offset = (int) it.next();
                HeapObjectInfo item = getHeapItem(offset);
                HeapClassData classData = item.getClassInfo();
                HeapItemType type = item.getKind();

                if (typeSet.contains(type) && (type == HeapItemType.CONCRETE_CLASS || classData == null || classFilter.contains(classData.getClassId()))) {
                    result.add(item, offset);
                }
                processed++;
                notifyProgressLong(ProgressState.CREATING_DATA_SET, baseProgress + processed * totalScale / allItems);
            }
        }
        return result;
    }

    /**
     * Answers the class table for a view. With retained sizes requested and a dominator tree
     * present, the view is recounted, objects other than primitive arrays are grouped by class
     * name with progress 0 to 30, and each group's retained size is computed, while classes
     * without a group get their shallow size. Otherwise the counters are rebuilt only if they
     * describe another view, and the merged per-name rows are returned.
     */
    private FlagResponse collectClasses(BooleanResponse command) throws IOException {
        FlagResponse response = new FlagResponse(command.isEnabled());
        ObjectSet view = getView(command.getMessageId());
        if (command.isEnabled() && getDominatorTree() != null) {
            resetCounts(command.getMessageId());
            int[] instanceCount = new int[1];
            int totalInstances = view.getInstanceCount() + view.getArrayCount();
            int processed = 0;
            Map groups = new HashMap();

            LongIterator it = view.getHeader();
            while (it.hasNext()) {
                int offset = (int) it.next();
                HeapClassData data = resolveClass(loadHeapItem(offset, false));
                if (data != null && !data.isPrimitiveArray()) {
                    IntHashSet group = (IntHashSet) groups.get(data.getClassName());
                    if (group == null) {
                        group = new IntHashSet();
                        groups.put(data.getClassName(), group);
                    }
                    group.add(offset);
                    instanceCount[0]++;
                }
                processed++;
                notifyProgress(ProgressState.COLLECTING_DATA, processed * 30 / totalInstances);
            }

            CollectingProgressListener tracker = new CollectingProgressListener(this, instanceCount);
            Map counters = getClassInstances();
            Iterator countIt = counters.entrySet().iterator();
            while (countIt.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) countIt.next();

                // Groups are keyed by class name, matching the merged rows of getClassInstances.
                IntHashSet ids = (IntHashSet) groups.get(mapEntry.getKey());
                if (ids == null) {
                    ((HeapItemSummary) mapEntry.getValue()).setRetainedSize(((HeapItemSummary) mapEntry.getValue()).getShallowSize());
                    continue;
                }
                processed += ids.size();
                RetainedSizeCalculator collector = new RetainedSizeCalculator(this, ids);
                ((HeapItemSummary) mapEntry.getValue()).setRetainedSize(collector.computeSize(tracker));
            }
            response.getList().addAll(counters.values());
        } else {
            if (command.getMessageId() != currentSelection) {
                resetCounts(command.getMessageId());
                LongIterator it = view.getHeader();
                while (it.hasNext()) {
                    resolveClass(loadHeapItem((int) it.next(), false));
                }
            }
            response.getList().addAll(getClassInstances().values());
        }
        return response;
    }

    /**
     * Collects the counters of every class with at least one instance into rows keyed by class
     * name. The first class of a name is stored as its own copied row, and the second replaces
     * that row with a HeapItemGroup holding both.
     */
    private Map getClassInstances() {
        Map counters = new HashMap();
        Iterator entryIt = getClassIndex().values().iterator();
        while (entryIt.hasNext()) {
            HeapClassData classData = (HeapClassData) entryIt.next();
            HeapItemSummary profile = classData.getLayout();
            if (profile.getInstanceCount() > 0) {
                HeapItemSummary profile0 = profile.copy();
                // Classes sharing a name, for example from different class loaders, are merged
                // into one HeapItemGroup row.
                HeapItemSummary sum = (HeapItemSummary) counters.get(classData.getClassName());
                if (sum != null) {
                    if (sum instanceof HeapItemGroup) {
                        sum.add(profile0);
                    } else {
                        HeapItemGroup grpSum = new HeapItemGroup(classData.getClassName());
                        grpSum.add(sum);
                        grpSum.add(profile0);
                        counters.put(classData.getClassName(), grpSum);
                    }
                } else {
                    counters.put(classData.getClassName(), profile0);
                }
            }
        }
        return counters;
    }

    /**
     * Zeroes every class's instance count and shallow size and records which view the counts will
     * describe; resolveClass and acceptReference add to them afterwards.
     */
    public void resetCounts(int selection) {
        Iterator entryIt = getClassIndex().values().iterator();
        while (entryIt.hasNext()) {
            HeapClassData lang = (HeapClassData) entryIt.next();
            lang.getLayout().setInstanceCount(0);
            lang.getLayout().setShallowSize(0L);
        }
        this.currentSelection = selection;
    }

    /**
     * Looks for java.lang.Class by name until found and adds it to the member set of each view
     * that holds class objects; once found, later calls do nothing.
     */
    protected void initClassObject() {
        if (classClass == null) {
            ClassLookup index = getClassIndex();
            if (index != null) {
                Iterator entryIt = index.values().iterator();
                while (entryIt.hasNext()) {
                    HeapClassData classInfo = (HeapClassData) entryIt.next();
                    if (classInfo.getClassName().equals("java.lang.Class")) {
                        classClass = classInfo;
                        break;
                    }
                }
            }
            if (classClass != null) {
                Iterator clsDataIt = views.iterator();

                while (clsDataIt.hasNext()) {
                    ObjectSet sub = (ObjectSet) clsDataIt.next();
                    if (sub.hasConcreteClass()) {
                        sub.getMembers().add(classClass);
                    }
                }
            }
        }
    }

    @Override
    public File getDumpFile() {
        return snapshotFile;
    }

    /**
     * Answers whether dispatchCommand handles a request type here, and prepares some declined
     * requests along the way. HEAP_DUMP is handled only for hosts that are not a
     * LoadInfoConnection. Data-set requests of ListMessage2 or NestedListMessage are declined but
     * remember their view for writeMessage. Evaluation and script requests are declined after
     * their unflagged ids are translated in place through the page table, and allocation
     * statistics requests get the indexes of their view.
     */
    @Override
    public boolean supports(EvalRequestType type, Message command) {
        switch (type) {
            case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES:
            case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
            case HEAP_DUMP_DATA_SINGLE_SET_HEAPITEM_DATA:
            case HEAP_DUMP_DATA_CLASSES:
            case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
            case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
            case HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES:
            case HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES:
            case HEAP_DUMP_PATH_TO_ROOT:
            case HEAP_DUMP_PATH_BETWEEN_OBJECTS:
            case HEAP_DUMP_DATA_CLASS_DATA:
            case HEAP_DUMP_DATA_DEEP_SIZE_SET:
            case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
            case HEAP_DUMP_DATA_CHRONO:
                return true;
            case HEAP_DUMP:
                return !(host instanceof LoadInfoConnection);
            case HEAP_DUMP_CREATE_DATASET:
                if (command instanceof ListMessage2 || command instanceof NestedListMessage) {
                    dataSetTarget = ((BaseMessage) command).getMessageId();
                    return false;
                } else {
                    return true;
                }
            case HEAP_DUMP_DATA_TO_STRING:
            case HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION:
            case HEAP_DUMP_EVAL_TO_STRING:
            case HEAP_DUMP_EVAL_PRIMITIVE:
                Iterator itemIt = ((AbstractListMessage) command).getEntries().iterator();
                while (itemIt.hasNext()) {
                    LongCollectionEntry e = (LongCollectionEntry) itemIt.next();
                    prefetchIds(e.getValues());
                }
                return false;
            case HEAP_DUMP_STRING_SCRIPT:
                prefetchIds(((ClassFilesMessage) command).getEntries());
                return false;
            case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
            case HEAP_DUMP_DATA_ALLOCATIONS:
                AbstractClassStatsRequest request = (AbstractClassStatsRequest) command;
                request.setIndexes(getView(request.getMessageId()), this);
                break;
        }
        return false;
    }

    /**
     * Replaces each unflagged value with the page table's value for it; a failed read is printed
     * and leaves that value unchanged.
     */
    private void prefetchIds(Collection l) {
        Iterator valIt = l.iterator();
        while (valIt.hasNext()) {
            LongFlagCommand value = (LongFlagCommand) valIt.next();

            try {
                if (!value.isFlag()) {
                    value.setValue(entryCache.readValue(value.getValue()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Post-processes a declined data-set answer that carries allocation ids. A new view gets each
     * object of the view remembered by supports() whose non-zero id, mapped to internal form, is
     * in that set, and the response is filled from that view.
     */
    @Override
    public void writeMessage(ProfilingData response) throws IOException {
        if (response instanceof HeapDumpSetData) {
            HeapDumpSetData dumpResponse = (HeapDumpSetData) response;
            LongSet idSet = dumpResponse.getAllocationIds();
            if (idSet != null) {
                ObjectSet result = addView(false);
                LongIterator it = getView(dataSetTarget).getHeader();
                while (it.hasNext()) {
                    int offset = (int) it.next();
                    HeapObjectInfo item = getHeapItem(offset);
                    long objectId = item.getObjectId();

                    if (objectId != 0 && idSet.contains(mapAddress(objectId))) {
                        result.add(item, offset);
                    }
                }
                dumpResponse.populateFrom(result);
            }
        }
    }

    public boolean isReady() {
        return true;
    }

    public final void notifyProgressLong(ProgressState state, long current) {
        // Narrows the value to int for notifyProgress.
        notifyProgress(state, (int) current);
    }

    /**
     * Every update carries the memory warning set by initOutgoing, null when there is none;
     * without a host nothing is sent.
     */
    public final void notifyProgress(ProgressState state, int current) {
        if (host != null) {
            host.notifyProgress(state, current, memoryWarning);
        }
    }

    /**
     * Delegates the interruption check to the host; without a host it does nothing.
     */
    public void checkInterrupt() {
        if (host != null) {
            host.checkInterrupt();
        }
    }
}
