/*
 * Builds, saves, reloads and queries an index over a heap dump file. A subclass decodes the dump
 * through scanHeap and loadHeapDump; this class records each object into an address index, a
 * reference index and an outgoing-reference file, then can compute retained sizes through a
 * dominator tree. The work can be stored next to a snapshot file as a directory or tar archive and
 * is reloaded only when its check file matches the dump. Requests go through canHandle, execute
 * and applyFilter and are answered from these indexes, the class statistics and numbered datasets,
 * where dataset 0 holds the main object set.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.SnapshotFiles;
import com.zendeno.core.comm.AnalysisStatus;
import com.zendeno.core.comm.ConnectionMode;
import com.zendeno.core.comm.Request;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.internal.AnalysisContext;
import com.zendeno.core.comm.internal.CancelledException;
import com.zendeno.core.comm.internal.PointerInputStream;
import com.zendeno.core.comm.internal.PointerOutputStream;
import com.zendeno.core.comm.messages.AllocationRequest;
import com.zendeno.core.comm.messages.ChronoRequest;
import com.zendeno.core.comm.messages.ClassFilterRequest;
import com.zendeno.core.comm.messages.CumulatedReferencesRequest;
import com.zendeno.core.comm.messages.DatasetRequest;
import com.zendeno.core.comm.messages.DominatedObjectsRequest;
import com.zendeno.core.comm.messages.HeapItemDataRequest;
import com.zendeno.core.comm.messages.IncomingReferencesRequest;
import com.zendeno.core.comm.messages.ObjectQueryRequest;
import com.zendeno.core.comm.messages.ObjectRequest;
import com.zendeno.core.comm.messages.ObjectSetRequest;
import com.zendeno.core.comm.messages.ParentFilterRequest;
import com.zendeno.core.comm.messages.ParentGroupRequest;
import com.zendeno.core.comm.messages.PathToRootRequest;
import com.zendeno.core.comm.messages.ReferencesRequest;
import com.zendeno.core.comm.progress.ProgressType;
import com.zendeno.core.comm.responses.BiggestObjectsResponse;
import com.zendeno.core.comm.responses.ClassDataResponse;
import com.zendeno.core.comm.responses.ClassesResponse;
import com.zendeno.core.comm.responses.DeepSizeResponse;
import com.zendeno.core.comm.responses.DominatedSuccessorsResponse;
import com.zendeno.core.comm.responses.HandlerResult;
import com.zendeno.core.comm.responses.HeapDumpResponse;
import com.zendeno.core.comm.responses.HeapItemDataResponse;
import com.zendeno.core.comm.responses.ItemDataResponse;
import com.zendeno.core.comm.responses.ReferencesResponse;
import com.zendeno.core.comm.responses.Response;
import com.zendeno.core.heap.alternative.AlternativeHeapAnalysis;
import com.zendeno.core.heap.analysis.ChronoIndex;
import com.zendeno.core.heap.analysis.CumulatedReferences;
import com.zendeno.core.heap.analysis.DominatorTree;
import com.zendeno.core.heap.analysis.DominatorTreeBuilder;
import com.zendeno.core.heap.analysis.HeapAnalysisSupport;
import com.zendeno.core.heap.analysis.ObjectQuery;
import com.zendeno.core.heap.analysis.PathFinder;
import com.zendeno.core.heap.analysis.ReferenceIndex;
import com.zendeno.core.heap.index.AddressIndex;
import com.zendeno.core.heap.items.ArrayItem;
import com.zendeno.core.heap.items.InstanceItem;
import com.zendeno.core.heap.legacy.LegacyHeapAnalysis;
import com.zendeno.core.heap.standard.StandardHeapAnalysis;
import com.zendeno.core.heap.store.DataStore;
import com.zendeno.core.model.ClassDescriptorImpl;
import com.zendeno.core.model.ClassRecord;
import com.zendeno.core.model.ClassSelection;
import com.zendeno.core.model.ConstantPoolEntry;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.FieldReference;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapReference;
import com.zendeno.core.model.InterfaceReference;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.util.AnalysisHandle;
import com.zendeno.core.util.collections2.LongIterator;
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
import com.zendeno.core.primitives.BoundedHashSet;
import com.zendeno.core.primitives.LongSetFactory;
import com.zendeno.core.util.primitives.PageCache;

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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class HeapAnalysis implements RequestHandler, AnalysisHandle {
	public static final boolean debugHeapDump = Boolean.getBoolean("zendeno.debugHeapDump");

	/**
	 * Marker value for a null reference; it equals END_MARKER and the referrer id that
	 * addHeapItemRef and buildInitialIndex register for external references.
	 */
	public static final long NULL_REF = -2;
	/**
	 * Written first into check.dat and compared by isValidAnalysis; a stored analysis with another
	 * value is rejected as OLD_ZENDENO_VERSION.
	 */
	private static final int FORMAT_VERSION = 0x02;
	/**
	 * Block size passed to the page cache, the address index and every LongSetFactory set created
	 * here.
	 */
	public static final int BLOCK_SIZE = 4;

	private final File heapDumpFile;
	protected AnalysisContext context;

	protected DataStore dataStore;
	private int objectCount;
	private Dataset rootIndex;
	/**
	 * External references such as roots, each with its target index set; openCursor yields -2 as a
	 * referrer where these apply, and collectExtraRefs searches this list for them.
	 */
	private List<ExternalReference> heapItemRefs = new ArrayList<ExternalReference>();
	protected AddressIndex addressIndex;
	private ReferenceIndex referenceIndex;
	private CumulatedReferences cumulRefs;
	private ChronoIndex chronoIndex;
	private List<Dataset> datasets = new ArrayList<Dataset>();
	ClassDescriptorImpl javaLangClass;
	private transient LongHashMap<ClassRecord> objectsById;
	private transient LongHashMap<ClassRecord> instancesByClassId;
	private ObjectWriter objectWriter;
	/**
	 * Id of the dataset whose instances the class statistics currently count; readClassStats
	 * recounts only when a different id is asked for.
	 */
	private int loadedDataset = 0;
	private AddressMapper addressMapper;
	protected boolean compactIds = false;
	protected boolean lazyLoad = true;
	protected boolean computeRetained = false;
	protected boolean computeDominators = true;
	protected boolean weakRefsKept;
	protected boolean softRefsKept;
	private ConnectionMode storageMode;
	private File snapshotFile;
	protected boolean parentLinked = false;
	protected long rootOffset = 0;
	private int classCount;
	private Map<ClassDescriptorImpl, ClassRecord> classRecords = new HashMap<ClassDescriptorImpl, ClassRecord>();
	protected Map<HeapItemType, ClassDescriptorImpl> specialClasses;
	private DominatorTree dominatorTree;
	private int[] objectSizes;
	private int selectedDataset;
	private ItemFactory itemFactory;
	private File analysisDir;
	private boolean analysisComplete = false;
	private boolean ownsTempDir = false;
	private PageCache pageCache;
	private File loadedSource;
	private AnalysisStatus loadError;
	private File backupFile;
	private boolean memoryLow;
	private File tarFile;
	private File outgoingFile;
	private PointerOutputStream outgoingStream;
	private CountingOutputStream outgoingBuffer;
	private DataStore outgoingStore;

	/**
	 * One ObjectRecord reused by every readRecord call, so a returned record is overwritten by the
	 * next read and callers must take what they need before reading again.
	 */
	private ObjectRecord sharedRef = new ObjectRecord();

	protected abstract void loadHeapDump() throws IOException;

	/**
	 * Passing Integer.MAX_VALUE as class count is at least 0x13, so create never picks the legacy
	 * analysis from here.
	 */
	public static HeapAnalysis open(File file, AnalysisContext context, ConnectionMode storageMode) throws IOException {
		return create(file, context, null, Integer.MAX_VALUE, storageMode, 0, null);
	}

	public static HeapAnalysis create(final File dumpFile, AnalysisContext context, AddressMapper addressMapper, int classCount,
			ConnectionMode storageMode, int flags, File snapshotFile) throws IOException {
		// A null dump yields null instead of an analysis, so callers must check the result.
		if (dumpFile == null)
			return null;
		// Without a mapper, ids are used as they are: encode and decode both return their
		// argument.
		if (addressMapper == null) {
			addressMapper = new AddressMapper() {
				@Override
				public long decode(long l) {
					return l;
				}

				@Override
				public long encode(long l) {
					return l;
				}
			};
		}
		// Live contexts and class counts of 0x13 or more get the standard or alternative reader,
		// chosen by context.usesAlternativeFormat(); any other count gets the legacy reader.
		if (context.isLive() || classCount >= 0x13)
			return context.usesAlternativeFormat() ? new AlternativeHeapAnalysis(dumpFile, context, addressMapper, classCount, storageMode,
					flags, snapshotFile) :
				new StandardHeapAnalysis(dumpFile, context, addressMapper, classCount, storageMode, flags, snapshotFile);
		else
			return new LegacyHeapAnalysis(dumpFile, context, addressMapper, classCount, storageMode, flags, snapshotFile);
	}

	protected HeapAnalysis(File heapDumpFile, AnalysisContext context, AddressMapper addressMapper, int classCount,
			ItemFactory itemFactory, ConnectionMode storageMode, int flags, File snapshotFile) throws IOException {
		this.heapDumpFile = heapDumpFile;
		this.context = context;
		this.addressMapper = addressMapper;
		this.classCount = classCount;
		this.itemFactory = itemFactory;
		this.storageMode = storageMode;

		// Single bits of flags switch features on: 0x80 weak references, 0x100 soft references,
		// 0x20 retained computation and 0x40 the dominator tree; for example flags 0x60 turns on
		// retained sizes and dominators only.
		weakRefsKept = (flags & 0x80) > 0;
		softRefsKept = (flags & 0x100) > 0;
		computeRetained = (flags & 0x20) > 0;
		computeDominators = (flags & 0x40) > 0;

		if (snapshotFile != null) {
			// A stored analysis is expected in "<snapshot>.analysis"; it is reused only if
			// isValidAnalysis accepts it, otherwise a .tar and then a .tar.gz archive beside it
			// are tried.
			analysisDir = new File(snapshotFile.getAbsolutePath() + ".analysis");
			if (isValidAnalysis(analysisDir))
				loadedSource = analysisDir;
			else {
				File tarFile = new File(snapshotFile.getAbsolutePath() + ".analysis" + ".tar");
				if (!tarFile.isFile())
					tarFile = new File(tarFile + ".gz");
				if (tarFile.isFile()) {
					// The temp file only reserves a unique name; extraction goes into a sibling
					// "<name>.dir" directory and the reserved file is deleted afterwards.
					File dir = File.createTempFile("jpa", ".analysis");
					File temp2 = new File(dir.getAbsolutePath() + ".dir");
					if (temp2.mkdir()) {
						boolean ok = true;
						try {
							FileUtils.extractTar(new TarInputStream(tarFile.getName().endsWith(".gz") ?
									new GZIPInputStream(new BufferedInputStream(new FileInputStream(tarFile))) :
										new BufferedInputStream(new FileInputStream(tarFile))), 
										temp2);
						}
						catch (IOException ex) {
							// A broken archive is reported as INCOMPLETE and the extracted
							// directory is deleted; the analysis is then rebuilt from the dump.
							loadError = AnalysisStatus.INCOMPLETE;
							ok = false;
						}
						if (ok && isValidAnalysis(temp2)) {
							analysisDir = temp2;
							ownsTempDir = true;
							loadedSource = tarFile;
						}
						else
							FileUtils.deleteRecursively(temp2, true);
					}
					dir.delete();
				}
			}
		}

		// loadedSource is null when nothing was reused, so the context learns whether the analysis
		// came from a directory, an archive or a fresh build.
		context.setLoadedAnalysis(loadedSource);

		if (loadedSource == null) {
			// With storage mode NONE no analysis directory is kept, and initStorage then writes
			// the outgoing file to a temp file.
			if (storageMode == ConnectionMode.NONE)
				analysisDir = null;
			else {
				File tempFile = null;

				// Archive modes build in a private temp directory and later pack it into tarFile;
				// an old archive that cannot be removed leaves analysisDir as it was without
				// taking a temp directory.
				if (storageMode == ConnectionMode.TAR || storageMode == ConnectionMode.TGZ) {
					boolean failed = false;
					if (analysisDir != null) {
						this.tarFile = new File(analysisDir.getAbsolutePath() + ".tar" +
								(storageMode == ConnectionMode.TGZ ? ".gz" : ""));
						if (tarFile.exists()) {
							failed = !removeAnalysis(tarFile);
						}
					}
					if (!failed) {
						tempFile = File.createTempFile("jpa", ".analysis");
						File tempDir = new File(tempFile.getAbsolutePath() + ".dir");
						if (tempDir.mkdir()) {
							analysisDir = tempDir;
							ownsTempDir = true;
						}
						else
							analysisDir = null;
						tempFile.delete();
					}
				}
				else {
					// Directory mode without a snapshot builds in a temp directory; with a
					// snapshot, an existing directory that failed validation is first deleted or
					// renamed to a backup by removeAnalysis.
					if (analysisDir == null) {
						tempFile = File.createTempFile("jpa", ".analysis");
						analysisDir = new File(tempFile.getAbsolutePath() + ".dir");
						ownsTempDir = true;
					}
					else {
						if (analysisDir.exists())
							removeAnalysis(analysisDir);
					}
					if (analysisDir != null) {
						analysisDir.mkdirs();
						// A directory that cannot be created or written is dropped, so the
						// analysis continues without on-disk storage.
						if (!analysisDir.isDirectory() || !analysisDir.canWrite())
							analysisDir = null;
					}
					if (tempFile != null)
						tempFile.deleteOnExit();
				}
			}
		}

		// A freshly built analysis is stored only when both a directory and a snapshot file are
		// present; a reused one is simply loaded.
		try {
			if (loadedSource == null) {
				createAnalysis();
				if (analysisDir != null && snapshotFile != null)
					storeAnalysis();
			}
			else
				loadAnalysis();
		}
		catch (CancelledException ex) {
			// Each failure path deletes a freshly built analysis directory before rethrowing; only
			// a cancellation skips reportError, so user cancellation is not shown as an error.
			cleanupOnFailure(loadedSource);
			throw ex;
		}
		catch (final RuntimeException ex) {
			cleanupOnFailure(loadedSource);
			reportError(ex);
			throw ex;
		}
		catch (final IOException ex) {
			cleanupOnFailure(loadedSource);
			reportError(ex);
			throw ex;
		}
		catch (final Error ex) {
			cleanupOnFailure(loadedSource);
			reportError(ex);
			throw ex;
		}
	}

	/**
	 * Only acts when the analysis was built in this run (no loaded source); a reused directory or
	 * archive is left untouched after a failed load.
	 */
	private void cleanupOnFailure(File loadedSource) {
		if (loadedSource == null && analysisDir != null) {
			try {
				closeAll();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
			FileUtils.deleteRecursively(analysisDir, false);
		}
	}

	/**
	 * Moves the stored analysis along with a moved snapshot: with no previous snapshot it simply
	 * stores, and with the same canonical file it does nothing.
	 */
	public void relocate(File newSnapshotFile) throws IOException {
		File oldSnapshotFile = this.snapshotFile;
		snapshotFile = newSnapshotFile;

		if (analysisDir != null) {
			if (oldSnapshotFile == null) {
				SnapshotFiles.resetAnalysis(newSnapshotFile);
				storeAnalysis();
			}
			else if (!newSnapshotFile.getCanonicalFile().equals(oldSnapshotFile.getCanonicalFile())) {

				SnapshotFiles.resetAnalysis(newSnapshotFile);

				// Archive modes rename the existing archive to the new snapshot's name; directory
				// mode clears any directory at the new place and copies the old one into it,
				// leaving the old copy.
				if (storageMode == ConnectionMode.TAR || storageMode == ConnectionMode.TGZ) {
					File oldTarFile = tarFile;
					tarFile = new File(newSnapshotFile.getAbsolutePath() + ".analysis" + ".tar" +
							(storageMode == ConnectionMode.TGZ ? ".gz" : ""));
					if (oldTarFile != null) {
						if (oldTarFile.exists())
							FileUtils.move(oldTarFile, tarFile);
					}
				}
				else {
					boolean ok = true;
					File newAnalysisDir = new File(newSnapshotFile.getAbsolutePath() + ".analysis");
					File oldAnalysisDir = new File(oldSnapshotFile.getAbsolutePath() + ".analysis");
					if (newAnalysisDir.exists())
						ok = removeAnalysis(newAnalysisDir);
					if (ok && oldAnalysisDir.isDirectory()) {
						newAnalysisDir.mkdir();
						FileUtils.copyDirectory(oldAnalysisDir, newAnalysisDir, true);
					}
				}
			}
		}
	}

	public File getBackupFile() {
		return backupFile;
	}

	/**
	 * Returns whether the path is gone or set aside; a missing path counts as success.
	 */
	private boolean removeAnalysis(File file) {
		if (file.isFile())
			return file.delete();
		else if (file.isDirectory()) {
			// A directory holding the "jpinstls" subdirectory that initStores creates is treated
			// as one of these analyses and deleted; any other directory is kept by renaming.
			if (new File(file, "jpinstls").exists())
				return FileUtils.deleteRecursively(file, false);
			else {
				// Picks the first free backup name, for example "x.analysis.bak", then
				// "x.analysis.bak1", "x.analysis.bak2"; a failed rename drops analysisDir so
				// nothing is written over the directory.
				int i = 0;
				String baseName = file.getAbsolutePath() + ".bak";
				backupFile = new File(baseName);
				while (backupFile.exists())
					backupFile = new File(baseName + ++i);
				if (!file.renameTo(backupFile)) {
					analysisDir = null;
					backupFile = null;
					return false;
				}
				else
					return true;
			}
		}
		else
			return true;
	}

	/**
	 * Builds every index from the dump; the order matters because loadHeapDump fills the address
	 * index that finishBuilding then freezes, and retained data can only be computed once all
	 * references are known.
	 */
	private void createAnalysis() throws IOException {
		dataStore = DataStore.open(heapDumpFile, false, this);
		for (ClassDescriptorImpl desc: context.getSession().getClasses().values())
			desc.setPointerSize(getVersion());
		loadHeapDump();
		addressIndex.finishBuilding(true);

		// An empty dump skips all index work but still marks the analysis complete.
		if (objectCount > 0) {
			if (isComputeRetained()) {
				resetCounters();
				LongSet partialResult = null;
				if (parentLinked)
					partialResult = LongSetFactory.createSetImpl(BLOCK_SIZE);
				// datasets.set replaces entry 0, so the subclass must already have created the
				// main dataset (for example through buildInitialIndex); with no dataset this
				// throws IndexOutOfBoundsException.
				datasets.set(0, HeapAnalysisSupport.createMainDataset(this, partialResult));
				closeStreams();
				reportStatus(ProgressType.PURGING_INDEX, -1);
				// The reference index is purged with the parent-linked partial result when one was
				// collected, otherwise with the id set of the root index.
				referenceIndex.purge(partialResult == null ? rootIndex.getIdSet() : partialResult);
			}
			else
				closeStreams();

			HeapAnalysisSupport.linkClassRecords(this);
			referenceIndex.finish();

			// The dominator tree is skipped once memory ran low; an OutOfMemoryError while
			// building sets memoryLow, which HeapDumpResponse reports, and the analysis continues
			// without retained sizes.
			if (needsRetainedSizes() && !memoryLow) {
				try {
					DominatorTreeBuilder domTreeBuilder = new DominatorTreeBuilder(this, objectSizes);
					// Drops this object's hold on the size array once the builder has received it.
					objectSizes = null;
					dominatorTree = domTreeBuilder.build();
				}
				catch (IndexOutOfBoundsException ex) {
					ex.printStackTrace();
				}
				catch (CancelledException cancelled) {
				}
				catch (OutOfMemoryError ex) {
					memoryLow = true;
				}
			}
		}
		analysisComplete = true;
	}

	/**
	 * Closes each class's instance-id list that is Closeable, ending writes so the lists can be
	 * read; notifyClass also calls this to recover from a missing file.
	 */
	private void closeStreams() throws IOException {
		for (ClassDescriptorImpl desc: getClasses().values()) {
			LongList set = desc.getInstanceIds();
			if (set instanceof Closeable)
				((Closeable) set).close();
		}
	}

	/**
	 * Unwraps one level of cause, so a wrapped IOException is reported as the IOException itself.
	 */
	private void reportError(Throwable ex) {
		if (ex.getCause() != null)
			ex = ex.getCause();
		ex.printStackTrace();
		context.handleError(ex);
	}

	public boolean isComputeRetained() {
		return computeRetained;
	}

	/**
	 * Retained sizes need both flags set and can be switched off with the system property
	 * zendeno.skipRetained.
	 */
	public boolean needsRetainedSizes() {
		return computeRetained && computeDominators &&
				!Boolean.getBoolean("zendeno.skipRetained");
	}

	/**
	 * Reads main.dat field by field in exactly the order storeAnalysis writes it; any change to
	 * one method must be mirrored in the other.
	 */
	protected void loadAnalysis() throws IOException {
		PointerInputStream in = new PointerInputStream(new BufferedInputStream(
				new FileInputStream(new File(analysisDir, "main.dat"))));
		version = in.readInt();
		in.setPointerSize(version);
		objectCount = in.readInt();
		compactIds = in.readBoolean();
		lazyLoad = in.readBoolean();
		computeRetained = in.readBoolean();
		computeDominators = in.readBoolean();
		parentLinked = in.readBoolean();
		rootOffset = in.readLong();
		classCount = in.readInt();
		loadedDataset = in.readInt();

		// Class descriptors must get the pointer size before the datasets and class data that
		// depend on it are read.
		for (ClassDescriptorImpl desc: context.getSession().getClasses().values())
			desc.setPointerSize(version);
		rootIndex = Dataset.read(in, false, this);
		datasets.add(Dataset.read(in, false, this));

		// initStores runs after rootIndex was read, so it keeps the loaded root index instead of
		// creating an empty one.
		initStores();
		addressIndex.finishBuilding(false);

		outgoingFile = new File(analysisDir, "outgoing.dat");
		outgoingStore = DataStore.open(outgoingFile, true, this);
		outgoingStore.setPointerSize(version);

		int mapSize = in.readInt();
		LongMap classMap = context.getSession().getClasses();
		// Class entries whose id the current session no longer knows are skipped with
		// ClassDescriptorImpl.skip so the stream stays aligned for the entries after them.
		for (int i = 0; i < mapSize; i++) {
			ClassDescriptorImpl cls = (ClassDescriptorImpl) classMap.get(decodeId(in.readLong()));
			if (cls == null)
				ClassDescriptorImpl.skip(in);

			else
				cls.read(in, this, pageCache);
		}

		int cnt = in.readInt();
		for (int i = 0; i < cnt; i++)
			heapItemRefs.add(new ExternalReference(this, in));

		int recordCount = in.readInt();
		for (int i = 0; i < recordCount; i++) {
			ClassDescriptorImpl cls = (ClassDescriptorImpl) classMap.get(decodeId(in.readLong()));
			ClassRecord rec = new ClassRecord(getClasses(), this, in);
			classRecords.put(cls, rec);
		}

		in.close();

		buildSpecialClasses();

		// The dominator tree is only reloaded when its file is present; otherwise retained-size
		// requests get no children.
		if (new File(analysisDir, "dominator.dat").isFile())
			dominatorTree = new DominatorTree(this);
		// The dump is reopened with the second argument true, as reopenStore does after a build.
		dataStore = DataStore.open(heapDumpFile, true, this);
		dataStore.setPointerSize(version);
	}

	/**
	 * Writes main.dat, the address and reference indexes and the check file, then archives;
	 * flushOutput hands control to context.checkpoint between steps, and a CancelledException
	 * closes main.dat if it is still open before propagating.
	 */
	public File storeAnalysis() throws IOException {
		reportStatus(ProgressType.STORING_ANALYSIS, -1);
		PointerOutputStream out = new PointerOutputStream(new BufferedOutputStream(
				new FileOutputStream(new File(analysisDir, "main.dat"))));
		try {
			out.setPointerSize(dataStore.getPointerSize());
			out.writeInt(dataStore.getPointerSize());
			out.writeInt(objectCount);
			out.writeBoolean(compactIds);
			out.writeBoolean(lazyLoad);
			out.writeBoolean(computeRetained);
			out.writeBoolean(computeDominators);
			out.writeBoolean(parentLinked);
			out.writeLong(rootOffset);
			out.writeInt(classCount);
			// Stores -1 instead of 0 when another dataset was counted last, so after a reload
			// readClassStats finds a mismatch for dataset 0 and recounts.
			out.writeInt(this.loadedDataset > 0 ? -1 : 0);

			flushOutput();
			rootIndex.write(out);
			flushOutput();
			datasets.get(0).write(out);
			flushOutput();

			Collection<ClassDescriptorImpl> classes = context.getSession().getClasses().values();
			out.writeInt(classes.size());
			for (ClassDescriptorImpl cls: classes) {
				out.writeLong(encodeId(cls.getId()));
				cls.write(out, this);
			}

			flushOutput();
			out.writeInt(heapItemRefs.size());
			for (ExternalReference ref: heapItemRefs)
				ref.write(out, this);
			flushOutput();

			out.writeInt(classRecords.size());
			for (Map.Entry<ClassDescriptorImpl, ClassRecord> entry: classRecords.entrySet()) {
				out.writeLong(encodeId(entry.getKey().getId()));
				entry.getValue().write(this, out);
			}

			out.close();
			out = null;
			flushOutput();
			addressIndex.store();

			flushOutput();
			referenceIndex.store();

			flushOutput();
			// The check file must come after every other file is complete, because it records
			// their lengths and isValidAnalysis rejects any file whose length differs.
			writeCheckFile();
			archiveAnalysis();
			flushOutput();

			return analysisDir;
		}
		catch (CancelledException ex) {
			if (out != null)
				out.close();
			throw ex;
		}
	}

	/**
	 * Copies or packs the working directory next to the snapshot file; if an existing copy cannot
	 * be removed or set aside, nothing is written.
	 */
	private void archiveAnalysis() throws IOException {
		boolean failed = false;
		if (snapshotFile != null) {
			if (storageMode == ConnectionMode.TAR || storageMode == ConnectionMode.TGZ) {
				tarFile = new File(snapshotFile.getAbsolutePath() + ".analysis" + ".tar" +
						(storageMode == ConnectionMode.TGZ ? ".gz" : ""));
				if (tarFile.exists())
					failed = !removeAnalysis(tarFile);
			}
			else {
				// This local directory is the snapshot-side target and shadows the field, which
				// remains the source passed to copyDirectory.
				File analysisDir = new File(snapshotFile.getAbsolutePath() + ".analysis");
				if (analysisDir.exists())
					failed = !removeAnalysis(analysisDir);
				if (!failed && (analysisDir.mkdir() || analysisDir.isDirectory()))
					FileUtils.copyDirectory(this.analysisDir, analysisDir, true);
			}
		}
		if (!failed) {
			// Archives are written only in TAR and TGZ modes and always from the working
			// directory, into the tarFile computed for the current storage mode.
			if (storageMode == ConnectionMode.TAR) {
				FileUtils.writeTar(new TarOutputStream(new BufferedOutputStream(new FileOutputStream(tarFile))),
						this.analysisDir);
			}
			else if (storageMode == ConnectionMode.TGZ) {
				FileUtils.writeTar(new TarOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tarFile)))),
						this.analysisDir);
			}
		}
	}

	/**
	 * Accepts a directory only if check.dat holds the right format version, the current dump's
	 * fingerprint and an existing file of the recorded length for each entry; the reason for a
	 * rejection is left in loadError.
	 */
	private boolean isValidAnalysis(File d) throws IOException {
		if (!d.isDirectory())
			return false;
		loadError = null;
		File check = new File(d, "check.dat");
		if (!check.isFile()) {
			loadError = AnalysisStatus.INCOMPLETE;
			return false;
		}
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(check)));
		try {
			if (in.readInt() != FORMAT_VERSION) {
				loadError = AnalysisStatus.OLD_ZENDENO_VERSION;
				return false;
			}
			if (in.readLong() != FileUtils.getFingerprint(heapDumpFile)) {
				loadError = AnalysisStatus.WRONG_SNAPSHOT;
				return false;
			}
			// Entries are a true flag, a relative path and a length, repeated until a false flag.
			while (in.readBoolean()) {
				File file = new File(d, in.readUTF());
				long len = in.readLong();
				if (!file.isFile() || file.length() != len) {
					loadError = AnalysisStatus.INCOMPLETE;
					return false;
				}
			}
			return true;
		}
		finally {
			in.close();
		}
	}

	/**
	 * Format: version int, dump fingerprint long, one entry per file from writeFileList, then a
	 * false flag as terminator.
	 */
	private void writeCheckFile() throws IOException {
		long fingerprint = FileUtils.getFingerprint(heapDumpFile);
		File check = new File(analysisDir, "check.dat");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(check)));
		out.writeInt(FORMAT_VERSION);
		out.writeLong(fingerprint);
		// baseLen adds one to drop the separator, so "/a/s.analysis/map.dat" under "/a/s.analysis"
		// is stored as "map.dat".
		writeFileList(analysisDir, analysisDir.getAbsolutePath().length() + 1, check, out);
		out.writeBoolean(false);
		out.close();
	}

	private void writeFileList(File d, int baseLen, File check, DataOutputStream out) throws IOException {
		for (File file: d.listFiles()) {
			if (file.isDirectory())
				writeFileList(file, baseLen, check, out);
			else if (!file.getCanonicalFile().equals(check.getCanonicalFile())) {
				out.writeBoolean(true);
				out.writeUTF(file.getAbsolutePath().substring(baseLen));
				out.writeLong(file.length());
			}
		}
	}

	/**
	 * Releases all stores; a snapshot's stored analysis is reset when no directory exists or the
	 * build did not finish, and an owned temp directory is deleted last, after every file in it is
	 * closed.
	 */
	public void closeAll() throws IOException {
		if (outgoingStream != null) {
			try {
				outgoingStream.close();
			}
			catch (IOException e) {}
		}

		if ((analysisDir == null || !analysisComplete) && snapshotFile != null)
			SnapshotFiles.resetAnalysis(snapshotFile);

		if (rootIndex != null)
			rootIndex.dispose();

		for (Dataset ds: datasets)
			ds.dispose();

		if (addressIndex != null)
			addressIndex.dispose();

		if (referenceIndex != null)
			referenceIndex.dispose();

		if (dominatorTree != null)
			dominatorTree.dispose();

		// With a directory the outgoing store is closed so its file stays usable; without one it
		// is disposed.
		if (outgoingStore != null) {
			if (analysisDir != null)
				outgoingStore.close();
			else
				outgoingStore.dispose();
		}

		for (ClassDescriptorImpl desc: context.getSession().getClasses().values())
			desc.dispose();

		closeStore();
		if (analysisDir != null && ownsTempDir)
			FileUtils.deleteRecursively(analysisDir, true);
	}

	protected void closeStore() {
		if (dataStore != null)
			dataStore.dispose();
	}

	protected void buildSpecialClasses() {
		specialClasses = HeapAnalysisSupport.createSpecialClasses(getClasses());
	}

	/**
	 * Recounts class statistics for the given object ids, one record read per id.
	 */
	protected void processItems(LongIterator objectIds) throws IOException {
		while (objectIds.hasNext()) {
			int id = (int) objectIds.next();
			linkToClass(readRecord(id));
		}
	}

	public Map<ClassDescriptorImpl, ClassRecord> getClassRecords() {
		return classRecords;
	}

	public Dataset getRootIndex() {
		return rootIndex;
	}

	public List<ExternalReference> getHeapItemRefs() {
		return heapItemRefs;
	}

	/**
	 * A null id maps to -1, the value used elsewhere for "no object".
	 */
	public int findIndex(Long objectId) throws IOException {
		if (objectId == null)
			return -1;
		else
			return addressIndex.getIndex(objectId, true);
	}

	public int getIndexSize() {
		return addressIndex.size();
	}

	public int getObjectCount() {
		return objectCount;
	}

	public void setItemSize(int ref, long itemSize) throws IOException {
		getIndexEntry(ref).setSize(itemSize);
	}

	public DominatorTree getDominatorTree() {
		return dominatorTree;
	}

	public boolean isParentLinked() {
		return parentLinked;
	}

	/**
	 * Registers -2 as the referrer of the target, which readHeapItemReferences later turns into a
	 * search through heapItemRefs.
	 */
	public void addHeapItemRef(ExternalReference ref) throws IOException {
		heapItemRefs.add(ref);
		referenceIndex.add(-2, ref.getTarget(), false);
	}

	public int getClassCount() {
		return classCount;
	}

	public boolean hasDominatorTree() {
		return dominatorTree != null;
	}

	/**
	 * Runs one pass counting objects, which initStorage needs to size the address index, and with
	 * keepUnlinks a second pass registering every id; progress is split 50/50 between the passes,
	 * otherwise the first pass alone takes 100.
	 */
	protected void scanSizes(boolean keepUnlinks) throws IOException {
		final long totalLength = heapDumpFile.length();
		final int firstShare = keepUnlinks ? 50 : 100; 

		scanHeap(new ScanListener() {
			@Override
			public void onItem(HeapItem item, boolean top) throws IOException {
				// Progress is the dump position scaled to this pass's share, for example halfway
				// through the file with a share of 50 reports 25.
				reportProgress(ProgressType.SCANNING_HEAP_DUMP, dataStore.getPosition() * firstShare / totalLength);
				objectCount++;
			}

			@Override
			public void onClassOffset(long classOffset) throws IOException {}

			@Override
			public void onReference(ExternalReference ref) {
				reportProgress(ProgressType.SCANNING_HEAP_DUMP, dataStore.getPosition() * firstShare / totalLength);
			}
		}, null);
		initStorage(keepUnlinks);

		if (keepUnlinks) {
			final int secondShare = 100 - firstShare;
			scanHeap(new ScanListener() {
				@Override
				public void onItem(HeapItem item, boolean top) throws IOException {
					reportProgress(ProgressType.SCANNING_HEAP_DUMP,
							firstShare + dataStore.getPosition() * secondShare / totalLength);
					addressIndex.getIndex(item.getId(), false);
				}

				@Override
				public void onClassOffset(long classOffset) throws IOException {}

				@Override
				public void onReference(ExternalReference ref) {
					reportProgress(ProgressType.SCANNING_HEAP_DUMP,
							firstShare + dataStore.getPosition() * secondShare / totalLength);
				}
			}, null);
		}
	}

	/**
	 * Second build pass: ObjectWriter writes each object's record and references while the
	 * listener files it under the root index or the new dataset; noParentLinks and onlyLinked
	 * decide whether root-parented objects are moved out and unlinked ones dropped.
	 */
	protected void buildInitialIndex(final boolean noParentLinks, final boolean onlyLinked) throws IOException {
		final Dataset ds = newDataset(false);
		final IntHashSet seen = new IntHashSet();
		scanHeap(new ScanListener() {
			long count = 0;

			@Override
			public void onItem(HeapItem item, boolean top) throws IOException {
				count++;
				// Progress is counted against objectCount from the sizing pass, for example 250 of
				// 1,000 objects reports 25.
				reportProgress(ProgressType.INITIALIZING_HEAP_DUMP, count * 100 / objectCount);
				// terminate the reference list left open by the previous item
				if (objectWriter.itemLength == -1)
					outgoingStream.writeInt(-2);
				else if (objectWriter.itemLength == -2) {
					// Two -2 values are needed because in pair mode forEachReference reads a field
					// index before each id and stops only when the id is -2.
					outgoingStream.writeInt(-2);
					outgoingStream.writeInt(-2);
				}
				objectWriter.itemLength = 0;

				// beginItem sets currentIndex and this listener resets it to -1, so a -1 here
				// means the item was never passed to ObjectWriter.
				if (objectWriter.currentIndex == -1)
					throw new RuntimeException("spv was not called for " + item.getClassDescriptor() + ", " + item.getType());

				// Sizes are kept only when initStorage could allocate the array for retained-size
				// computation.
				if (objectSizes != null)
					objectSizes[objectWriter.currentIndex] = item.getSize();

				if (top) {
					storeItem(item, objectWriter.currentIndex, false, false);
					rootIndex.add(item, objectWriter.currentIndex);
					notifyClass(item, objectWriter.currentIndex, true);
				}
				else {
					// The dataset receives an object that storeItem accepts, or any object at all
					// when onlyLinked is false.
					if (storeItem(item, objectWriter.currentIndex, true, noParentLinks) || !onlyLinked)
						ds.add(item, objectWriter.currentIndex);
					notifyClass(item, objectWriter.currentIndex, true);
				}
				objectWriter.currentIndex = -1;
			}

			@Override
			public void onClassOffset(long classOffset) throws IOException {
				objectWriter.classOffset = classOffset;
			}

			@Override
			public void onReference(ExternalReference ref) throws IOException {
				// External references whose target has no index are dropped; seen ensures each
				// target is registered with referrer -2 once even when many references point to
				// it, while heapItemRefs keeps all of them.
				int index = addressIndex.getIndex(ref.getTarget(), objectWriter.cleanup);
				if (index != -1) {
					ref.setTargetIndex(index);
					heapItemRefs.add(ref);
					if (seen.add(index))
						referenceIndex.add(-2, index, false);
				}
			}
		}, objectWriter);
		// Writing is finished, so the writer is dropped and the outgoing file closed before
		// reopenStore opens it for reading.
		objectWriter = null;
		outgoingStream.close();

		reopenStore();
	}

	/**
	 * Reopens the outgoing file as a store for reading and, if the dump store is writable, reopens
	 * it with the second argument true while keeping its pointer size and position.
	 */
	private void reopenStore() throws IOException {
		System.gc();
		outgoingStore = DataStore.open(outgoingFile, true, this);
		outgoingStore.setPointerSize(getVersion());

		if (!dataStore.isReadOnly()) {

			int pointerSize = dataStore.getPointerSize();
			long homePos = dataStore.getPosition();
			dataStore.close();
			dataStore = DataStore.open(heapDumpFile, true, this);
			dataStore.setPointerSize(pointerSize);
			dataStore.seek(homePos);
		}
	}

	public abstract void scanHeap(ScanListener scanListener, ItemProcessor spv) throws IOException;

	/**
	 * Walks the outgoing references of one object, handing each target index, field index and flag
	 * to the visitor; the store's read position is restored afterwards so nested reads do not
	 * disturb each other.
	 */
	public void forEachReference(final int start, ReferenceVisitor referenceVisitor) throws IOException {
		long savedPos = outgoingStore.getPosition();
		if (start == -1)
			return;
		try {

			ObjectRecord rec = readRecordAt(start, false);
			if (referenceVisitor.visitRecord(rec)) {
				int fieldIndex = 0;
				List allFields = null;
				// Only plain instances map positions to declared fields; for arrays fieldIndex is
				// just the element position.
				if (rec.getType() == HeapItemType.INSTANCE_OF_CLASS)
					allFields = rec.getClassDescriptor().getAllFields();
				// a reference count, -1 for a list ending with -2, or -2 for (field index, id) pairs ending with -2;
				// ids of -3 and below mark flagged references
				int id = outgoingStore.readInt();
				if (id == -1) {
					id = outgoingStore.readInt();
					while (id != -2) {
						if (allFields != null) {
							// Skips non-reference fields so the index refers to all fields, for
							// example fields [int, Object, long, Object] give indexes 1 and 3.
							while (!((FieldDescriptor) allFields.get(fieldIndex)).isReference())
								fieldIndex++;
						}
						boolean top = false;
						// A flagged id is decoded back with -3 - id, so -8 becomes index 5.
						if (id <= -3) {
							top = true;
							id = -3 - id;
						}
						referenceVisitor.visitReference(id, fieldIndex, top);
						id = outgoingStore.readInt();
						fieldIndex++;
					}
				}
				else if (id == -2) {
					fieldIndex = outgoingStore.readInt();
					id = outgoingStore.readInt();
					while (id != -2) {
						boolean top = false;
						if (id <= -3) {
							top = true;
							id = -3 - id;
						}
						referenceVisitor.visitReference(id, fieldIndex, top);
						fieldIndex = outgoingStore.readInt();
						id = outgoingStore.readInt();
					}
				}
				else {
					for (int i = 0; i < id; i++) {
						if (allFields != null) {
							while (!((FieldDescriptor) allFields.get(fieldIndex)).isReference())
								fieldIndex++;
						}
						int refId = outgoingStore.readInt();
						boolean top = false;
						if (refId <= -3) {
							top = true;
							refId = -3 - refId;
						}
						referenceVisitor.visitReference(refId, fieldIndex, top);
						fieldIndex++;
					}
				}
			}
		}
		finally {
			outgoingStore.seek(savedPos);
		}
	}

	public ObjectRecord readRecord(int id) throws IOException {
		return readRecordAt(id, true);
	}

	/**
	 * A -1 id yields null; with restore false the store stays just after the record, which
	 * forEachReference relies on to read the reference list that follows.
	 */
	private ObjectRecord readRecordAt(int id, boolean restore) throws IOException {
		if (id == -1)
			return null;
		long savedPosition = outgoingStore.getPosition();
		sharedRef.read(this, outgoingStore, id);
		if (restore)
			outgoingStore.seek(savedPosition);
		return sharedRef;
	}

	/**
	 * Reads the dump position stored at location in the outgoing store, as 8 bytes when dump ids
	 * are 8 bytes wide and as 4 bytes otherwise.
	 */
	private long resolvePosition(long location) {
		if (dataStore.getIdSize() == 8)
			return outgoingStore.readLongAt(location);
		else
			return outgoingStore.readIntAt(location);
	}

	public boolean isCompactIds() {
		return compactIds;
	}

	public boolean isReady() {
		return true;
	}

	/**
	 * A dump location of 0 means no copy of the item can be read and gives null; otherwise the
	 * item is decoded from the dump without full decoding.
	 */
	private HeapItem readClonedItem(int index, ItemProcessor processing) throws IOException {
		long dumpLocation = getIndexEntry(index).getDumpLocation();
		if (dumpLocation == 0)
			return null;
		long filePos = resolvePosition(dumpLocation);
		dataStore.seek(filePos);
		return readItemData(processing, false);
	}

	protected final HeapItem readItem(ItemProcessor processing) throws IOException {
		return readItemData(processing, true);
	}

	/**
	 * On failure the dump position is printed before rethrowing, to locate the broken record.
	 */
	private HeapItem readItemData(ItemProcessor processing, boolean fullDecode) throws IOException {
		long position = dataStore.getPosition();
		try {

			return itemFactory.readItem(this, getClasses(), processing, fullDecode);
		}
		catch (IOException ex) {
			System.err.println("IOException at " + position);
			throw ex;
		}
		catch (RuntimeException ex) {
			System.err.println("RuntimeException at " + position);
			throw ex;
		}
	}

	/**
	 * Adds the item's size to its class statistics; objects without a descriptor fall back to the
	 * special class for their type, and class objects always count under the CONCRETE_CLASS entry.
	 */
	public void linkToClass(HeapObject item) throws IOException {
		ClassDescriptorImpl descriptor = item.getClassDescriptor();
		if (descriptor == null)
			descriptor = specialClasses.get(item.getType());
		if (item.getType() == HeapItemType.CONCRETE_CLASS)
			descriptor = specialClasses.get(HeapItemType.CONCRETE_CLASS);

		// Plain instances whose descriptor is an array class are not counted, matching storeItem,
		// which rejects them.
		if (descriptor != null && 
				!(item.getType() == HeapItemType.INSTANCE_OF_CLASS && descriptor.isArray()))
			descriptor.getStatistics().addInstance(item.getSize());
	}

	/**
	 * Returns whether the caller should put the item into its dataset; class records are kept as
	 * clones keyed by their own descriptor but counted under the CONCRETE_CLASS special class.
	 */
	public final boolean storeItem(HeapObject item, int index, boolean increment,
			boolean noParentLinks) throws IOException {
		ClassDescriptorImpl descriptor = item.getClassDescriptor();
		if (descriptor == null)
			descriptor = specialClasses.get(item.getType());
		if (item instanceof ClassRecord) {
			ClassRecord rec = (ClassRecord) ((ClassRecord) item).clone();
			rec.attach(this);
			classRecords.put(descriptor, rec);
			descriptor = specialClasses.get(HeapItemType.CONCRETE_CLASS);
		}
		else if (item.getType() == HeapItemType.CONCRETE_CLASS) {
			descriptor = specialClasses.get(HeapItemType.CONCRETE_CLASS);
		}

		// With noParentLinks, a parent-linked object whose parent is rootOffset goes to the root
		// index instead of the caller's dataset.
		if (noParentLinks && parentLinked && item.getParentId() == rootOffset) {
			rootIndex.add(item, index);
			return false;
		}
		else if (item.getType() == HeapItemType.INSTANCE_OF_CLASS && descriptor.isArray())
			return false;
		else {
			if (increment && descriptor != null)
				descriptor.getStatistics().addInstance(item.getSize());
			return true;
		}
	}

	public boolean isLazyLoad() {
		return lazyLoad;
	}

	public long decodeId(long id) {
		return addressMapper.decode(id);
	}

	public long encodeId(long id) {
		return addressMapper.encode(id);
	}

	protected Collection<? extends ClassRecord> getAllInstances() {
		return classRecords.values();
	}

	public final AddressIndex.Entry getIndexEntry(int index) throws IOException {
		return addressIndex.getEntry(index);
	}

	public File getAnalysisDir() {
		return analysisDir;
	}

	/**
	 * Must run after objectCount is known, because initStores sizes the address index from it;
	 * opens the outgoing file that ObjectWriter fills.
	 */
	protected final void initStorage(boolean keepUnlinks) throws IOException {
		initStores();

		objectWriter = new ObjectWriter(keepUnlinks);
		if (needsRetainedSizes()) {
			// Estimated as (entries + 1) * 32 bytes, so 1,000,000 entries need 32,000,032 bytes of
			// maximum heap; if that is not available or allocation fails, sizes are not kept.
			int memNeeded = (getIndexSize() + 1) * 4 * 8;
			try {
				if (Runtime.getRuntime().maxMemory() > memNeeded)
					objectSizes = new int[getIndexSize() + 1];
			}

			catch (OutOfMemoryError ex) {
			}
		}

		if (analysisDir != null)
			outgoingFile = new File(analysisDir, "outgoing.dat");
		else
			outgoingFile = File.createTempFile("jpo", ".out");
		outgoingBuffer = new CountingOutputStream(new BufferedOutputStream(
				new FileOutputStream(outgoingFile)));
		outgoingStream = new PointerOutputStream(outgoingBuffer);
		outgoingStream.setPointerSize(getVersion());
		// Eight leading bytes occupy the start of the file, so no object record is written at
		// offset 0.
		outgoingStream.writeLong(0);   

		// Only a warning is set; it travels with every later progress report through reportStatus.
		if (!addressIndex.isInMemory()) {
			if (!System.getProperty("sun.arch.data.model").equals("64"))
				statusMessage = "Not enough memory. Disk-based fallback mode is used. Using a 64-bit " +
						"JVM for the ZendeNo UI would make all operations faster.";
			else
				statusMessage = "Not enough memory. Disk-based fallback mode is used. All operations will be slow.";
		}
	}

	/**
	 * Creates fresh reference, cumulated and chronological indexes; with a directory the page
	 * cache and address index are disk-backed inside it, otherwise the page cache is built without
	 * a directory and the address index gets no cache file.
	 */
	private void initStores() throws IOException {
		referenceIndex = new ReferenceIndex(this);
		cumulRefs = new CumulatedReferences(this);
		chronoIndex = new ChronoIndex(this);
		File cacheDir = null;
		if (analysisDir != null) {
			File addressCacheFile = new File(analysisDir, "map.dat");
			File creaDir = new File(analysisDir, "jpinstls");
			creaDir.mkdir();
			pageCache = new PageCache(BLOCK_SIZE, 500, creaDir);
			cacheDir = addressCacheFile;
		}
		else
			pageCache = new PageCache(BLOCK_SIZE, 500);
		addressIndex = new AddressIndex(objectCount, getVersion(), BLOCK_SIZE,
				DataStore.estimateCapacity(heapDumpFile),
				cacheDir);
		// The root index gets id -1, which never clashes with dataset ids, as those start at 0.
		if (rootIndex == null)
			rootIndex = Dataset.create(-1, false, this);
	}

	/**
	 * The version is used as the pointer size, so the dump store is updated at once if open.
	 */
	protected final void setVersion(int version) {
		this.version = version;
		if (dataStore != null)
			dataStore.setPointerSize(version);
	}

	public int getVersion() {
		return version;
	}

	public DataStore getDataStore() {
		return dataStore;
	}

	/**
	 * Built once on first use from the class records, skipping null records and id 0; later
	 * changes to classRecords are not reflected.
	 */
	public LongMap<ClassRecord> getInstancesById() {
		if (objectsById == null) {
			objectsById = new LongHashMap<ClassRecord>();
			for (ClassRecord rec: getAllInstances())
				if (rec != null && rec.getId() != 0)
					objectsById.put(rec.getId(), rec);
		}
		return objectsById;
	}

	/**
	 * Maps class descriptor id to its class record, built once on first use and skipping records
	 * without a descriptor.
	 */
	public LongMap<ClassRecord> getInstancesByClass() {
		if (instancesByClassId == null) {
			instancesByClassId = new LongHashMap<ClassRecord>();
			for (ClassRecord rec: getAllInstances())
				if (rec != null && rec.getClassDescriptor() != null)
					instancesByClassId.put(rec.getClassDescriptor().getId(), rec);
		}
		return instancesByClassId;
	}

	public AddressIndex getAddressIndex() {
		return addressIndex;
	}

	public Dataset getDataset(int id) {
		return datasets.get(id);
	}

	/**
	 * A dataset's id is its position in the list, so getDataset(id) finds it; creating the first
	 * one clears the class statistics.
	 */
	public Dataset newDataset(boolean discardDuplicates) {
		if (datasets.size() == 0)
			resetCounters();

		Dataset ds = Dataset.create(datasets.size(), discardDuplicates, this);
		datasets.add(ds);
		return ds;
	}

	private ItemDataResponse readSingleData(int objectId) throws IOException {
		HeapItem item = readFullItem(objectId);
		if (!lazyLoad && item != null)
			preload(item);
		return new ItemDataResponse(item, getClasses());
	}

	/**
	 * Does nothing here; subclasses may override it to load data eagerly when lazyLoad is off.
	 */
	protected void preload(HeapItem item) {}

	private ClassDataResponse readClassData(long classId) throws IOException {
		ClassRecord rec = getInstancesByClass().get(classId);
		if (!lazyLoad)
			preload(rec);
		return new ClassDataResponse(rec);
	}

	public HeapItem readItemAt(int id, boolean loadId) throws IOException {
		if (id == -1)
			return null;
		else
			return createItem(readRecordAt(id, true), loadId);
	}

	/**
	 * Class objects return the shared ClassRecord instead of a new item; loadId fills the retained
	 * size from the index entry of the record's id.
	 */
	private HeapItem createItem(ObjectRecord rec, boolean loadId) throws IOException {
		HeapItem result;
		if (rec.getType() == HeapItemType.CONCRETE_CLASS)
			result = getClassRecords().get(rec.getClassDescriptor());
		else if (rec.getType() == HeapItemType.INSTANCE_OF_CLASS)
			result = new InstanceItem(getClasses(), rec);
		else
			result = new ArrayItem(getClasses(), rec, lazyLoad);
		result.setDataStore(dataStore);
		if (loadId)
			result.setRetainedSize(getIndexEntry((int) rec.getId()).getRetainedSize());
		return result;
	}

	/**
	 * Builds a full item per type: object arrays and instances read through this analysis, and
	 * with lazyLoad other arrays are cloned from the dump copy and given the index.
	 */
	public HeapItem readFullItem(int id) throws IOException {
		ObjectRecord rec = readRecord(id);
		if (rec == null)
			return null;
		HeapItem item;
		if (rec.getType() == HeapItemType.CONCRETE_CLASS) {
			item = createItem(rec, false);
		}
		else if (rec.getType() == HeapItemType.OBJECT_ARRAY) {
			item = new ArrayItem(getClasses(), rec, this);
		}
		else if (rec.getType() == HeapItemType.INSTANCE_OF_CLASS) {
			HeapItem specArrayItem = null;
			if (lazyLoad) {
				specArrayItem = readClonedItem(id, null);
			}
			item = new InstanceItem(getClasses(), rec, this, specArrayItem);
		}
		else if (lazyLoad) {
			item = (HeapItem) readClonedItem(id, null).clone();
			item.setIndex(id);
		}
		else
			item = new ArrayItem(getClasses(), rec, lazyLoad);
		item.setDataStore(dataStore);
		item.setRetainedSize(getIndexEntry(id).getRetainedSize());
		return item;
	}

	/**
	 * Results are capped at the request's maximum; hitting the cap ends the search and the
	 * response is marked truncated.
	 */
	private ReferencesResponse readHeapItemReferences(
			ReferencesRequest request) throws IOException {

		final BoundedHashSet<HeapReference> result = new BoundedHashSet<HeapReference>(request.getMaxCount());
		try {
			if (request.isOutgoing()) {
				final IntSet filter;
				if (request.getFilterIds() == null)
					filter = null;
				else {
					filter = new IntHashSet();
					for (Long fi : request.getFilterIds())
						filter.add(fi.intValue());
				}

				forEachReference((int) request.getObjectId(), new ReferenceVisitor() {
					private HeapItem item;

					@Override
					public boolean visitRecord(ObjectRecord rec) throws IOException {
						// Class objects report static fields, constants, interfaces and loader
						// from their ClassRecord, and returning false stops the walk of the
						// outgoing list.
						if (rec.getType() == HeapItemType.CONCRETE_CLASS) {
							collectClassFields(result,
									getClassRecords().get(rec.getClassDescriptor()),
									filter);
							return false;
						}
						else {
							item = createItem(rec, false);
							return true;
						}
					}

					@Override
					public void visitReference(int id, int index, boolean top) throws IOException {
						if (matchesFilter(id, filter)) {
							FieldReference current = new FieldReference(
									item,
									fieldKindOf(item), index);
							current.setTarget(readItemAt(id, false));
							result.add(current);
						}
					}
				});
			}
			else {
				// Incoming references come from the reference index; a -2 referrer stands for
				// external references and is expanded from heapItemRefs.
				LongIterator cursor = openCursor(request.getObjectId(), true);
				while (cursor.hasNext()) {
					int id = (int) cursor.next();
					if (id == -2)
						collectExtraRefs((int) request.getObjectId(), result);
					else
						collectReferences(result, id, (int) request.getObjectId());
				}
			}
		}
		catch (BoundedHashSet.CapacityExceededException ex) {
			return new ReferencesResponse(result, request.isOutgoing(), true);
		}
		return new ReferencesResponse(result, request.isOutgoing(), false);
	}

	/**
	 * Adds one entry per field of referencingId that points to referencedId, so an object holding
	 * two such fields yields two entries.
	 */
	public void collectReferences(final Collection<HeapReference> result, int referencingId, final int referencedId) throws IOException {
		forEachReference(referencingId, new ReferenceVisitor() {
			private HeapItem item;

			@Override
			public boolean visitRecord(ObjectRecord rec) throws IOException {
				if (rec.getType() == HeapItemType.CONCRETE_CLASS) {
					getClassRecords().get(rec.getClassDescriptor()).collectStaticReferences(referencedId, result);
					return false;
				}
				else {
					item = createItem(rec, false);
					return true;
				}
			}

			@Override
			public void visitReference(int id, int index, boolean top) throws IOException {
				if (id == referencedId) {
					HeapReference current = new HeapReference(
							fieldKindOf(item), item.getClassId(), index, item);
					result.add(current);
				}
			}
		});
	}

	/**
	 * Only static fields declared as references are read; their stored Long values are truncated
	 * to int indexes like other ids.
	 */
	private void collectClassFields(Collection<HeapReference> result, ClassRecord classRec,
			IntSet filter) throws IOException {
		List allFields = classRec.getClassDescriptor().getStaticFields();
		for (int i = 0; i < classRec.getStaticValues().size(); i++)
			if (((FieldDescriptor) allFields.get(i)).isReference()) {
				int id = ((Long) classRec.getStaticValues().get(i)).intValue();
				if (matchesFilter(id, filter)) {
					FieldReference field = new FieldReference(
							classRec, ReferenceKind.STATIC_FIELD, i);
					field.setTarget(readItemAt(id, false));
					result.add(field);
				}
			}
		for (int i = 0; i < classRec.getConstants().size(); i++) {
			int id = ((ConstantPoolEntry) classRec.getConstants().get(i)).getObjectId().intValue();
			if (matchesFilter(id, filter)) {
				FieldReference field = new FieldReference(
						classRec, ReferenceKind.CONSTANT, i);
				field.setTarget(readItemAt(id, false));
				result.add(field);
			}
		}
		for (int i = 0; i < classRec.getInterfaces().size(); i++) {
			int id = ((InterfaceReference) classRec.getInterfaces().get(i)).getObjectId().intValue();
			if (matchesFilter(id, filter)) {
				FieldReference field = new FieldReference(
						classRec, ReferenceKind.INTERFACES, i);
				field.setTarget(readItemAt(id, false));
				result.add(field);
			}
		}

		int id = classRec.getClassLoader().getObjectId().intValue();
		if (matchesFilter(id, filter)) {
			FieldReference field = new FieldReference(
					classRec, ReferenceKind.CLASS_LOADER, 0);
			field.setTarget(readItemAt(id, false));
			result.add(field);
		}
	}

	/**
	 * -1 marks an empty reference and never matches; a null filter accepts every other id.
	 */
	private boolean matchesFilter(int id, IntSet filter) {
		return id != -1 && (filter == null || filter.contains(id));
	}

	private ReferenceKind fieldKindOf(HeapItem item) {
		return item.getType() == HeapItemType.INSTANCE_OF_CLASS ?
				ReferenceKind.INSTANCE_FIELD : ReferenceKind.CLASS_ARRAY_CONTENT;
	}

	/**
	 * The target item is read once, on the first matching external reference, and shared by all
	 * results.
	 */
	public void collectExtraRefs(int id, Collection<HeapReference> result) throws IOException {
		HeapItem item = null;
		for (ExternalReference heapRef : heapItemRefs) {
			if (heapRef.getTarget() == id) {
				if (item == null)
					item = readItemAt(id, false);
				result.add(new HeapReference(heapRef.getKind(),
						heapRef.getSourceId(), 0, item));
			}
		}
	}

	public LongIterator openCursor(long objectId, boolean decodeId) throws IOException {
		return referenceIndex.getReferrers(objectId, decodeId);
	}

	public int countReferences(long decodedId) {
		return referenceIndex.getReferrerCount(decodedId);
	}

	/**
	 * java.lang.Class is looked up before every request; cancellation propagates, other failures
	 * are reported and answered with emptyResult, and dataset caches are released in every case.
	 */
	public HandlerResult execute(CommandType type, Request request) throws IOException {
		findJavaLangClass();
		try {
			return new HandlerResult(dispatchRequest(type, request));
		}
		catch (CancelledException cancelled) {
			throw cancelled;
		}
		catch (Throwable ex) {
			reportError(ex);
			return new HandlerResult(emptyResult(type, request), ex);
		}
		finally {
			for (Dataset ds : datasets)
				ds.releaseCache();
		}
	}

	/**
	 * Only three request types have an empty answer; every other type gets null.
	 */
	private Response emptyResult(CommandType type, Request request) {
		switch (type) {
		case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
			return new DominatedSuccessorsResponse(Collections.<HeapItem> emptyList(), 0, 0, 0);

		case HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES:
			return new ReferencesResponse(Collections.<HeapReference> emptyList(),
					((ReferencesRequest) request).isOutgoing(), false);

		case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
			return new ItemDataResponse(null, getClasses());
		}
		return null;
	}

	private Response dispatchRequest(CommandType type, Request request) throws IOException {
		switch (type) {
		case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
			return readDominatedSuccessors(((ObjectRequest) request).getObjectId());

		case HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES:
			return readHeapItemReferences(
					(ReferencesRequest) request);

		case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
			return readSingleData((int) ((ObjectRequest) request).getObjectId());

		case HEAP_DUMP:
			if (datasets.size() == 0)
				return new HeapDumpResponse();
			else
				return new HeapDumpResponse(datasets.get(0), loadError, backupFile, memoryLow);

		case HEAP_DUMP_DATA_CLASSES:
			return readClassStats(((DatasetRequest) request).getDatasetId());

		case HEAP_DUMP_CREATE_DATASET:
			return createDataset((DatasetRequest) request);

		case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
			return readHeapItemData((HeapItemDataRequest) request, true);

		case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
			return readHeapItemData((HeapItemDataRequest) request, false);

		case HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES:
			return cumulRefs.getOutgoing(((DatasetRequest) request).getDatasetId());

		case HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES:
			return cumulRefs.getIncoming((IncomingReferencesRequest) request);

		case HEAP_DUMP_PATH_TO_ROOT:
			return PathFinder.findPathToRoot(this, (PathToRootRequest) request);

		case HEAP_DUMP_DATA_CLASS_DATA:
			return readClassData(((ObjectRequest) request).getObjectId());

		case HEAP_DUMP_DATA_DEEP_SIZE_SET:
			return readDeepSize(((DatasetRequest) request).getDatasetId());

		case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
			return readBiggestObjects(((DatasetRequest) request).getDatasetId());

		case HEAP_DUMP_DATA_CHRONO:
			return chronoIndex.getData(((DatasetRequest) request).getDatasetId());
		}
		return null;
	}

	/**
	 * Children whose retained size exceeds 0.5% of the parent's are returned; the rest are
	 * summarised by count, total and largest size, for example a parent of 1,000,000 bytes hides
	 * children of 5,000 bytes or less.
	 */
	private DominatedSuccessorsResponse readDominatedSuccessors(long objectId) throws IOException {
		List<HeapItem> result = new ArrayList<HeapItem>();
		long maxSize = 0;
		long hiddenSize = 0;
		int hiddenCount = 0;

		AddressIndex.Entry indexEntry = getIndexEntry((int) objectId);
		if (dominatorTree != null) {
			long parentSize = indexEntry.getRetainedSize();
			for (int childId : dominatorTree.getChildren((int) objectId)) {
				long size = getIndexEntry(childId).getRetainedSize();
				// Integer division makes the threshold 0 for parents under 200 bytes, so every
				// child with a positive size is then listed.
				if (size > parentSize * 5 / 1000)
					result.add(readItemAt(childId, true));
				else {
					hiddenCount++;
					hiddenSize += size;
					maxSize = Math.max(size, maxSize);
				}
			}
		}
		return new DominatedSuccessorsResponse(result, maxSize, hiddenSize, hiddenCount);
	}

	private BiggestObjectsResponse readBiggestObjects(int targetDataset) throws IOException {
		Dataset all = getDataset(targetDataset);
		return new BiggestObjectsResponse(all.getBiggestObjects(getDataset(0).getMembers()));
	}

	private DeepSizeResponse readDeepSize(int datasetId) throws IOException {
		Dataset ds = getDataset(datasetId);
		try {
			return new DeepSizeResponse(
					datasetId, ds.getDeepSize(), ds.getRetainedDeepSize());
		}
		catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			return new DeepSizeResponse(datasetId, true);
		}
	}

	public HeapDumpResponse createHeapDump() {
		return new HeapDumpResponse(getDataset(0), loadError, backupFile, memoryLow);
	}

	private HeapItemDataResponse readHeapItemData(HeapItemDataRequest request, boolean initialize) throws IOException {
		HeapItem item = getDataset(request.getDatasetId()).readItem(initialize, request.getPosition());
		if (!lazyLoad)
			preload(item);
		return new HeapItemDataResponse(item, getClasses());
	}

	public LongMap<ClassDescriptorImpl> getClasses() {
		return context.getSession().getClasses();
	}

	/**
	 * Picks the builder by request class; a request of any other class gives a response holding a
	 * null dataset.
	 */
	private HeapDumpResponse createDataset(DatasetRequest request) throws IOException {
		Dataset newSet = null;
		if (request instanceof ClassFilterRequest) {
			ClassFilterRequest filterRequest = (ClassFilterRequest) request;
			newSet = filterByClasses(newDataset(false),
					filterRequest.getSelection(), filterRequest.getDatasetId(), filterRequest.isAddTopRecords(), 0, 100);
		}
		else if (request instanceof ObjectSetRequest)
			newSet = buildDataset((ObjectSetRequest) request);
		else if (request instanceof CumulatedReferencesRequest)
			newSet = cumulRefs.createDataset(
					(CumulatedReferencesRequest) request);
		else if (request instanceof ChronoRequest)
			newSet = chronoIndex.createDataset(
					(ChronoRequest) request);
		else if (request instanceof ObjectQueryRequest)
			newSet = new ObjectQuery(this).execute(
					(ObjectQueryRequest) request);
		else if (request instanceof DominatedObjectsRequest)
			newSet = buildPathDataset((DominatedObjectsRequest) request);

		return new HeapDumpResponse(newSet);
	}

	/**
	 * Collects the given objects plus everything they dominate, depth-first with an explicit
	 * stack; without a dominator tree the dataset stays empty.
	 */
	private Dataset buildPathDataset(DominatedObjectsRequest request) throws IOException {
		Dataset pathDataset = newDataset(true);
		resetCounters();
		// Counters were reset and linkToClass counts each added record, so the class statistics
		// now describe this dataset and loadedDataset is set to match.
		loadedDataset = pathDataset.getId();

		if (dominatorTree != null) {
			LongList idStack = LongSetFactory.createMemSet(BLOCK_SIZE);
			for (Long id : request.getObjectIds()) {
				int objId = id.intValue();
				HeapObject targetRec = readRecord(objId);
				linkToClass(targetRec);
				pathDataset.add(targetRec, objId);
				idStack.add(id);
			}

			while (!idStack.isEmpty()) {
				int id = (int) idStack.removeAt(idStack.size() - 1);
				for (int childId : dominatorTree.getChildren(id)) {
					HeapObject child = readRecord(childId);
					linkToClass(child);
					pathDataset.add(child, childId);

					// Leaf types dominate nothing, so they are not pushed for expansion.
					if (!child.getType().isLeaf()) 
						idStack.add(childId);
				}
			}
		}
		return pathDataset;
	}

	private Dataset buildDataset(ObjectSetRequest request) throws IOException {
		Dataset newSet;
		newSet = newDataset(false);
		// Class-object mode looks each id up as a class id; unknown classes are skipped.
		if (request.isClassObjects()) {
			for (Long id : request.getIds()) {

				ClassRecord rec = getInstancesByClass().get(id);
				if (rec != null)
					newSet.add(rec, (int) rec.getId());
			}
		}
		else if (request.isInverted()) {
			// Inverted mode keeps every member of the source dataset not in the given set, for
			// example a source {1,2,3} with ids {2} gives {1,3}.
			LongSet seen = LongSetFactory.createSetImpl(BLOCK_SIZE);
			for (Long id : request.getIds())
				seen.add(toIndex(id, request.isAddresses()));
			Dataset sourceDataset = getDataset(request
					.getDatasetId());
			long limit = 0;
			LongIterator cursor = sourceDataset.iterator();
			while (cursor.hasNext()) {
				int id = (int) cursor.next();
				if (!seen.contains(id))
					newSet
					.add(readRecord(id), id);
				reportProgress(ProgressType.CREATING_DATA_SET, ++limit * 100 / sourceDataset.size());
			}
		}
		else {
			for (Long id : request.getIds()) {
				int newId = toIndex(id, request.isAddresses());
				newSet
				.add(readRecord(newId), newId);
			}
		}
		return newSet;
	}

	/**
	 * Addresses are mapped through the address index; plain ids are used as indexes, and a null
	 * address gives -1.
	 */
	private int toIndex(Long objectId, boolean mapAddresses) throws IOException {
		if (mapAddresses) {
			if (objectId == null)
				return -1;
			else
				return addressIndex.findIndex(objectId);
		}
		else
			return objectId.intValue();
	}

	/**
	 * Adds the index to the class's instance list, except for class objects and, when retained
	 * sizes are computed, for top-level objects.
	 */
	public final void notifyClass(HeapObject rec, int index, boolean topLevel) {
		ClassDescriptorImpl desc = rec.getClassDescriptor();
		if ((!computeRetained || !topLevel) && 
				desc != null && rec.getType() != HeapItemType.CONCRETE_CLASS)
			try {
				desc.registerInstance(index, pageCache);
			}
		catch (RuntimeException ex) {
			// A missing-file failure is retried once after closing all instance streams; a second
			// failure propagates.
			if (ex.getCause() instanceof FileNotFoundException) {
				try {
					closeStreams();
				}
				catch (IOException ex2) {
					throw new RuntimeException(ex2);
				}
				desc.registerInstance(index, pageCache);
			}
			else
				throw ex;
		}
	}

	/**
	 * Adds to indexSetBase every object of dataset ds whose type is selected and whose class id is
	 * selected, optionally including root objects; class objects and objects without a descriptor
	 * match on type alone.
	 */
	public Dataset filterByClasses(Dataset indexSetBase,
			List<ClassSelection> selection, int ds,
			boolean addTopRecords, int progressStart, int progressWeight) throws IOException {
		// Sized for the selection at a 0.75 load factor with at least 16 slots, for example 30
		// selections give 41.
		LongSet classIds =
				new LongHashSet(
						Math.max((int) (selection.size() / 0.75f) + 1, 16));
		Set<HeapItemType> startKinds = new HashSet<HeapItemType>();
		boolean arrayClass = false;
		int instCount = 0;
		for (ClassSelection d : selection) {
			HeapItemType kind = d.getType();
			Long cid = d.getClassId();
			if (cid != null && cid != 0) {
				classIds.add(cid);
				ClassDescriptorImpl classRec = (ClassDescriptorImpl) getClasses().get(cid);
				if (classRec != null) {
					// Array classes, unknown classes and classes without an instance list force
					// the full scan, since only the fast path reads per-class instance lists.
					if (classRec.isArray())
						arrayClass = true;
					LongList instanceSet = classRec.getInstanceIds();
					if (instanceSet != null)
						instCount += instanceSet.size();
					else
						arrayClass = true;
				}
				else
					arrayClass = true;
			}
			startKinds.add(kind);
		}
		Dataset base = getDataset(ds);
		int total = base.size();
		long count = 0;

		// The fast path applies only to the main dataset and a selection of plain instances; it
		// reads each class's instance list instead of every object in the dataset.
		if (!arrayClass && (ds == 0) && 
				(addTopRecords || !parentLinked || rootOffset != 0) &&
				startKinds.size() == 1 &&
				startKinds.iterator().next() == HeapItemType.INSTANCE_OF_CLASS) {
			LongIterator cit = classIds.iterator();
			while (cit.hasNext()) {
				ClassDescriptorImpl classRec = (ClassDescriptorImpl) getClasses().get(cit.next());
				if (classRec != null) {
					LongIterator instanceIds = classRec.getInstanceIds().iterator();
					while (instanceIds.hasNext()) {
						int id = (int) instanceIds.next();
						HeapObject rec = readRecord(id);
						reportProgress(ProgressType.CREATING_DATA_SET, progressStart + ++count * progressWeight / instCount);
						// When parent-linked and roots are not requested, objects whose parent is
						// rootOffset are left out.
						if (parentLinked && !addTopRecords) {
							if (rec.getParentId() != rootOffset)
								indexSetBase.add(rec, id);
						}
						else
							indexSetBase.add(rec, id);
					}
				}
			}
		}
		else {
			if (addTopRecords) {
				// Roots add to the progress total, so progress runs over roots plus dataset
				// members.
				total += rootIndex.size();
				LongIterator roots = rootIndex.iterator();
				while (roots.hasNext()) {
					int id = (int) roots.next();
					HeapObject rec = readRecord(id);
					ClassDescriptorImpl desc = rec.getClassDescriptor();
					HeapItemType kind = rec.getType();
					if (startKinds.contains(kind) &&
							(kind == HeapItemType.CONCRETE_CLASS || desc == null || classIds.contains(desc.getId())))
						indexSetBase.add(rec, id);
					reportProgress(ProgressType.CREATING_DATA_SET, progressStart + ++count * progressWeight / total);
				}
			}
			LongIterator setIt = base.iterator();
			while (setIt.hasNext()) {
				int id = (int) setIt.next();
				HeapObject rec = readRecord(id);
				ClassDescriptorImpl desc = rec.getClassDescriptor();
				HeapItemType kind = rec.getType();
				if (startKinds.contains(kind) &&
						(kind == HeapItemType.CONCRETE_CLASS || desc == null ||
						classIds.contains(desc
								.getId())))
					indexSetBase.add(rec, id);
				reportProgress(ProgressType.CREATING_DATA_SET, progressStart + ++count * progressWeight / total);
			}
		}
		return indexSetBase;
	}

	/**
	 * Counting is done once per dataset switch; the returned list holds clones, so later recounts
	 * do not change a response already sent.
	 */
	private ClassesResponse readClassStats(int dataset) throws IOException {
		if (dataset != loadedDataset) {
			resetCounters();
			processItems(getDataset(dataset).iterator());
			loadedDataset = dataset;
		}

		ClassesResponse data = new ClassesResponse();
		List classStats = data.getClassStatistics();
		for (ClassDescriptorImpl desc: getClasses().values())
			if (desc.getStatistics().getInstanceCount() > 0)
				classStats.add(desc.getStatistics().clone());
		return data;
	}

	private void resetCounters() {
		for (ClassDescriptorImpl desc: getClasses().values()) {
			desc.getStatistics().setInstanceCount(0);
			desc.getStatistics().setTotalSize(0);
		}
	}

	/**
	 * Runs once per analysis unless no class is named java.lang.Class, in which case every request
	 * searches again.
	 */
	protected void findJavaLangClass() {
		if (javaLangClass == null)
			for (ClassDescriptorImpl cls: getClasses().values())
				if (cls.getName().equals("java.lang.Class")) {
					javaLangClass = cls;
					break;
				}
	}

	public File getHeapDumpFile() {
		return heapDumpFile;
	}

	/**
	 * Allocation requests are prepared against their dataset but return false; parent filter and
	 * group requests only record the dataset for applyFilter, and every other dataset request
	 * falls through to true.
	 */
	@Override
	public boolean canHandle(CommandType type, Request request) {
		switch (type) {
		case HEAP_DUMP:
			return !context.isLive();

		case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
		case HEAP_DUMP_DATA_ALLOCATIONS:
			AllocationRequest alloc = (AllocationRequest) request;
			alloc.prepare(getDataset(alloc.getDatasetId()), this);
			break;

		case HEAP_DUMP_CREATE_DATASET:
			if (request instanceof ParentFilterRequest || request instanceof ParentGroupRequest) {
				this.selectedDataset = ((DatasetRequest) request).getDatasetId();
				return false;
			}

		case HEAP_DUMP_DATA_DOMINATED_SUCCESSORS:
		case HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES:
		case HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA:
		case HEAP_DUMP_DATA_CLASSES:
		case HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA:
		case HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA:
		case HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES:
		case HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES:
		case HEAP_DUMP_PATH_TO_ROOT:
		case HEAP_DUMP_DATA_CLASS_DATA:
		case HEAP_DUMP_DATA_DEEP_SIZE_SET:
		case HEAP_DUMP_DATA_BIGGEST_OBJECTS:
		case HEAP_DUMP_DATA_CHRONO:
			return true;
		}
		return false;
	}

	/**
	 * Narrows the recorded dataset to objects whose decoded parent id is in the response's parent
	 * selection; objects with parent id 0 are never kept.
	 */
	@Override
	public void applyFilter(Response response) throws IOException {
		if (response instanceof HeapDumpResponse) {
			HeapDumpResponse dh = (HeapDumpResponse) response;
			LongSet selection = dh.getParentSelection();
			if (selection != null) {
				Dataset filteredDataset = newDataset(false);
				LongIterator referencingIds = getDataset(selectedDataset).iterator();
				while (referencingIds.hasNext()) {
					int referencingId = (int) referencingIds.next();
					HeapObject rec = readRecord(referencingId);
					long parentId = rec.getParentId();
					if (parentId != 0 && selection.contains(decodeId(parentId)))
						filteredDataset.add(rec, referencingId);
				}
				dh.setDataset(filteredDataset);
			}
		}
	}

	/**
	 * The percentage is cast to int before reporting.
	 */
	public void reportProgress(ProgressType type, long percent) {
		reportStatus(type, (int) percent);
	}

	protected final void reportStatus(ProgressType type, int percent) {
		context.reportProgress(type, percent, statusMessage);
	}

	public void flushOutput() {
		context.checkpoint();
	}

	/**
	 * Codes of the outgoing-reference stream: -2 ends a list or marks pair mode, flagged ids are
	 * stored as FLAG_BASE minus the index, and -1 marks no reference.
	 */
	public static final int END_MARKER = -2;
	public static final int FLAG_BASE = -3;
	public static final int NONE = -1;
	public static final int END_OF_ROOTS = -2;
	public static final Long NO_ID = -1L;
	private String statusMessage;
	private int version;

	/**
	 * Callbacks of scanHeap: onClassOffset arrives before the items that use it, onItem once per
	 * decoded object, and onReference once per external reference.
	 */
	public static interface ScanListener {

		public void onClassOffset(long classOffset) throws IOException;

		public void onItem(HeapItem item, boolean top) throws IOException;

		public void onReference(ExternalReference ref) throws IOException;
	}

	/**
	 * Writes each object's record, item length and references to the outgoing file while
	 * registering them in the address and reference indexes; buildInitialIndex uses itemLength and
	 * currentIndex to end each list.
	 */
	protected class ObjectWriter implements ItemProcessor {
		private boolean cleanup;
		private int currentIndex = -1;
		private int itemLength;
		public long classOffset;

		public ObjectWriter(boolean cleanup) {
			this.cleanup = cleanup;
		}

		@Override
		public void addReference(HeapItem item, long id, boolean reference, int refId)
				throws IOException {
			// Null references are written as -1 unless the item uses the -1 terminated list form,
			// where they are simply omitted.
			if (id == 0) {
				if (itemLength != -1) {
					if (refId != -1)
						outgoingStream.writeInt(refId);
					outgoingStream.writeInt(-1);
				}
			}
			else {
				// Targets without an index are treated like null references.
				int newId = addressIndex.getIndex(id, cleanup);
				if (newId == -1) {
					if (itemLength != -1) {
						if (refId != -1)
							outgoingStream.writeInt(refId);
						outgoingStream.writeInt(-1);
					}
				}
				else {
					referenceIndex.add(currentIndex, newId, reference);
					if (refId != -1)
						outgoingStream.writeInt(refId);
					// Flagged references are stored as FLAG_BASE - index, for example index 5
					// becomes -8, which forEachReference decodes back to 5.
					outgoingStream.writeInt(reference ? (FLAG_BASE - newId) : newId);
				}
			}
		}

		@Override
		public boolean accepts(HeapItemType recordType) {
			return true;
		}

		/**
		 * Creates the index entry for the item, notes where its record starts in the outgoing
		 * file, and writes the record followed by the length that forEachReference reads first.
		 */
		@Override
		public void beginItem(HeapItem item, int length) throws IOException {
			itemLength = length;

			AddressIndex.Entry indexEntry = addressIndex.createEntry(item.getId());
			currentIndex = indexEntry.getIndex();
			indexEntry.setOutgoingPosition(outgoingBuffer.getCount());
			ObjectRecord.write(item, outgoingStream, HeapAnalysis.this, classOffset);
			outgoingStream.writeInt(length);
		}
	};
}
