/*
 * Builds and serves an analysis of a heap dump, keeping derived data in an analysis directory that
 * can be saved and reopened. create picks a subclass whose readHeader and traverse parse the dump;
 * the protected helpers scanObjects, openOutgoing and collectFilteredRefs stream each object
 * through RefWriter into outgoing.dat while filling the object store, back-reference store, class
 * instance lists and snapshot lists. loadFromFile then finishes the snapshot, saves the indexes
 * and builds the dominator tree, while readMainData restores all of this from a consistent saved
 * analysis instead. handleRequest dispatches client commands to queries that read entries and
 * reference lists back from outgoing.dat by object index.
 */
package com.zendeno.core.analysis;

import com.zendeno.agent.util.FileTracker;
import com.zendeno.core.analysis.alternate.AlternateFormatAnalysis;
import com.zendeno.core.backref.BackrefStore;
import com.zendeno.core.analysis.backref.CumulatedReferences;
import com.zendeno.core.analysis.backref.DominatorTree;
import com.zendeno.core.analysis.backref.DominatorTreeBuilder;
import com.zendeno.core.backref.ObjectGraphCollector;
import com.zendeno.core.analysis.backref.ObjectGroups;
import com.zendeno.core.analysis.backref.PathSelector;
import com.zendeno.core.analysis.backref.RefCollector;
import com.zendeno.core.analysis.backref.ReportBuilder;
import com.zendeno.core.analysis.backref.SnapshotBuilder;
import com.zendeno.core.analysis.hashindex.ObjectStore;
import com.zendeno.core.D.analysis.InspectionDispatcher;
import com.zendeno.core.analysis.items.EntryItem;
import com.zendeno.core.analysis.items.InstanceItem;
import com.zendeno.core.lists.SnapshotReader;
import com.zendeno.core.analysis.reader.HeapDataReader;
import com.zendeno.core.analysis.standard.StandardFormatAnalysis;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.ArchiveFormat;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.SavedAnalysisError;
import com.zendeno.core.comm.commands.ObjectReference;
import com.zendeno.core.comm.commands.requests.AllocationFilterRequest;
import com.zendeno.core.comm.commands.requests.AllocationSelectionRequest;
import com.zendeno.core.comm.commands.requests.ClassListRequest;
import com.zendeno.core.comm.commands.requests.ConditionRequest;
import com.zendeno.core.comm.commands.requests.CumulRequest;
import com.zendeno.core.comm.commands.requests.DominatorSelectionRequest;
import com.zendeno.core.comm.commands.requests.FilterRequest;
import com.zendeno.core.comm.commands.requests.GraphExpansionRequest;
import com.zendeno.core.comm.commands.requests.GraphSelectionRequest;
import com.zendeno.core.comm.commands.requests.ObjectAtRequest;
import com.zendeno.core.comm.commands.requests.ObjectGroupRequest;
import com.zendeno.core.comm.commands.requests.ObjectIdRequest;
import com.zendeno.core.comm.commands.requests.PathRequest;
import com.zendeno.core.comm.commands.requests.ReferenceCollectionRequest;
import com.zendeno.core.comm.commands.requests.ReferencesRequest;
import com.zendeno.core.comm.commands.requests.ReportRequest;
import com.zendeno.core.comm.commands.requests.ResolveReferencesRequest;
import com.zendeno.core.comm.commands.requests.SelectionRequest;
import com.zendeno.core.comm.commands.requests.SnapshotBoundRequest;
import com.zendeno.core.comm.commands.requests.SnapshotRequest;
import com.zendeno.core.comm.commands.requests.inspection.InspectionRequest;
import com.zendeno.core.comm.data.AgentCommand;
import com.zendeno.core.comm.data.ChildrenSummaryData;
import com.zendeno.core.comm.data.ClassListData;
import com.zendeno.core.comm.data.ClassStatsData;
import com.zendeno.core.comm.data.CollectionInfo;
import com.zendeno.core.comm.data.HeapDumpSetData;
import com.zendeno.core.comm.data.HeapResult;
import com.zendeno.core.comm.data.ObjectDetailData;
import com.zendeno.core.comm.data.ObjectListData;
import com.zendeno.core.comm.data.ObjectResultData;
import com.zendeno.core.comm.data.ObjectStats;
import com.zendeno.core.comm.internal.AgentCommThread;
import com.zendeno.core.comm.internal.CommInterruptedException;
import com.zendeno.core.comm.internal.ObjectDataInput;
import com.zendeno.core.comm.internal.SnapshotWriter;
import com.zendeno.core.comm.events.ProgressState;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.model.ClassFilter;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.heap.FieldEntry;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapTag;
import com.zendeno.core.heap.IndexedRef;
import com.zendeno.core.model.ReferenceEdge;
import com.zendeno.core.model.ReferenceHit;
import com.zendeno.core.util.Disposable;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.lists.LongList;
import com.zendeno.core.util.collections.maps.LongHashMap;
import com.zendeno.core.util.collections.maps.LongMap;
import com.zendeno.core.util.collections.sets.IntHashSet;
import com.zendeno.core.util.collections.sets.IntSet;
import com.zendeno.core.util.collections.sets.LongHashSet;
import com.zendeno.core.util.collections.sets.LongSet;
import com.zendeno.core.util.io.CountingOutputStream;
import com.zendeno.core.util.io.FileUtils;
import com.zendeno.core.util.io.tar.TarInputStream;
import com.zendeno.core.util.io.tar.TarOutputStream;
import com.zendeno.core.util.storage.BoundedCollector;
import com.zendeno.core.util.storage.CollectionFactory;
import com.zendeno.core.util.storage.CollectorConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.sf.retrotranslator.runtime.java.io._Closeable;
import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * Analysis of a heap snapshot. The analysis directory contains the following files:
 * <ul>
 * <li>main.dat: the persisted state of the analysis.
 * <li>outgoing.dat: the traversal data with the outgoing references of all objects, so that
 * the traversal does not have to be redone.
 * <li>map.dat: the persistence file of the object store.
 * <li>jpinstls: the storage directory of the collector configuration.
 * <li>dominator.dat: the dominator tree.
 * <li>check.dat: sizes of all other files for the consistency check.
 * </ul>
 */

public abstract class HeapAnalysis implements ReferenceSource, Disposable {
    /**
     * Read once from the system property zendeno.debugHeapDump when the class is initialised;
     * Boolean.getBoolean yields true only when that property equals "true", ignoring case.
     */
    public static final boolean DEBUG_HEAP_DUMP = Boolean.getBoolean("zendeno.debugHeapDump");
    public static final long NO_VALUE = -2;

    /**
     * Format number written first into check.dat; isValidAnalysisDir rejects a saved analysis
     * whose check file carries any other value and reports VERSION_MISMATCH.
     */
    private static final int VERSION = 3;
    public static final int PARTITION_COUNT = 4;

    /**
     * The heap dump being analysed; its checksum ties a saved analysis to this exact file content,
     * see writeCheckFile and isValidAnalysisDir.
     */
    private final File file;
    protected AgentCommThread settings;
    protected HeapDataReader currentReader;
    /**
     * Number of objects counted by scanObjects and persisted in main.dat; it sizes the object
     * store, is the divisor for traversal progress, and a value of zero makes loadFromFile skip
     * snapshot finishing and the dominator tree.
     */
    private int loadCount;
    /**
     * Objects kept apart from the regular snapshot: objects flagged by the traversal in
     * collectFilteredRefs and, in compact mode, objects allocated at lastAllocTime; filterRefs
     * scans them again when classes are included.
     */
    private SortedNodeList mainRefs;
    private List<Label> labels = new ArrayList<Label>();

    protected ObjectStore objectStore;
    private BackrefStore indexes;
    private ObjectGraphCollector classIndex;
    private RefCollector refCollector;
    private InspectionDispatcher inspector;
    /**
     * Snapshot lists by 0-based number; the list at index 0 is the complete snapshot, and every
     * query that selects objects appends a new list through newSnapshotRefs, so numbers only grow
     * while the analysis is open.
     */
    private List<SortedNodeList> snapshotRefs = new ArrayList<SortedNodeList>();
    ClassInfo classObject;
    /**
     * Lookup caches of the class dumps in objectMap, built on the first call to getIdMap or
     * getAddrMap and not rebuilt afterwards; marked transient so they are not part of a serialized
     * form.
     */
    private transient LongHashMap<ClassDump> idMap;
    private transient LongHashMap<ClassDump> addrMap;
    /**
     * Reference writer that exists only between openOutgoing and the end of collectFilteredRefs,
     * which sets it back to null.
     */
    private RefWriter tmpWriteState;
    /**
     * Number of the snapshot whose per-class instance counts and sizes currently sit in the class
     * layouts; buildTypeTable recounts only when asked for a different snapshot, and
     * buildPathResult sets it while counting.
     */
    protected int sortedLevel = 0;
    private IdTranslator idMapper;
    protected boolean fullMode = false;
    protected boolean exactSizes = true;
    protected boolean retainedSetEnabled = false;
    protected boolean retainedEnabled = true;
    protected boolean openOption80;
    protected boolean openOption100;
    private ArchiveFormat dumpType;
    private File previousDir;
    protected boolean compact = false;
    protected long lastAllocTime = 0;
    private int maxId;
    /**
     * Class dump of each class, keyed by its ClassInfo and filled by applyRef; createObject and
     * the reference queries take class objects from here rather than decoding them from
     * outgoing.dat.
     */
    private Map<ClassInfo, ClassDump> objectMap = new HashMap<ClassInfo, ClassDump>();
    /**
     * Lookup used by visitEntry and applyRef to find the ClassInfo that counts an object whose own
     * class is null, and the one under which all class objects are counted.
     */
    protected Map<FieldType, ClassInfo> rootMap;
    private DominatorTree dominatorTree;
    /**
     * Shallow size of each object by object index, filled in collectFilteredRefs and handed to
     * DominatorTreeBuilder; it stays null when retained sizes are off or openOutgoing did not
     * allocate it.
     */
    private int[] retainedCounts;
    /**
     * Snapshot number of the last allocation selection seen by handleCommand, so applyFilter can
     * filter that snapshot when the matching response arrives.
     */
    private int sortColumn;
    /**
     * Subclass-supplied decoder that reads one object at the dump reader's current position; see
     * readObjectImpl.
     */
    private Streamable objectReader;
    private File analysisDir;
    /**
     * Set only when loadFromFile completes; close uses it to decide whether the previous directory
     * must be released.
     */
    private boolean built = false;
    /**
     * True when analysisDir is a temporary directory, which close deletes.
     */
    private boolean tempCreated = false;
    private CollectorConfig collectorConfig;
    /**
     * Saved analysis this instance was restored from, either the directory itself or the tar file
     * extracted into a temporary directory; null when the analysis is built from the dump.
     */
    private File analysisArchive;
    /**
     * Reason the last saved analysis was rejected; reported to clients in the heap summary.
     */
    private SavedAnalysisError savedError;
    private File backupDir;
    /**
     * Set when building the dominator tree ran out of memory; the load still succeeds and the flag
     * is reported in the heap summary.
     */
    private boolean outOfMemory;
    private File tarFile;

    private File outgoingFile;

    private SnapshotWriter outgoingWriter;

    /**
     * Counts the bytes written to outgoing.dat so RefWriter.startObject can record where each
     * entry begins.
     */
    private CountingOutputStream outStream;
    private HeapDataReader outgoingReader;
    /**
     * Single reusable entry that readEntry fills on every call; an entry returned earlier is
     * overwritten by the next read, so callers must use it before reading another object.
     */
    private HeapEntry tempEntry = new HeapEntry();
    /**
     * Source index under which label references are stored in the back-reference store, and the
     * terminator value of outgoing reference lists through its alias NULL_REF.
     */
    public static final int NULL_ID = -2;
    public static final int ROOT_ID = -3;

    /**
     * Marks an absent object index; readEntry, getObject and readOutgoing return early for it.
     */
    public static final int NONE_ID = -1;
    public static final int NULL_REF = NULL_ID;
    public static final Long NO_LONG = _Long.valueOf(NONE_ID);

    /**
     * Memory warning chosen by openOutgoing and sent with every progress report.
     */
    private String warning;
    private int dumpVersion;

    /**
     * Returning false makes loadFromFile stop before any snapshot is finished or index saved.
     */
    protected abstract boolean readHeader() throws IOException;

    /**
     * collectFilteredRefs throws unless the dump visitor's startObject ran for an object before
     * visitObject reaches it, so implementations must keep that order.
     */
    public abstract void traverse(ObjectVisitor visitor, DumpVisitor dumpVisitor) throws IOException;

    /**
     * Callbacks for one pass of traverse: one call per object, per label and per marker.
     */
    public interface ObjectVisitor {
        /**
         * collectFilteredRefs stores this value in RefWriter.lastLong, which is written with each
         * following entry.
         */
        void visitMarker(long printCount) throws IOException;

        void visitObject(HeapItem obj, boolean rootRef) throws IOException;

        void visitLabel(Label label) throws IOException;
    }

    /**
     * Dump visitor that, during collectFilteredRefs, writes each object's entry and reference list
     * to outgoing.dat and records every resolved reference in the back-reference store.
     */
    protected class RefWriter implements DumpVisitor {
        /**
         * The value written after each object describes its reference list: -1 starts a list
         * that is terminated by -2, -2 starts a list of field index and object index pairs that
         * is terminated by -2, any other value is the number of following references.
         * Unresolved references are written as -1, strong references as -3 - index.
         */
        private boolean allocateIndex;
        /**
         * Object index of the object being written; set by startObject and reset to -1 by
         * collectFilteredRefs after each object, which lets a missing startObject be detected.
         */
        private int currentIndex;
        /**
         * List mode of the current object as passed to startObject: -1 and -2 are the terminated
         * modes, any other value a count; visitReference writes placeholders for unresolved
         * references only outside mode -1.
         */
        private int refCount;

        /**
         * Last marker value from visitMarker, passed to HeapEntry.write for each entry.
         */
        public long lastLong;

        /**
         * allocatePlace becomes the second argument of every ObjectStore.findIndex lookup this
         * writer makes, both for references and for label targets.
         */
        public RefWriter(boolean allocatePlace) {
            currentIndex = -1;
            allocateIndex = allocatePlace;
        }

        /**
         * Writes one reference of the current object; extraId, when not -1, is the field index
         * written before the object index in pair mode. A strong reference to index 5 is written
         * as -3 - 5 = -8, and readOutgoing turns -8 back into 5.
         */
        public void visitReference(HeapItem obj, long addr, boolean strong, int extraId) throws IOException {
            // A null reference yields no edge; outside mode -1 a -1 placeholder is still written
            // so a counted list keeps its announced length and a pair list stays aligned.
            if (addr == 0) {
                if (refCount != -1) {
                    if (extraId != -1) {
                        outgoingWriter.writeInt(extraId);
                    }
                    outgoingWriter.writeInt(-1);
                }
                return;
            }
            // -1 means the address is not in the object store; it is then handled exactly like a
            // null reference.
            int index = objectStore.findIndex(addr, allocateIndex);
            if (index == -1) {
                if (refCount != -1) {
                    if (extraId != -1) {
                        outgoingWriter.writeInt(extraId);
                    }
                    outgoingWriter.writeInt(-1);
                }
                return;
            }
            // Records the edge in the back-reference store so getIndexReader can later list the
            // incoming references of the target.
            indexes.addRef(currentIndex, index, strong);
            if (extraId != -1) {
                outgoingWriter.writeInt(extraId);
            }
            // The -3 - index form keeps strong references below -2, apart from plain indexes (0
            // and up), -1 placeholders and the -2 terminator; strong index 0 becomes -3.
            outgoingWriter.writeInt(strong ? -3 - index : index);
        }

        public boolean acceptsType(FieldType type) {
            return true;
        }

        /**
         * Begins an object: finds its slot, records where its entry starts in outgoing.dat, then
         * writes the entry and the list mode; the references follow through visitReference.
         */
        public void startObject(HeapItem entry, int indexEntry) throws IOException {
            refCount = indexEntry;
            ObjectStore.Slot slot = objectStore.slotFor(entry.getId());
            currentIndex = slot.getIndex();
            // The offset is always positive because openOutgoing writes a version and a long
            // before any entry, so getRetainedRefs treats a mirror offset of 0 as no entry.
            slot.setMirrorOffset(outStream.getCount());
            HeapEntry.write(entry, outgoingWriter, HeapAnalysis.this, lastLong);
            outgoingWriter.writeInt(indexEntry);
        }

    }

    /**
     * Opens a dump with an identity id translator, no maxId limit, no option bits and no previous
     * directory.
     */
    public static HeapAnalysis open(File file, AgentCommThread settings, ArchiveFormat dumpType) throws IOException {
        return create(file, settings, null, Integer.MAX_VALUE, dumpType, 0, null);
    }

    /**
     * Start reading a file.
     *
     * @param file     file to read
     * @param settings settings to track status
     */
    public static HeapAnalysis create(File file, AgentCommThread settings, IdTranslator idMapper, int maxId, ArchiveFormat dumpType, int options, File previousDir) throws IOException {
        // A null file gives null instead of an exception.
        if (file == null) {
            return null;
        }

        // Without a translator, ids pass unchanged in both directions.
        if (idMapper == null) {
            idMapper = new IdTranslator() {
                public long toInternal(long id) {
                    return id;
                }

                public long toExternal(long id) {
                    return id;
                }
            };
        }

        // Picks the implementation: SnapshotReader while settings are not ready and maxId is below
        // 19, the alternate format when the agent mode is ALTERNATE, otherwise the standard
        // format.
        if (!settings.isReady() && maxId < 19) {
            return new SnapshotReader(file, settings, idMapper, maxId, dumpType, options, previousDir);
        }

        if (settings.getMode() == AgentInterface.ALTERNATE) {
            return new AlternateFormatAnalysis(file, settings, idMapper, maxId, dumpType, options, previousDir);
        }

        return new StandardFormatAnalysis(file, settings, idMapper, maxId, dumpType, options, previousDir);
    }

    protected HeapAnalysis(File file, AgentCommThread settings, IdTranslator idMapper, int maxId, Streamable objectReader, ArchiveFormat dumpType, int options, File previousDir) throws IOException {
        this.file = file;
        this.settings = settings;
        this.idMapper = idMapper;
        this.maxId = maxId;
        this.objectReader = objectReader;
        this.dumpType = dumpType;
        // Option bits: 0x80 and 0x100 set the two open flags, 0x20 enables retained sets and 0x40
        // the retained size computation; options 0x60, for example, enable both retained features
        // and neither open flag.
        openOption80 = (options & 0x80) > 0;
        openOption100 = (options & 0x100) > 0;
        retainedSetEnabled = (options & 0x20) > 0;
        retainedEnabled = (options & 0x40) > 0;
        // With a previous directory, a saved analysis is sought beside it, first as the directory
        // name plus .analysis, then as a .analysis.tar archive, then as .analysis.tar.gz.
        if (previousDir != null) {
            analysisDir = new File(previousDir.getAbsolutePath() + ".analysis");
            if (isValidAnalysisDir(analysisDir)) {
                analysisArchive = analysisDir;
            } else {
                File tarFile = new File(previousDir.getAbsolutePath() + ".analysis" + ".tar");
                if (!tarFile.isFile()) {
                    tarFile = new File(tarFile + ".gz");
                }
                if (tarFile.isFile()) {
                    boolean bOk = true;
                    // createTempFile only reserves a unique name; the sibling directory with
                    // suffix .dir receives the extracted files, and the reserved file is deleted
                    // afterwards.
                    File tmpFile = File.createTempFile("jpa", ".analysis");
                    File dir = new File(tmpFile.getAbsolutePath() + ".dir");
                    if (dir.mkdir()) {
                        try {
                            // The .gz suffix decides whether the tar stream is decompressed; an
                            // extraction error marks the saved analysis INCOMPLETE.
                            FileUtils.extractTar(new TarInputStream(tarFile.getName().endsWith(".gz") ? new GZIPInputStream(new BufferedInputStream(new FileInputStream(tarFile))) : new BufferedInputStream(new FileInputStream(tarFile))), dir);
                        } catch (IOException ex) {
                            savedError = SavedAnalysisError.INCOMPLETE;
                            bOk = false;
                        }
                        // Only extracted content that passes isValidAnalysisDir is used; otherwise
                        // the directory is deleted and the analysis is rebuilt from the dump.
                        if (bOk && isValidAnalysisDir(dir)) {
                            analysisDir = dir;
                            tempCreated = true;
                            analysisArchive = tarFile;
                        } else {
                            FileUtils.deleteDirectory(dir, true);
                        }
                    }
                    tmpFile.delete();
                }
            }
        }
        // Tells the settings which saved analysis is in use, or null when it will be built.
        settings.setDumpFile(analysisArchive);

        // No usable saved analysis: choose where the new one is written, according to the archive
        // format.
        if (analysisArchive == null) {
            // NONE keeps no analysis directory, so openOutgoing writes to a temporary file and
            // nothing is saved.
            if (dumpType == ArchiveFormat.NONE) {
                analysisDir = null;
            } else if (dumpType == ArchiveFormat.TAR || dumpType == ArchiveFormat.TAR_GZ) {
                // Tar formats build the files in a temporary directory, which moveAnalysis later
                // packs; an existing archive at the target is removed first, and when that removal
                // fails no temporary directory is created.
                boolean deleted = false;
                if (analysisDir != null) {
                    this.tarFile = new File(analysisDir.getAbsolutePath() + ".tar" + (dumpType == ArchiveFormat.TAR_GZ ? ".gz" : ""));
                    if (this.tarFile.exists()) {
                        deleted = !deleteAnalysis(this.tarFile);
                    }
                }
                if (!deleted) {
                    File tmpFile = File.createTempFile("jpa", ".analysis");
                    File sub = new File(tmpFile.getAbsolutePath() + ".dir");
                    if (sub.mkdir()) {
                        analysisDir = sub;
                        tempCreated = true;
                    } else {
                        analysisDir = null;
                    }
                    tmpFile.delete();
                }
            } else {
                // Plain directory format: without a previous directory a temporary directory is
                // used; otherwise the directory beside it is cleared, and deleteAnalysis may move
                // its old content to a backup.
                File tmpFile = null;
                if (analysisDir == null) {
                    tmpFile = File.createTempFile("jpa", ".analysis");
                    analysisDir = new File(tmpFile.getAbsolutePath() + ".dir");
                    tempCreated = true;
                } else if (analysisDir.exists()) {
                    deleteAnalysis(analysisDir);
                }
                if (analysisDir != null) {
                    analysisDir.mkdirs();
                    // A directory that cannot be created or is not writable disables saving.
                    if (!analysisDir.isDirectory() || !analysisDir.canWrite()) {
                        analysisDir = null;
                    }
                }
                if (tmpFile != null) {
                    // The reserved temporary name is removed only when the JVM exits.
                    tmpFile.deleteOnExit();
                }
            }
        }

        // Either build from the dump, saving at once when a previous directory gives the analysis
        // a home, or restore the saved state; any failure closes the stores and removes a partly
        // built directory before it is rethrown.
        try {
            if (analysisArchive == null) {
                if (loadFromFile()) {
                    if ((analysisDir != null) && (previousDir != null)) {
                        writeMainData();
                    }
                }
            } else {
                readMainData();
            }
        } catch (CommInterruptedException e) {
            // Interruptions are cleaned up and rethrown without being logged, unlike the other
            // failure kinds below.
            cleanupOnFailure(analysisArchive);
            throw e;
        } catch (RuntimeException e) {
            cleanupOnFailure(analysisArchive);
            logError(e);
            throw e;
        } catch (IOException e) {
            cleanupOnFailure(analysisArchive);
            logError(e);
            throw e;
        } catch (Error e) {
            cleanupOnFailure(analysisArchive);
            logError(e);
            throw e;
        }
    }

    public AgentCommThread getSettings() {
        return settings;
    }

    /**
     * Acts only for an analysis being built: it closes every store, printing a close error, and
     * deletes the directory; a restored analysis directory is left in place.
     */
    private void cleanupOnFailure(File analysisArchive) {
        if ((analysisArchive == null) && (analysisDir != null)) {
            try {
                close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileUtils.deleteDirectory(analysisDir, false);
        }
    }

    /**
     * Gives the analysis a new home. The first time, the state is saved at once; later, only a
     * change to a different canonical path acts, moving the tar archive or copying the old
     * .analysis directory to the new name after clearing that name.
     */
    public void setPreviousDir(File previousDir) throws IOException {
        File oldDir = this.previousDir;
        this.previousDir = previousDir;
        if (analysisDir != null) {
            if (oldDir == null) {
                FileTracker.release(previousDir);
                writeMainData();
            } else if (!previousDir.getCanonicalFile().equals(oldDir.getCanonicalFile())) {
                FileTracker.release(previousDir);
                if ((dumpType == ArchiveFormat.TAR || dumpType == ArchiveFormat.TAR_GZ)) {
                    File oldFile = tarFile;
                    tarFile = new File(previousDir.getAbsolutePath() + ".analysis" + ".tar" + (dumpType == ArchiveFormat.TAR_GZ ? ".gz" : ""));
                    if ((oldFile != null) && oldFile.exists()) {
                        FileUtils.moveFile(oldFile, tarFile);
                    }
                } else {
                    File newDir = new File(previousDir.getAbsolutePath() + ".analysis");
                    File oldDir2 = new File(oldDir.getAbsolutePath() + ".analysis");
                    boolean bOk = true;
                    if (newDir.exists()) {
                        bOk = deleteAnalysis(newDir);
                    }
                    if (bOk && oldDir2.isDirectory()) {
                        newDir.mkdir();
                        FileUtils.copyDirectory(oldDir2, newDir, true);
                    }
                }
            }
        }
    }

    /**
     * Returns the backup directory to which an existing analysis directory was moved, if any.
     */
    public File getBackupDir() {
        return backupDir;
    }

    /**
     * Frees a path for a new analysis and returns whether it is free. A file is deleted; a
     * directory containing jpinstls is taken as an earlier analysis and deleted; any other
     * directory is renamed to .bak, then .bak1, .bak2 and so on, and a failed rename sets
     * analysisDir and backupDir to null and returns false. A missing path counts as free.
     */
    private boolean deleteAnalysis(File newDir) {
        if (newDir.isFile()) {
            return newDir.delete();
        } else if (newDir.isDirectory()) {
            if (new File(newDir, "jpinstls").exists()) {
                return FileUtils.deleteDirectory(newDir, false);
            } else {
                int i = 0;
                String baseBackup = newDir.getAbsolutePath() + ".bak";
                backupDir = new File(baseBackup);
                while (backupDir.exists()) {
                    backupDir = new File(baseBackup + ++i);
                }
                if (!newDir.renameTo(backupDir)) {
                    analysisDir = null;
                    backupDir = null;
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Builds the analysis from the dump. After readHeader has filled the stores, the object store
     * becomes read-only, and when objects were found the snapshot is finished, the back-reference
     * index saved and, if enabled and memory allows, the dominator tree built. Returns false only
     * when readHeader does.
     */
    private boolean loadFromFile() throws IOException {
        currentReader = HeapDataReader.open(file, false, this);
        for (ClassInfo ci : settings.getRegistry().getClasses().values()) {
            ci.computeSizes(getDumpVersion());
        }

        if (!readHeader()) {
            return false;
        }
        objectStore.setReadOnly(true);
        // An empty dump skips the snapshot and dominator steps but still counts as built.
        if (loadCount > 0) {
            if (isRetainedMode()) {
                clearCounts();
                // In retained mode SnapshotBuilder rebuilds snapshot 0; in compact mode a set
                // collects its members and becomes the index snapshot, otherwise the members of
                // mainRefs are used. set(0, ...) needs snapshot 0 to exist already, or it throws
                // IndexOutOfBoundsException.
                LongSet snapshot = compact ? CollectionFactory.createLongSet(4) : null;
                snapshotRefs.set(0, SnapshotBuilder.buildFilteredSnapshot(this, snapshot));
                closeStreams();
                reportProgressInt(ProgressState.INDEXING, NONE_ID);
                indexes.setSnapshot(snapshot == null ? mainRefs.getMembers() : snapshot);
            } else {
                closeStreams();
            }
            SnapshotBuilder.complete(this);
            indexes.save();
            if (shouldComputeRetained() && !outOfMemory) {
                try {
                    // The builder receives the shallow sizes; clearing the field lets the array be
                    // collected once the builder no longer needs it.
                    DominatorTreeBuilder computer = new DominatorTreeBuilder(this, retainedCounts);
                    retainedCounts = null; // free the memory
                    dominatorTree = computer.build();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (CommInterruptedException e) {
                    // computation was cancelled
                } catch (OutOfMemoryError e) {
                    // Running out of memory only leaves the dominator tree absent and is reported
                    // later through outOfMemory; a cancellation leaves the tree null without any
                    // flag.
                    outOfMemory = true;
                }
            }
        }
        built = true;
        return true;
    }

    /**
     * Closes every class instance list that is closeable, freeing its file handle; notifyWriter
     * calls this before retrying when a list could not open its file.
     */
    private void closeStreams() throws IOException {
        for (ClassInfo ci : getAllClasses().values()) {
            LongList snapshot = ci.getSnapshot();
            if (_Closeable.executeInstanceOfInstruction(snapshot)) {
                _Closeable.close(_Closeable.executeCheckCastInstruction(snapshot));
            }
        }
    }

    /**
     * Logs the direct cause when there is one, otherwise the error itself, and records it with the
     * settings.
     */
    private void logError(Throwable e) {
        if (e.getCause() != null) {
            e = e.getCause();
        }
        e.printStackTrace();
        settings.recordFailure(e);
    }

    public boolean isRetainedMode() {
        return retainedSetEnabled;
    }

    public boolean shouldComputeRetained() {
        // The system property "zendeno.skipRetained" turns off the dominator computation even
        // when it is enabled by the options.
        return retainedSetEnabled && retainedEnabled && !Boolean.getBoolean("zendeno.skipRetained");
    }

    /**
     * Restores the analysis state from the main.dat file of the analysis directory.
     */
    protected void readMainData() throws IOException {
        // Restores the state in exactly the order writeMainData wrote it, so any change to one
        // method must be mirrored in the other.
        ObjectDataInput dataIn = new ObjectDataInput(new BufferedInputStream(new FileInputStream(new File(analysisDir, "main.dat"))));
        dumpVersion = dataIn.readInt();
        dataIn.setVersion(dumpVersion);
        loadCount = dataIn.readInt();
        fullMode = dataIn.readBoolean();
        exactSizes = dataIn.readBoolean();
        retainedSetEnabled = dataIn.readBoolean();
        retainedEnabled = dataIn.readBoolean();
        compact = dataIn.readBoolean();
        lastAllocTime = dataIn.readLong();
        maxId = dataIn.readInt();
        sortedLevel = dataIn.readInt();
        // Class sizes depend on the dump version just read, so they are recomputed before any list
        // is read.
        for (ClassInfo ci : settings.getRegistry().getClasses().values()) {
            ci.computeSizes(dumpVersion);
        }

        // The two lists are read before openIndexes, which then keeps this mainRefs instead of
        // creating an empty one.
        mainRefs = SortedNodeList.read(dataIn, false, this);
        snapshotRefs.add(SortedNodeList.read(dataIn, false, this));

        // read in persistence files
        openIndexes();

        // Unlike a fresh build, where loadFromFile makes the object store read-only, a restored
        // store stays writable.
        objectStore.setReadOnly(false);
        // reopen outgoing reader
        outgoingFile = new File(analysisDir, "outgoing.dat");
        outgoingReader = HeapDataReader.open(outgoingFile, true, this);
        outgoingReader.setVersion(dumpVersion);

        // Class states are keyed by external id; a class the registry does not know has its saved
        // list skipped so the entries after it stay aligned.
        int classStateCount = dataIn.readInt();
        LongMap classes = settings.getRegistry().getClasses();
        for (int i = 0; i < classStateCount; i++) {
            ClassInfo ci = (ClassInfo) classes.get(mapIdForward(dataIn.readLong()));
            if (ci == null) {
                ClassInfo.skipEmptyList(dataIn);
            } else {
                ci.readState(dataIn, this, collectorConfig);
            }
        }
        int labelCount = dataIn.readInt();
        for (int i = 0; i < labelCount; i++) {
            labels.add(new Label(this, dataIn));
        }
        // Next come the class dumps, each keyed by its class's external id.
        labelCount = dataIn.readInt();
        for (int i = 0; i < labelCount; i++) {
            ClassInfo ci = (ClassInfo) classes.get(mapIdForward(dataIn.readLong()));
            ClassDump dump = new ClassDump(getAllClasses(), this, dataIn);
            objectMap.put(ci, dump);
        }
        dataIn.close();
        initRootMap();
        // A dominator tree is opened only when its file was saved.
        if (new File(analysisDir, "dominator.dat").isFile()) {
            dominatorTree = new DominatorTree(this);
        }
        // The dump itself is reopened so class dumps and later object reads can seek into it.
        currentReader = HeapDataReader.open(file, true, this);
        currentReader.setVersion(dumpVersion);
        for (ClassDump dump : objectMap.values()) {
            dump.setReader(currentReader);
        }
    }

    /**
     * Saves the whole state to main.dat, flushes the object store and back-reference index, writes
     * check.dat last so it records final file sizes, then moves or packs the directory; returns
     * the analysis directory.
     */
    public File writeMainData() throws IOException {
        reportProgressInt(ProgressState.SAVING, NONE_ID);
        SnapshotWriter dataOut = new SnapshotWriter(new BufferedOutputStream(new FileOutputStream(new File(analysisDir, "main.dat"))));

        try {
            dataOut.writeVersion(currentReader.getVersion());
            dataOut.writeInt(currentReader.getVersion());
            dataOut.writeInt(loadCount);
            dataOut.writeBoolean(fullMode);
            dataOut.writeBoolean(exactSizes);
            dataOut.writeBoolean(retainedSetEnabled);
            dataOut.writeBoolean(retainedEnabled);
            dataOut.writeBoolean(compact);
            dataOut.writeLong(lastAllocTime);
            dataOut.writeInt(maxId);
            // Only whether counts were sorted is kept: any level above 0 is saved as -1, level 0
            // as 0.
            dataOut.writeInt(sortedLevel > 0 ? -1 : 0);

            flushProgress();
            mainRefs.write(dataOut);
            flushProgress();
            snapshotRefs.get(0).write(dataOut);

            flushProgress();
            // write class index
            Collection<ClassInfo> classes = settings.getRegistry().getClasses().values();
            dataOut.writeInt(classes.size());
            for (ClassInfo ci : classes) {
                dataOut.writeLong(mapIdBackward(ci.getId()));
                ci.writeState(dataOut, this);
            }
            flushProgress();
            dataOut.writeInt(labels.size());
            for (Label label : labels) {
                label.write(dataOut, this);
            }
            flushProgress();
            dataOut.writeInt(objectMap.size());
            for (Map.Entry<ClassInfo, ClassDump> entry : objectMap.entrySet()) {
                dataOut.writeLong(mapIdBackward(entry.getKey().getId()));
                entry.getValue().write(this, dataOut);
            }
            dataOut.close();
            dataOut = null;
            flushProgress();
            objectStore.flush();
            flushProgress();
            indexes.flush();
            flushProgress();
            // The check file records the sizes of every file written so far; writing it after the
            // flushes makes isValidAnalysisDir accept only a complete save.
            writeCheckFile();
            moveAnalysis();
            flushProgress();
            return analysisDir;
        } catch (CommInterruptedException e) {
            // On cancellation the main file is closed if still open before the exception passes
            // on.
            if (dataOut != null) {
                dataOut.close();
            }
            throw e;
        }
    }

    /**
     * Places the saved analysis beside the previous directory: tar formats point tarFile there,
     * plain directories get the contents copied to the .analysis name. A target that exists and
     * cannot be cleared stops the copy or packing; without a previous directory, tar formats pack
     * into the tarFile chosen in the constructor.
     */
    private void moveAnalysis() throws IOException {
        boolean bOk = false;
        if (previousDir != null) {
            if ((dumpType == ArchiveFormat.TAR || dumpType == ArchiveFormat.TAR_GZ)) {
                tarFile = new File(previousDir.getAbsolutePath() + ".analysis" + ".tar" + (dumpType == ArchiveFormat.TAR_GZ ? ".gz" : ""));
                if (tarFile.exists()) {
                    bOk = !deleteAnalysis(tarFile);
                }
            } else {
                File newDir = new File(previousDir.getAbsolutePath() + ".analysis");
                if (newDir.exists()) {
                    bOk = !deleteAnalysis(newDir);
                }
                if (!bOk && (newDir.mkdir() || newDir.isDirectory())) {
                    FileUtils.copyDirectory(analysisDir, newDir, true);
                }
            }
        }
        if (!bOk) {
            if (dumpType == ArchiveFormat.TAR) {
                FileUtils.createTar(new TarOutputStream(new BufferedOutputStream(new FileOutputStream(tarFile))), analysisDir);
            } else if (dumpType == ArchiveFormat.TAR_GZ) {
                FileUtils.createTar(new TarOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tarFile)))), analysisDir);
            }
        }
    }

    /**
     * Check whether the analysis directory is consistent.
     *
     * @param analysisDir the directory to check
     * @return true if consistent with the main file, false otherwise
     */
    private boolean isValidAnalysisDir(File analysisDir) throws IOException {
        if (!analysisDir.isDirectory()) {
            return false;
        }
        // Reset here and set to the first reason found below; a path that is not a directory
        // returns before this and keeps the previous value.
        savedError = null;
        File checkFile = new File(analysisDir, "check.dat");
        if (!checkFile.isFile()) {
            savedError = SavedAnalysisError.INCOMPLETE;
            return false;
        }

        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(checkFile)));

        try {
            // check.dat layout: the format number, the checksum of the dump, then a true flag
            // before each relative path and length, ending with false.
            if (in.readInt() != VERSION) {
                savedError = SavedAnalysisError.VERSION_MISMATCH;
                return false;
            }
            // A different checksum means the dump has changed since the analysis was saved.
            if (in.readLong() != FileUtils.computeChecksum(file)) {
                savedError = SavedAnalysisError.FILE_CHANGED;
                return false;
            }
            while (in.readBoolean()) {
                File file = new File(analysisDir, in.readUTF());
                long length = in.readLong();
                // Every listed file must still exist with its recorded length; otherwise the save
                // counts as incomplete.
                if (!file.isFile() || file.length() != length) {
                    savedError = SavedAnalysisError.INCOMPLETE;
                    return false;
                }
            }
        } finally {
            in.close();
        }

        return true;
    }

    private void writeCheckFile() throws IOException {
        long checksum = FileUtils.computeChecksum(file);
        File checkFile = new File(analysisDir, "check.dat");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(checkFile)));
        out.writeInt(VERSION);
        out.writeLong(checksum);
        // prefixLength strips the directory and its separator: for /tmp/x.analysis it is 16,
        // turning /tmp/x.analysis/main.dat into main.dat.
        writeFileList(analysisDir, analysisDir.getAbsolutePath().length() + 1, checkFile, out);
        out.writeBoolean(false);
        out.close();
    }

    /**
     * Walks subdirectories too, so files under jpinstls are listed as jpinstls/ followed by their
     * name; the check file itself is skipped because its length is not final yet.
     */
    private void writeFileList(File dir, int prefixLength, File checkFile, DataOutputStream out) throws IOException {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                writeFileList(file, prefixLength, checkFile, out);
            } else {
                if (file.getCanonicalFile().equals(checkFile.getCanonicalFile())) {
                    continue;
                }
                out.writeBoolean(true);
                out.writeUTF(file.getAbsolutePath().substring(prefixLength));
                out.writeLong(file.length());
            }
        }
    }

    /**
     * Releases the writer, lists, stores, tree, readers and class lists in turn; each is checked
     * for null, so this also runs on a partly built analysis, as cleanupOnFailure relies on.
     */
    public void close() throws IOException {
        if (outgoingWriter != null) {
            try {
                outgoingWriter.close();
            } catch (IOException ignored) {
            }
        }
        // The previous directory is released here only when the analysis never got a directory or
        // never finished building.
        if ((analysisDir == null || !built) && previousDir != null) {
            FileTracker.release(previousDir);
        }
        if (mainRefs != null) {
            mainRefs.close();
        }
        for (SortedNodeList snapshotRef : snapshotRefs) {
            snapshotRef.close();
        }
        if (objectStore != null) {
            objectStore.close();
        }
        if (indexes != null) {
            indexes.close();
        }
        if (dominatorTree != null) {
            dominatorTree.close();
        }
        if (outgoingReader != null) {
            // The outgoing reader is released when outgoing.dat lives in an analysis directory and
            // closed when it is a temporary file.
            if (analysisDir != null) {
                outgoingReader.release();
            } else {
                outgoingReader.close();
            }
        }
        for (ClassInfo ci : settings.getRegistry().getClasses().values()) {
            ci.close();
        }
        closeReaders();
        // A temporary analysis directory is deleted together with its content.
        if ((analysisDir != null && tempCreated)) {
            FileUtils.deleteDirectory(analysisDir, true);
        }
    }

    protected void closeReaders() {
        if (currentReader != null) {
            currentReader.close();
        }
    }

    protected void initRootMap() {
        rootMap = SnapshotBuilder.createRootMap(getAllClasses());
    }

    /**
     * Adds each listed object to its class's counts through visitEntry; callers clear the counts
     * first.
     */
    protected void visitEntries(LongIterator reader) throws IOException {
        while (reader.hasNext()) {
            visitEntry(getEntry((int) reader.next()));
        }
    }

    public Map<ClassInfo, ClassDump> getObjectMap() {
        return objectMap;
    }

    public SortedNodeList getMainRefs() {
        return mainRefs;
    }

    public List<Label> getLabels() {
        return labels;
    }

    /**
     * @param addr addr to look up
     * @return the object store index for this addr
     */
    public int getObjectIndex(Long addr) throws IOException {
        // A null address maps to NONE_ID instead of reaching the object store.
        if (addr == null) {
            return NONE_ID;
        }

        return objectStore.findIndex(addr, true);
    }

    public int getObjectCount() {
        return objectStore.size();
    }

    public int getLoadCount() {
        return loadCount;
    }

    /**
     * Stores a value in the slot of the object with the given index.
     *
     * @param index      global index
     * @param valueIndex storage index
     */
    public void setObjectValue(int index, long valueIndex) throws IOException {
        final ObjectStore.Slot slot = getSlot(index);
        slot.setValue(valueIndex);
    }

    public DominatorTree getDominatorTree() {
        return dominatorTree;
    }

    public boolean isCompact() {
        return compact;
    }

    /**
     * A label added later also gets a back-reference from NULL_ID, so the incoming-reference query
     * reports it through buildLabelRefs.
     */
    public void addLabel(Label label) throws IOException {
        labels.add(label);
        indexes.addRef(NULL_ID, label.getTarget(), false);
    }

    public int getMaxId() {
        return maxId;
    }

    public boolean hasDominatorTree() {
        return dominatorTree != null;
    }

    /**
     * Counts objects in a first pass, then opens outgoing.dat; with full set a second pass looks
     * up every object id in the store. Progress runs 0 to 50 and 50 to 100 for two passes, 0 to
     * 100 for one: at byte 300 of 1000 the first pass reports 15 and the second 65.
     */
    protected void scanObjects(boolean full) throws IOException {
        final long fileLength = file.length();
        final int firstShare = (full ? 50 : 100);

        traverse(new ObjectVisitor() {
            public void visitObject(HeapItem obj, boolean rootRef) throws IOException {
                reportProgress(ProgressState.READING, currentReader.getPosition() * firstShare / fileLength);
                loadCount++;
            }

            public void visitMarker(long printCount) throws IOException {
            }

            public void visitLabel(Label label) {
                reportProgress(ProgressState.READING, currentReader.getPosition() * firstShare / fileLength);
            }
        }, null);
        openOutgoing(full);
        if (full) {
            final int secondShare = 100 - firstShare;
            traverse(new ObjectVisitor() {
                public void visitObject(HeapItem obj, boolean rootRef) throws IOException {
                    reportProgress(ProgressState.READING, firstShare + currentReader.getPosition() * secondShare / fileLength);
                    objectStore.findIndex(obj.getId(), false);
                }

                public void visitMarker(long printCount) throws IOException {
                }

                public void visitLabel(Label label) {
                    reportProgress(ProgressState.READING, firstShare + currentReader.getPosition() * secondShare / fileLength);
                }
            }, null);
        }
    }

    /**
     * Second traversal: RefWriter writes entries and references, and each object lands in mainRefs
     * or in a new snapshot list, which becomes snapshot 0 when no list exists yet.
     */
    protected void collectFilteredRefs(final boolean normalizeStrings, final boolean skipRefs) throws IOException {
        final SortedNodeList snapshot = newSnapshotRefs(false);
        final IntSet labelTargets = new IntHashSet();
        traverse(new ObjectVisitor() {
            long count = 0;

            public void visitObject(HeapItem obj, boolean decoding) throws IOException {
                count++;
                // Progress is objects done over loadCount, so object 250 of 1000 reports 25;
                // scanObjects must have set loadCount, since a zero divisor throws
                // ArithmeticException.
                reportProgress(ProgressState.TRAVERSING, count * 100 / loadCount);
                // terminate the reference list of the previous object
                if (tmpWriteState.refCount == -1) {
                    outgoingWriter.writeInt(NULL_REF);
                } else if (tmpWriteState.refCount == -2) {
                    outgoingWriter.writeInt(NULL_REF);
                    outgoingWriter.writeInt(NULL_REF);
                }
                tmpWriteState.refCount = 0;
                if (tmpWriteState.currentIndex == NONE_ID) {
                    throw new RuntimeException("spv was not called for " + obj.getClassDesc() + ", " + obj.getType());
                }
                // Shallow sizes feed the dominator tree and are skipped when the array was not
                // allocated.
                if (retainedCounts != null) {
                    retainedCounts[tmpWriteState.currentIndex] = obj.getShallowSize();
                }
                // Objects the traversal flags (the rootRef argument of the interface) go to
                // mainRefs instead of the snapshot; others join the snapshot when applyRef accepts
                // them or skipRefs is off.
                if (decoding) {
                    applyRef(obj, tmpWriteState.currentIndex, false, false);
                    mainRefs.add(obj, tmpWriteState.currentIndex);
                    // Both branches register the object with its class's instance list.
                    notifyWriter(obj, tmpWriteState.currentIndex, true);
                } else {
                    if (applyRef(obj, tmpWriteState.currentIndex, true, normalizeStrings) || !skipRefs) {
                        snapshot.add(obj, tmpWriteState.currentIndex);
                    }
                    notifyWriter(obj, tmpWriteState.currentIndex, true);
                }
                tmpWriteState.currentIndex = -1;
            }

            public void visitMarker(long printCount) throws IOException {
                tmpWriteState.lastLong = printCount;
            }

            // Label targets arrive as addresses and are rebased to object indexes; a label whose
            // address is unknown is dropped. Only the first label per target adds a NULL_ID
            // back-reference, so duplicates do not repeat the edge.
            public void visitLabel(Label label) throws IOException {
                int index = objectStore.findIndex(label.getTarget(), tmpWriteState.allocateIndex);
                if (index != -1) {
                    label.setTarget(index);
                    labels.add(label);
                    if (labelTargets.add(index)) {
                        indexes.addRef(NULL_ID, index, false);
                    }
                }
            }
        }, tmpWriteState);

        // Writing is over: the writer is dropped and closed, and outgoing.dat is reopened for
        // reading.
        tmpWriteState = null;
        outgoingWriter.close();
        reopenOutgoing();
    }

    /**
     * Opens outgoing.dat for reading and, when the dump reader is not dirty, reopens the dump
     * reader at the same version and position.
     */
    private void reopenOutgoing() throws IOException {
        // free up some memory
        System.gc();

        outgoingReader = HeapDataReader.open(outgoingFile, true, this);
        outgoingReader.setVersion(getDumpVersion());
        if (!currentReader.isDirty()) {
            int version = currentReader.getVersion();
            long position = currentReader.getPosition();
            currentReader.release();
            currentReader = HeapDataReader.open(file, true, this);
            currentReader.setVersion(version);
            currentReader.seek(position);
        }
    }

    /**
     * Reads the outgoing references of the object with the given index and passes them to the visitor.
     */
    public void readOutgoing(int index, ReferenceVisitor visitor) throws IOException {
        // The outgoing reader is shared, so its position is saved and restored in finally;
        // visitors may call getObject, which reads other entries, while this list is being read.
        long position = outgoingReader.getPosition();

        if (index == NONE_ID) {
            return;
        }

        try {
            // Without restoring, the reader stays just after the entry, where the list mode and
            // references begin.
            HeapEntry entry = readEntry(index, false);
            // false from start, or later from visitReference, ends the walk early, and finish is
            // then not called.
            if (!visitor.start(entry)) {
                return;
            }
            int fieldIndex = 0;
            ArrayList instanceFields = null;
            // For instances, field positions count all fields of getAllFields; non-reference
            // fields are skipped so each reference is paired with its field's position.
            if (entry.getType() == FieldType.INSTANCE) {
                instanceFields = entry.getClassDesc().getAllFields();
            }
            int count = outgoingReader.readInt();
            // Mode -1: references until the NULL_REF terminator, with field positions inferred.
            if (count == -1) {
                int currentIndex = outgoingReader.readInt();
                while (currentIndex != NULL_REF) {
                    if (instanceFields != null) {
                        while (!((FieldInfo) instanceFields.get(fieldIndex)).isReference()) {
                            fieldIndex++;
                        }
                    }
                    boolean strong = false;
                    if (currentIndex <= -3) {
                        currentIndex = -3 - currentIndex;
                        strong = true;
                    }
                    if (!visitor.visitReference(currentIndex, fieldIndex, strong)) {
                        return;
                    }
                    currentIndex = outgoingReader.readInt();
                    fieldIndex++;
                }
            } else if (count == -2) {
                // Mode -2: explicit field index and object index pairs, ending at an object index
                // of NULL_REF; the writer puts two terminators so the field index read is consumed
                // too.
                int currentFieldIndex = outgoingReader.readInt();
                int currentIndex = outgoingReader.readInt();
                while (true) {
                    if (currentIndex == NULL_REF) {
                        break;
                    }
                    boolean strong = false;
                    if (currentIndex <= -3) {
                        currentIndex = -3 - currentIndex;
                        strong = true;
                    }
                    if (!visitor.visitReference(currentIndex, currentFieldIndex, strong)) {
                        return;
                    }
                    currentFieldIndex = outgoingReader.readInt();
                    currentIndex = outgoingReader.readInt();
                }
            } else {
                // Counted mode: exactly count references with inferred field positions; unresolved
                // ones arrive as -1 and are rejected later by isIncluded.
                for (int i = 0; i < count; i++) {
                    if (instanceFields != null) {
                        while (!((FieldInfo) instanceFields.get(fieldIndex)).isReference()) {
                            fieldIndex++;
                        }
                    }
                    int currentIndex = outgoingReader.readInt();
                    boolean strong = false;
                    if (currentIndex <= -3) {
                        currentIndex = -3 - currentIndex;
                        strong = true;
                    }
                    if (!visitor.visitReference(currentIndex, fieldIndex, strong)) {
                        return;
                    }
                    fieldIndex++;
                }
            }
            visitor.finish();
        } finally {
            outgoingReader.seek(position);
        }
    }

    public HeapEntry getEntry(int index) throws IOException {
        return readEntry(index, true);
    }

    /**
     * Fills the shared tempEntry from the object's entry in outgoing.dat; with restorePosition
     * false the reader stays just after the entry.
     */
    private HeapEntry readEntry(int index, boolean restorePosition) throws IOException {
        if (index == NONE_ID) {
            return null;
        }
        long position = outgoingReader.getPosition();
        tempEntry.read(this, outgoingReader, index);
        if (restorePosition) {
            outgoingReader.seek(position);
        }
        return tempEntry;
    }

    /**
     * Reads the dump position stored at the entry's mirror offset in outgoing.dat, as 8 bytes when
     * dump ids are 8 bytes wide and 4 bytes otherwise.
     */
    private long resolveOffset(long mirror) {
        return currentReader.getIdSize() == 8 ? outgoingReader.readLongAt(mirror) : outgoingReader.readIntAt(mirror);
    }

    public boolean isFullMode() {
        return fullMode;
    }

    public boolean alwaysTrue() {
        return true;
    }

    /**
     * Decodes an object again from the dump itself: the slot's mirror offset locates its entry,
     * whose stored position is where the dump reader seeks. Returns null when no entry was
     * recorded.
     */
    public HeapItem getRetainedRefs(int objectId, DumpVisitor visitor) throws IOException {
        long mirror = getSlot(objectId).getMirrorOffset();
        if (mirror == 0) {
            return null;
        }

        long offset = resolveOffset(mirror);
        currentReader.seek(offset);

        return readObjectImpl(visitor, false);
    }

    /**
     * Sequential reads pass true for noRef; getRetainedRefs passes false.
     */
    protected final HeapItem readObject(DumpVisitor visitor) throws IOException {
        return readObjectImpl(visitor, true);
    }

    /**
     * Decodes at the current dump position and prints that position to stderr when decoding
     * throws, then rethrows.
     */
    private HeapItem readObjectImpl(DumpVisitor visitor, boolean noRef) throws IOException {
        long position = currentReader.getPosition();
        try {
            return objectReader.read(this, getAllClasses(), visitor, noRef);
        } catch (IOException e) {
            System.err.println("IOException at " + position);
            throw e;
        } catch (RuntimeException e) {
            System.err.println("RuntimeException at " + position);
            throw e;
        }
    }

    /**
     * Adds the object's shallow size to its class counts; class objects count under the CLASS root
     * entry, classless objects under the root entry of their type, and instances of
     * java.lang.Class are not counted.
     */
    public void visitEntry(HeapObject object) throws IOException {
        ClassInfo ci = object.getClassDesc();
        if (ci == null) {
            ci = rootMap.get(object.getType());
        }
        if (object.getType() == FieldType.CLASS) {
            ci = rootMap.get(FieldType.CLASS);
        }

        if (ci != null && !(object.getType() == FieldType.INSTANCE && ci.isJavaLangClass())) {
            ci.getLayout().addObject(object.getShallowSize());
        }
    }

    /**
     * Called for each object during collectFilteredRefs; class dumps are stored in objectMap after
     * conversion to indexes. Returns false when the object must stay out of the snapshot: with
     * normalizeStrings in compact mode an object allocated at lastAllocTime goes to mainRefs
     * instead, and instances of java.lang.Class are left out. With extractStrings the size is
     * added to the class counts.
     */
    public final boolean applyRef(HeapObject object, int internalIndex, boolean extractStrings, boolean normalizeStrings) throws IOException {
        ClassInfo ci = object.getClassDesc();
        if (ci == null) {
            ci = rootMap.get(object.getType());
        }
        if (object instanceof ClassDump) {
            // The dump is cloned before updateToIndex runs, and objectMap keeps the clone.
            ClassDump dump = (ClassDump) ((ClassDump) object).clone();
            dump.updateToIndex(this);
            objectMap.put(ci, dump);
            ci = rootMap.get(FieldType.CLASS);
        } else if (object.getType() == FieldType.CLASS) {
            ci = rootMap.get(FieldType.CLASS);
        }

        if (normalizeStrings && compact && object.getAllocationTime() == lastAllocTime) {
            mainRefs.add(object, internalIndex);
            return false;
        }
        if (object.getType() == FieldType.INSTANCE && ci.isJavaLangClass()) {
            return false;
        }
        if (extractStrings && ci != null) {
            ci.getLayout().addObject(object.getShallowSize());
        }
        return true;
    }

    public boolean isExactSizes() {
        return exactSizes;
    }

    /**
     * Converts an external id to the internal form through the translator passed to create;
     * mapIdBackward does the reverse.
     */
    public long mapIdForward(long id) {
        return idMapper.toInternal(id);
    }

    public long mapIdBackward(long id) {
        return idMapper.toExternal(id);
    }

    protected Collection<? extends ClassDump> objectValues() {
        return objectMap.values();

    }

    /**
     * Slot of an object by index, holding its mirror offset, stored value and retained size.
     */
    public final ObjectStore.Slot getSlot(int index) throws IOException {
        return objectStore.slotAt(index);
    }

    public File getAnalysisDir() {
        return analysisDir;
    }

    /**
     * Prepares writing: opens the stores, creates the RefWriter, allocates the shallow size array
     * and opens outgoing.dat. scanObjects calls it after counting because the object store is
     * sized from loadCount.
     */
    protected final void openOutgoing(boolean full) throws IOException {
        openIndexes();
        tmpWriteState = new RefWriter(full);
        if (shouldComputeRetained()) {
            // With 1,000,000 objects the estimate is 1,000,001 * 32 = 32,000,032 bytes; the array
            // is allocated only if the JVM's maximum heap exceeds that, and an OutOfMemoryError
            // leaves it null.
            int requiredSpace = (getObjectCount() + 1) * 4 * 8;
            try {
                // allocate only if the maximum heap size leaves room for the array
                if (Runtime.getRuntime().maxMemory() > requiredSpace) {
                    retainedCounts = new int[getObjectCount() + 1];
                }
            } catch (OutOfMemoryError e) {
            }
        }

        // Without an analysis directory, outgoing data goes to a temporary file.
        if (analysisDir != null) {
            outgoingFile = new File(analysisDir, "outgoing.dat");
        } else {
            outgoingFile = File.createTempFile("jpo", ".out");
        }

        outStream = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(outgoingFile)));
        outgoingWriter = new SnapshotWriter(outStream);
        // This header of version and a zero long keeps every entry offset above zero.
        outgoingWriter.writeVersion(getDumpVersion());
        outgoingWriter.writeLong(0L);
        if (!objectStore.hasMemory()) {
            // The warning text depends on whether the JVM's data model property reports 64 bits.
            if (!System.getProperty("sun.arch.data.model").equals("64")) {
                warning = "Not enough memory. Disk-based fallback mode is used. Using a 64-bit JVM for the ZendeNo UI would make all operations faster.";
            } else {
                warning = "Not enough memory. Disk-based fallback mode is used. All operations will be slow.";
            }
        }
    }

    /**
     * Creates the back-reference store, graph and reference collectors, inspector and object
     * store; with an analysis directory the object store persists to map.dat and the collectors
     * keep their data under jpinstls.
     */
    private void openIndexes() throws IOException {
        indexes = new BackrefStore(this);
        classIndex = new ObjectGraphCollector(this);
        refCollector = new RefCollector(this);
        inspector = new InspectionDispatcher(this);

        File objectCacheFile = null;
        if (analysisDir != null) {
            objectCacheFile = new File(analysisDir, "map.dat");
            File baseDir = new File(analysisDir, "jpinstls");
            baseDir.mkdir();
            collectorConfig = new CollectorConfig(4, 500, baseDir);
        } else {
            collectorConfig = new CollectorConfig(4, 500);
        }
        // The store is sized from loadCount and from a capacity estimated from the dump file.
        objectStore = new ObjectStore(loadCount, getDumpVersion(), 4, HeapDataReader.estimateCapacity(file), objectCacheFile);

        if (mainRefs == null) {
            mainRefs = SortedNodeList.create(NONE_ID, false, this);
        }
    }

    /**
     * Keeps the dump reader's version in step with the stored one.
     */
    protected final void setDumpVersion(int dumpVersion) {
        this.dumpVersion = dumpVersion;
        if (currentReader != null) {
            currentReader.setVersion(dumpVersion);
        }
    }

    public int getDumpVersion() {
        return dumpVersion;
    }

    public HeapDataReader getCurrentReader() {
        return currentReader;
    }

    /**
     * Built on the first call from objectMap, keyed by each dump's id, skipping null dumps and id
     * 0.
     */
    public LongMap<ClassDump> getIdMap() {
        if (idMap == null) {
            idMap = new LongHashMap<ClassDump>();
            for (ClassDump d : objectValues()) {
                if ((d != null) && (d.getId() != 0)) {
                    idMap.put(d.getId(), d);
                }
            }
        }
        return idMap;
    }

    /**
     * Keyed by the id of each dump's ClassInfo; buildObjectEntry and class selections look up
     * dumps here.
     */
    public LongMap<ClassDump> getAddrMap() {
        if (addrMap == null) {
            addrMap = new LongHashMap<ClassDump>();
            for (ClassDump d : objectValues()) {
                if ((d != null) && (d.getClassDesc() != null)) {
                    addrMap.put(d.getClassDesc().getId(), d);
                }
            }
        }
        return addrMap;
    }

    public ObjectStore getObjectStore() {
        return objectStore;
    }

    /**
     * @param snapshot 0-based index
     * @return the reference list of the snapshot with the given index
     */
    public SortedNodeList getSnapshotRefs(int snapshot) {
        return snapshotRefs.get(snapshot);
    }

    /**
     * Create an empty reference list for sorting and searching.
     */
    public SortedNodeList newSnapshotRefs(boolean copy) {
        // The first list clears all class counts; each list's number is its position, so the first
        // is snapshot 0.
        if (snapshotRefs.size() == 0) {
            clearCounts();
        }
        SortedNodeList result = SortedNodeList.create(snapshotRefs.size(), copy, this);
        snapshotRefs.add(result);
        return result;
    }

    private ObjectResultData buildObjectWrapper(int index) throws IOException {
        HeapItem object = createObject(index);
        return new ObjectResultData(object);
    }

    protected void onObjectLoaded(HeapItem result) {
    }

    /**
     * Class object details come from the class-id map; with inexact sizes onObjectLoaded sees the
     * dump first.
     */
    private ObjectDetailData buildObjectEntry(long objectId) throws IOException {
        ClassDump cd = (ClassDump) getAddrMap().get(objectId);
        if (!exactSizes) {
            onObjectLoaded(cd);
        }
        return new ObjectDetailData(cd);
    }

    /**
     * main decides whether the retained size from the object's slot is attached.
     */
    public HeapItem getObject(int index, boolean main) throws IOException {
        if (index == NONE_ID) {
            return null;
        }
        return getObjectFromEntry(readEntry(index, true), main);
    }

    /**
     * Wraps an entry by type: a class entry returns the stored dump from objectMap, an instance
     * becomes an InstanceItem, anything else an EntryItem.
     */
    public HeapItem getObjectFromEntry(HeapEntry entry, boolean full) throws IOException {
        HeapItem adapter;
        if (entry.getType() == FieldType.CLASS) {
            adapter = getObjectMap().get(entry.getClassDesc());
        } else if (entry.getType() == FieldType.INSTANCE) {
            adapter = new InstanceItem(getAllClasses(), entry);
        } else {
            adapter = new EntryItem(getAllClasses(), entry, exactSizes);
        }
        adapter.setReader(currentReader);
        if (full) {
            adapter.setRetainedSize(getSlot((int) entry.getId()).getRetainedSize());
        }
        return adapter;
    }

    /**
     * Builds the detailed object for one index. With exactSizes, instances get a re-read copy
     * passed to InstanceItem, and objects of types other than class, instance and primitive array
     * are replaced by a clone of the re-read object carrying the index as id. Every result gets
     * the dump reader and its slot's retained size.
     */
    public HeapItem createObject(int position) throws IOException {
        HeapEntry entry = getEntry(position);
        if (entry == null) {
            return null;
        }

        HeapItem adapter;
        if (entry.getType() == FieldType.CLASS) {
            adapter = getObjectFromEntry(entry, false);
        } else if (entry.getType() == FieldType.PRIMITIVE_ARRAY) {
            adapter = new EntryItem(getAllClasses(), entry, this);
        } else if (entry.getType() == FieldType.INSTANCE) {
            HeapItem retained = null;
            if (exactSizes) {
                retained = getRetainedRefs(position, null);
            }
            adapter = new InstanceItem(getAllClasses(), entry, this, retained);
        } else if (exactSizes) {
            HeapItem retained = (HeapItem) getRetainedRefs(position, null).clone();
            retained.setId(position);
            adapter = retained;
        } else {
            adapter = new EntryItem(getAllClasses(), entry, exactSizes);
        }

        adapter.setReader(currentReader);
        adapter.setRetainedSize(getSlot(position).getRetainedSize());

        if (!exactSizes) {
            onObjectLoaded(adapter);
        }

        return adapter;
    }

    /**
     * Answers a references request. Outgoing walks the object's own list, filtered by the optional
     * id set, while class objects list their static, field, loader and superclass links instead.
     * Incoming walks back-references, where NULL_REF stands for label references. Reaching the
     * collector's count or time limit returns the partial result flagged as truncated.
     */
    private CollectionInfo buildResult(ReferencesRequest req) throws IOException {
        final BoundedCollector results = new BoundedCollector<ReferenceHit>(req.getMaxCount(), req.getMaxTime());
        try {
            if (req.isOutgoing()) {
                final IntSet filter;
                if (req.getFilterIds() == null) {
                    filter = null;
                } else {
                    filter = new IntHashSet();
                    for (Long id : req.getFilterIds()) {
                        filter.add(id.intValue());
                    }
                }

                readOutgoing((int) req.getObjectId(), new ReferenceVisitor() {
                    private HeapItem source;

                    public boolean start(HeapEntry entry) throws IOException {
                        if (entry.getType() == FieldType.CLASS) {
                            collectFromEntry(results, getObjectMap().get(entry.getClassDesc()), filter);
                            return false;
                        }
                        source = getObjectFromEntry(entry, false);
                        return true;
                    }

                    // Each included target becomes an edge named by the source's kind and field
                    // position, linked to the target object.
                    public boolean visitReference(int index, int fieldIndex, boolean strong) throws IOException {
                        if (isIncluded(index, filter)) {
                            ReferenceEdge ref = new ReferenceEdge(source, refKind(source), fieldIndex);
                            ref.setLink(getObject(index, false));
                            results.add(ref);
                        }
                        return true;
                    }
                });

            } else {
                LongIterator reader = getIndexReader(req.getObjectId(), true);
                while (reader.hasNext()) {
                    int index = (int) reader.next();
                    if (index == NULL_REF) {
                        buildLabelRefs((int) req.getObjectId(), results);
                    } else {
                        collectRefs(results, index, (int) req.getObjectId());
                    }
                }
            }
        } catch (BoundedCollector.LimitReachedException limit) {
            return new CollectionInfo(results, req.isOutgoing(), true);
        }

        return new CollectionInfo(results, req.isOutgoing(), false);
    }

    /**
     * Adds a hit for each reference from the object at index to targetIndex; a class object
     * answers through its class dump.
     */
    public void collectRefs(final Collection<ReferenceHit> collection, int index, final int targetIndex) throws IOException {
        readOutgoing(index, new ReferenceVisitor() {
            private HeapItem source;

            public boolean start(HeapEntry entry) throws IOException {
                if (entry.getType() == FieldType.CLASS) {
                    getObjectMap().get(entry.getClassDesc()).addReferencesTo(targetIndex, collection);
                    return false;
                }
                source = getObjectFromEntry(entry, false);
                return true;
            }

            public boolean visitReference(int index, int fieldIndex, boolean strong) throws IOException {
                if (index == targetIndex) {
                    ReferenceHit hit = new ReferenceHit(refKind(source), _Long.valueOf(source.getClassId()), fieldIndex, source);
                    collection.add(hit);
                }
                return true;
            }
        });
    }

    /**
     * Lists a class's outgoing references in a fixed order: static values whose declared field is
     * a reference, static field entries, instance field entries, class loader, then the
     * superclass's dump when known and included. Each uses its position in its own list as field
     * index.
     */
    private void collectFromEntry(Collection<ReferenceHit> collection, ClassDump dump, IntSet filter) throws IOException {
        List staticFields = dump.getClassDesc().getStaticFields();
        for (int i = 0; i < dump.getData().size(); i++) {
            if (((FieldInfo) staticFields.get(i)).isReference()) {
                int index = ((Long) dump.getData().get(i)).intValue();
                if (isIncluded(index, filter)) {
                    ReferenceEdge ref = new ReferenceEdge(dump, HeapTag.STATIC_VALUE, i);
                    ref.setLink(getObject(index, false));
                    collection.add(ref);
                }
            }
        }
        for (int i = 0; i < dump.getStaticFields().size(); i++) {
            int index = ((FieldEntry) dump.getStaticFields().get(i)).getValue().intValue();
            if (isIncluded(index, filter)) {
                ReferenceEdge ref = new ReferenceEdge(dump, HeapTag.STATIC_FIELD, i);
                ref.setLink(getObject(index, false));
                collection.add(ref);
            }
        }
        for (int i = 0; i < dump.getInstanceFields().size(); i++) {
            int index = ((IndexedRef) dump.getInstanceFields().get(i)).getValue().intValue();
            if (isIncluded(index, filter)) {
                ReferenceEdge ref = new ReferenceEdge(dump, HeapTag.INSTANCE_FIELD, i);
                ref.setLink(getObject(index, false));
                collection.add(ref);
            }
        }
        int index = dump.getClassLoaderRef().getValue().intValue();
        if (isIncluded(index, filter)) {
            ReferenceEdge ref = new ReferenceEdge(dump, HeapTag.CLASS_LOADER, 0);
            ref.setLink(getObject(index, false));
            collection.add(ref);
        }
        ClassInfo superClass = dump.getClassDesc().getSuperclass();
        if (superClass != null) {
            ClassDump superDump = objectMap.get(superClass);
            if (superDump != null && isIncluded((int) superDump.getId(), filter)) {
                ReferenceEdge ref = new ReferenceEdge(dump, HeapTag.SUPERCLASS, 0);
                ref.setLink(getObject((int) superDump.getId(), false));
                collection.add(ref);
            }
        }
    }

    /**
     * Rejects unresolved references (-1) and, when a filter is given, every index outside it.
     */
    private boolean isIncluded(int index, IntSet filter) {
        return (index != -1) && ((filter == null) || (filter.contains(index)));
    }

    /**
     * Instances refer by field, everything else by array element.
     */
    private HeapTag refKind(HeapItem source) {
        return (source.getType() == FieldType.INSTANCE) ? HeapTag.FIELD : HeapTag.ARRAY_ELEMENT;
    }

    /**
     * Adds one hit per label that targets the index; the target object is read once, and only if
     * some label matches.
     */
    public void buildLabelRefs(int index, Collection<ReferenceHit> collection) throws IOException {
        HeapItem dump = null;
        for (Label label : labels) {
            if (label.getTarget() == index) {
                if (dump == null) {
                    dump = getObject(index, false);
                }
                collection.add(new ReferenceHit(label.getKind(), _Long.valueOf(label.getId()), 0, dump));
            }
        }
    }

    /**
     * transitive is passed through unchanged to the back-reference store.
     */
    public LongIterator getIndexReader(long objectIndex, boolean transitive) throws IOException {
        return indexes.readIndex(objectIndex, transitive);
    }

    public int getIndexCount(long objectIndex) {
        return indexes.indexCount(objectIndex);
    }

    /**
     * Runs one client command. Any error other than an interruption is logged and answered with an
     * empty reply for its command, and every snapshot list's cache is released afterwards in all
     * cases.
     */
    public HeapResult handleRequest(CommandType command, CommandArgs args) throws IOException {
        ensureClassObject();

        try {
            return new HeapResult(dispatchRequest(command, args));
        } catch (CommInterruptedException e) {
            throw e;
        } catch (Throwable t) {
            logError(t);
            return new HeapResult(errorResponse(command, args), t);
        } finally {
            for (SortedNodeList list : snapshotRefs) {
                list.releaseCache();
            }
        }
    }

    /**
     * Empty replies for the commands whose clients expect a value; every other command gets null.
     */
    private AgentCommand errorResponse(CommandType command, CommandArgs args) {
        switch (command) {
            case DOMINATED_OBJECTS:
                return new ChildrenSummaryData(Collections.EMPTY_LIST, 0L, 0L, 0);
            case REFERENCES:
                return new CollectionInfo(Collections.EMPTY_LIST, ((ReferencesRequest) args).isOutgoing(), false);
            case OBJECT:
            case SNAPSHOT_OBJECT:
                return new ObjectResultData(null);
            default:
                return null;
        }
    }

    /**
     * Maps each command to its query; HEAP_SUMMARY answers with an empty set before snapshot 0
     * exists.
     */
    private AgentCommand dispatchRequest(CommandType command, CommandArgs args) throws IOException {
        switch (command) {
            case DOMINATED_OBJECTS:
                return buildDominatorResult(((ObjectIdRequest) args).getObjectId());
            case REFERENCES:
                return buildResult((ReferencesRequest) args);
            case OBJECT:
                return buildObjectWrapper((int) ((ObjectIdRequest) args).getObjectId());
            case SNAPSHOT_OBJECT:
                return buildRefResult((ObjectAtRequest) args);
            case HEAP_SUMMARY:
                if (snapshotRefs.size() == 0) {
                    return new HeapDumpSetData();
                } else {
                    return new HeapDumpSetData(snapshotRefs.get(0), savedError, backupDir, outOfMemory);
                }
            case CLASS_TABLE:
                return buildTypeTable(((SnapshotRequest) args).getSnapshotIndex());
            case SELECTION:
                return handleQuery((SnapshotRequest) args);
            case CLASS_LIST:
                return buildListResult((ClassListRequest) args, true);
            case ALL_CLASS_LIST:
                return buildListResult((ClassListRequest) args, false);
            case GRAPH:
                return classIndex.createGraph(((SnapshotRequest) args).getSnapshotIndex());
            case GRAPH_EXPANSION:
                return classIndex.expandGraph((GraphExpansionRequest) args);
            case CUMULATED_REFERENCES:
                return CumulatedReferences.compute(this, (CumulRequest) args);
            case OBJECT_GROUPS:
                return ObjectGroups.compute(this, (ObjectGroupRequest) args);
            case CLASS_OBJECT:
                return buildObjectEntry(((ObjectIdRequest) args).getObjectId());
            case SNAPSHOT_STATISTICS:
                return buildStatResult(((SnapshotRequest) args).getSnapshotIndex());
            case SNAPSHOT_DIFFERENCE:
                return buildSnapshotResult(((SnapshotRequest) args).getSnapshotIndex());
            case REFERENCE_COLLECTION:
                return refCollector.collect(((SnapshotRequest) args).getSnapshotIndex());
            default:
                return null;
        }
    }

    /**
     * Dominator-tree children above 0.5 percent of the parent's retained size are listed; the rest
     * are summed up by count, total and maximum. With a parent of 10,000 bytes the limit is 50, so
     * a child of 60 is listed and one of 40 is summed. Without a tree the result is empty.
     */
    private ChildrenSummaryData buildDominatorResult(long objectIndex) throws IOException {
        List<HeapItem> list = new ArrayList<HeapItem>();
        long max = 0;
        long sum = 0;
        int count = 0;
        final ObjectStore.Slot slot = getSlot((int) objectIndex);
        if (dominatorTree != null) {
            long threshold = slot.getRetainedSize();
            for (int index : dominatorTree.getChildren((int) objectIndex)) {
                long objectSize = getSlot(index).getRetainedSize();
                if (objectSize > threshold * 5 / 1000) {
                    list.add(getObject(index, true));
                } else {
                    count++;
                    sum += objectSize;
                    max = Math.max(objectSize, max);
                }
            }
        }

        return new ChildrenSummaryData(list, max, sum, count);
    }

    /**
     * Difference of the chosen snapshot against the summary of snapshot 0.
     */
    private ObjectListData buildSnapshotResult(int index) throws IOException {
        SortedNodeList c = getSnapshotRefs(index);
        return new ObjectListData(c.computeDifference(getSnapshotRefs(0).getSummary()));
    }

    /**
     * When totalling runs out of memory, the answer is ObjectStats built with the index and true
     * instead.
     */
    private ObjectStats buildStatResult(int index) throws IOException {
        SortedNodeList c = getSnapshotRefs(index);
        try {
            return new ObjectStats(index, c.getTotalSize(), c.getClassCount());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return new ObjectStats(index, true);
        }
    }

    public HeapDumpSetData createStatus() {
        return new HeapDumpSetData(getSnapshotRefs(0), savedError, backupDir, outOfMemory);
    }

    private ClassListData buildListResult(ClassListRequest req, boolean excludeRemovedClasses) throws IOException {
        List list = getSnapshotRefs(req.getSnapshotIndex()).getClassList(excludeRemovedClasses, req.getFilter(), req.getSortColumn(), req.isSortDescending());
        return new ClassListData(list);
    }

    private ObjectResultData buildRefResult(ObjectAtRequest req) throws IOException {
        HeapItem cd = getSnapshotRefs(req.getSnapshotIndex()).getObjectAt(req.getClassId(), req.getPosition(), req.getFlags());
        return new ObjectResultData(cd);
    }

    public LongMap<ClassInfo> getAllClasses() {
        return settings.getRegistry().getClasses();
    }

    /**
     * Selection requests build a new snapshot list by request type and answer with it; reports and
     * inspections answer directly, and an unknown type answers with a null snapshot.
     */
    private AgentCommand handleQuery(SnapshotRequest args) throws IOException {
        SortedNodeList snapshot = null;

        if (args instanceof FilterRequest) {
            FilterRequest filterArgs = (FilterRequest) args;
            snapshot = filterRefs(newSnapshotRefs(false), filterArgs.getFilters(), filterArgs.getSnapshotIndex(), filterArgs.isIncludeClasses(), 0, 100);
        } else if (args instanceof SelectionRequest) {
            snapshot = buildSelectResult((SelectionRequest) args);
        } else if (args instanceof GraphSelectionRequest) {
            snapshot = classIndex.selectObjects((GraphSelectionRequest) args);
        } else if (args instanceof ReferenceCollectionRequest) {
            snapshot = refCollector.selectObjects((ReferenceCollectionRequest) args);
        } else if (args instanceof PathRequest) {
            snapshot = new PathSelector(this).select((PathRequest) args);
        } else if (args instanceof DominatorSelectionRequest) {
            snapshot = buildPathResult((DominatorSelectionRequest) args);
        } else if (args instanceof ReportRequest) {
            return new ReportBuilder(this).build((ReportRequest) args);
        } else if (args instanceof InspectionRequest) {
            return inspector.inspect((InspectionRequest) args);
        }
        return new HeapDumpSetData(snapshot);
    }

    /**
     * Collects everything dominated by the given roots into a new snapshot, counting classes on
     * the way, so sortedLevel is set to it and buildTypeTable will not recount. Children come off
     * a stack, depth first; objects of terminal types are added but not expanded.
     */
    private SortedNodeList buildPathResult(DominatorSelectionRequest args) throws IOException {
        SortedNodeList result = newSnapshotRefs(true);
        clearCounts();
        sortedLevel = result.getNumber();

        if (dominatorTree != null) {
            LongList tovisit = CollectionFactory.createLongList(4);
            for (Long id : args.getRootIndices()) {
                int index = id.intValue();
                HeapEntry entry = getEntry(index);
                visitEntry(entry);
                result.add(entry, index);
                tovisit.add(id);
            }

            while (!tovisit.isEmpty()) {
                int index = (int) tovisit.removeAt(tovisit.size() - 1);
                for (int other : dominatorTree.getChildren(index)) {
                    HeapObject entry = getEntry(other);
                    visitEntry(entry);
                    result.add(entry, other);
                    if (!entry.getType().isTerminal()) {
                        tovisit.add(other);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Three modes: class selection adds class dumps by class id; exclusion copies a snapshot
     * without the given objects, reporting progress; otherwise only the given objects are added.
     * Ids go through the object store when isObjectIds is set.
     */
    private SortedNodeList buildSelectResult(SelectionRequest request) throws IOException {
        SortedNodeList result = newSnapshotRefs(false);
        if (request.isClassSelection()) {
            for (Long classId : request.getIds()) {
                ClassDump entry = (ClassDump) getAddrMap().get(classId);
                if (entry != null) {
                    result.add(entry, (int) entry.getId());
                }
            }
        } else if (request.isExclusion()) {
            LongSet removed = CollectionFactory.createLongSet(4);
            for (Long index : request.getIds()) {
                removed.add(resolveIndex(index, request.isObjectIds()));
            }
            SortedNodeList snapshot = getSnapshotRefs(request.getSnapshotIndex());
            long index = 0;
            for (LongIterator reader = snapshot.iterator(); reader.hasNext(); ) {
                int objectIndex = (int) reader.next();
                if (!removed.contains(objectIndex)) {
                    result.add(getEntry(objectIndex), objectIndex);
                }
                reportProgress(ProgressState.FILTERING, ++index * 100 / snapshot.size());
            }
        } else {
            for (Long index : request.getIds()) {
                int objectIndex = resolveIndex(index, request.isObjectIds());
                result.add(getEntry(objectIndex), objectIndex);
            }
        }
        return result;
    }

    /**
     * Object ids are looked up in the store, a null id giving NONE_ID; otherwise the value already
     * is an index.
     */
    private int resolveIndex(Long index, boolean isId) throws IOException {
        if (isId) {
            return index == null ? NONE_ID : objectStore.indexOfId(index);
        } else {
            return index.intValue();
        }
    }

    /**
     * Registers an object with its class's instance list unless retained sets are on and fieldOk
     * is set; class objects and classless objects are never registered. A FileNotFoundException
     * cause closes all instance list streams and retries once.
     */
    public final void notifyWriter(HeapObject object, int ordinal, boolean fieldOk) {
        ClassInfo caller = object.getClassDesc();
        if ((!retainedSetEnabled || !fieldOk) && caller != null && object.getType() != FieldType.CLASS) {
            try {
                caller.addInstance(ordinal, collectorConfig);
            } catch (RuntimeException e) {
                if (!(e.getCause() instanceof FileNotFoundException)) {
                    throw e;
                }

                // try again after closing the instance list streams
                try {
                    closeStreams();
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
                caller.addInstance(ordinal, collectorConfig);
            }
        }
    }

    /**
     * Fills the given list with the objects of the filtered classes and types and returns it. The
     * fast path walks the classes' own instance lists and applies only to snapshot 0, all classes
     * known with lists and none java.lang.Class, INSTANCE filters alone, and not compact mode
     * unless classes are included or lastAllocTime is set. Otherwise every snapshot object, plus
     * mainRefs when classes are included, is tested. Progress runs from sProgress over sQuant
     * percent.
     */
    public SortedNodeList filterRefs(SortedNodeList snapshotRefs, List<ClassFilter> filters, int snapshot, boolean includeClasses, int sProgress, int sQuant) throws IOException {
        // Sized so the filter ids fit below a 0.75 load factor: 30 filters give 41, and fewer than
        // 12 give the minimum of 16.
        LongSet added = new LongHashSet(Math.max((int) (filters.size() / 0.75f) + 1, 16));
        Set<FieldType> typeSet = new HashSet<FieldType>();

        boolean hasUnresolved = false;
        int refTotal = 0;
        for (ClassFilter filter : filters) {
            FieldType type = filter.getType();
            Long id = _Long.valueOf(filter.getClassId());
            // Class id 0 contributes only its type; a class that is unknown, has no instance list
            // or is java.lang.Class forces the general path.
            if ((id != null) && (id).longValue() != 0) {
                added.add(id);
                ClassInfo info = (ClassInfo) getAllClasses().get(id);
                if (info != null) {
                    if (info.isJavaLangClass()) {
                        hasUnresolved = true;
                    }
                    LongList classRefs = info.getSnapshot();
                    if (classRefs != null) {
                        refTotal += classRefs.size();
                    } else {
                        hasUnresolved = true;
                    }
                } else {
                    hasUnresolved = true;
                }
            }
            typeSet.add(type);
        }

        SortedNodeList snapshotList = getSnapshotRefs(snapshot);
        int total = snapshotList.size();
        long pos = 0;

        if (!hasUnresolved && snapshot == 0 && (includeClasses || !compact || lastAllocTime != 0) && typeSet.size() == 1 && typeSet.iterator().next() == FieldType.INSTANCE) {
            for (LongIterator reader = added.iterator(); reader.hasNext(); ) {
                ClassInfo ci = (ClassInfo) getAllClasses().get(reader.next());
                if (ci != null) {
                    for (LongIterator index = ci.getSnapshot().iterator(); index.hasNext(); ) {
                        int entryIndex = (int) index.next();
                        HeapEntry entry = getEntry(entryIndex);

                        reportProgress(ProgressState.FILTERING, sProgress + ++pos * sQuant / refTotal);
                        // In compact mode without classes, objects allocated at lastAllocTime are
                        // left out.
                        if (!compact || includeClasses) {
                            snapshotRefs.add(entry, entryIndex);
                        } else {
                            if (entry.getAllocationTime() != lastAllocTime) {
                                snapshotRefs.add(entry, entryIndex);
                            }
                        }
                    }
                }
            }
        } else {
            if (includeClasses) {
                total += mainRefs.size();
                LongIterator reader = mainRefs.iterator();
                while (reader.hasNext()) {
                    int entryIndex = (int) reader.next();
                    HeapEntry entry = getEntry(entryIndex);

                    ClassInfo ci = entry.getClassDesc();
                    FieldType type = entry.getType();
                    if (typeSet.contains(type)) {
                        // Class objects and classless objects pass on their type alone; others
                        // also need their class id among the filters.
                        if (type == FieldType.CLASS || (ci == null) || added.contains(ci.getId())) {
                            snapshotRefs.add(entry, entryIndex);
                        }
                    }
                    reportProgress(ProgressState.FILTERING, sProgress + ++pos * sQuant / total);
                }
            }

            for (LongIterator reader = snapshotList.iterator(); reader.hasNext(); ) {
                int entryIndex = (int) reader.next();
                HeapEntry entry = getEntry(entryIndex);
                ClassInfo ci = entry.getClassDesc();
                FieldType type = entry.getType();
                if (typeSet.contains(type)) {
                    if (type == FieldType.CLASS || (ci == null) || added.contains(ci.getId())) {
                        snapshotRefs.add(entry, entryIndex);
                    }
                }
                reportProgress(ProgressState.FILTERING, sProgress + ++pos * sQuant / total);
            }
        }

        return snapshotRefs;
    }

    /**
     * Per-class statistics for a snapshot; counts are rebuilt only when another snapshot's counts
     * are loaded, and classes without instances are left out.
     */
    private ClassStatsData buildTypeTable(int snapshot) throws IOException {
        if (snapshot != sortedLevel) {
            clearCounts();
            visitEntries(getSnapshotRefs(snapshot).iterator());
            sortedLevel = snapshot;
        }
        ClassStatsData table = new ClassStatsData();
        List list = table.getRows();
        for (ClassInfo info : getAllClasses().values()) {
            if (info.getLayout().getInstanceCount() > 0L) {
                list.add(info.getLayout().createStats());
            }
        }
        return table;
    }

    private void clearCounts() {
        for (ClassInfo info : getAllClasses().values()) {
            info.getLayout().setInstanceCount(0);
            info.getLayout().setTotalSize(0L);
        }
    }

    /**
     * Looks up the class info of java.lang.Class once it is available.
     */
    protected void ensureClassObject() {
        if (classObject == null) {
            for (ClassInfo info : getAllClasses().values()) {
                if (info.getName().equals("java.lang.Class")) {
                    classObject = info;
                    break;
                }
            }
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * Returns true for commands this analysis answers and false for those passed on. Allocation
     * selections are passed on with their snapshot number kept for applyFilter; reference requests
     * and exports are prepared here and then passed on. HEAP_SUMMARY is answered here only while
     * settings are not ready.
     */
    public boolean handleCommand(CommandType command, CommandArgs args) {
        switch (command) {
            case DOMINATED_OBJECTS:
            case REFERENCES:
            case OBJECT:
            case SNAPSHOT_OBJECT:
            case CLASS_TABLE:
            case CLASS_LIST:
            case ALL_CLASS_LIST:
            case GRAPH:
            case GRAPH_EXPANSION:
            case CUMULATED_REFERENCES:
            case OBJECT_GROUPS:
            case CLASS_OBJECT:
            case SNAPSHOT_STATISTICS:
            case SNAPSHOT_DIFFERENCE:
            case REFERENCE_COLLECTION:
                return true;
            case HEAP_SUMMARY:
                return !settings.isReady();
            case SELECTION:
                if (!(args instanceof AllocationSelectionRequest) && !(args instanceof AllocationFilterRequest)) {
                    return true;
                }
                sortColumn = ((SnapshotRequest) args).getSnapshotIndex();
                return false;
            case TABLE_REFERENCES:
            case TREE_REFERENCES:
            case GRAPH_REFERENCES:
            case LIST_REFERENCES:
                for (ConditionRequest.Condition cond : ((ConditionRequest) args).getConditions()) {
                    sendRefs(cond.getReferences());
                }
                return false;
            case RESOLVE_REFERENCES:
                sendRefs(((ResolveReferencesRequest) args).getReferences());
                return false;
            case OBJECT_EXPORT:
            case CLASS_EXPORT: {
                SnapshotBoundRequest request = (SnapshotBoundRequest) args;
                request.bind(getSnapshotRefs(request.getSnapshotIndex()), this);
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Resolves each unresolved reference's id to an object index; a lookup error is printed and
     * the remaining references are still handled.
     */
    private void sendRefs(Collection<ObjectReference> refs) {
        for (ObjectReference ref : refs) {
            try {
                if (!ref.isResolved()) {
                    ref.setIndex(objectStore.lookupIndex(ref.getId()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For an allocation answer, keeps the objects of the remembered snapshot whose nonzero
     * allocation time, mapped to internal form, is in the returned set, and fills the answer with
     * that new snapshot.
     */
    public void applyFilter(AgentCommand response) throws IOException {
        if (response instanceof HeapDumpSetData) {
            HeapDumpSetData data = (HeapDumpSetData) response;
            LongSet ids = data.getAllocationIds();
            if (ids != null) {
                SortedNodeList result = newSnapshotRefs(false);
                for (LongIterator reader = getSnapshotRefs(sortColumn).iterator(); reader.hasNext(); ) {
                    int entryIndex = (int) reader.next();
                    HeapObject object = getEntry(entryIndex);
                    long allocationTime = object.getAllocationTime();
                    if ((allocationTime != 0) && ids.contains(mapIdForward(allocationTime))) {
                        result.add(object, entryIndex);
                    }
                }
                data.populate(result);
            }
        }
    }

    /**
     * The percentage is cast to int and reported together with the current memory warning.
     */
    public final void reportProgress(ProgressState state, long percent) {
        reportProgressInt(state, (int) percent);
    }

    protected final void reportProgressInt(ProgressState state, int percent) {
        settings.reportState(state, percent, warning);
    }

    /**
     * Checks for cancellation through the settings; writeMainData calls it between save steps and
     * closes main.dat when a CommInterruptedException arrives.
     */
    public void flushProgress() {
        settings.checkCancelled();
    }
}
