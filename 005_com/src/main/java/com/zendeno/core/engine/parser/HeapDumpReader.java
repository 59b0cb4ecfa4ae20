/*
 * Opens a heap analysis over a file and reads the index that backs it. The static factories choose
 * between two concrete readers, IndexedHeapDump and DefaultHeapDumpReader. The constructor passes
 * the file to HeapAnalysis, then calls openAnalysis. loadHeader decodes a settings header whose
 * optional flags depend on getIdSize() thresholds, then starts the heap scan. scanItems walks the
 * records that follow that header and passes them to a visitor, so the header layout read in
 * loadHeader and the offset computed in createTempSetStore must stay in step. On close the file
 * can be deleted, with deleteOnExit as a fallback.
 */
package com.zendeno.core.engine.parser;

import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.client.AgentConnection;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.engine.AbstractObjectReader;
import com.zendeno.core.engine.AddressTranslator;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.TelemetryRecord;
import com.zendeno.core.engine.reader.DefaultHeapDumpReader;
import com.zendeno.core.heap.segment.IndexedHeapDump;
import com.zendeno.core.mapping.NoopSink;
import com.zendeno.core.model.ReferenceType;

import java.io.File;
import java.io.IOException;

public abstract class HeapDumpReader extends HeapAnalysis {
	private static final int FORMAT_VERSION = 2;
	private final boolean deleteOnClose;

	public static HeapAnalysis open(File file, ClientBase client) throws IOException {
		// Covers the whole file from offset 0, deletes it on close and takes the port from the
		// client. No translator is passed, so an identity translator is used.
		return openWithOptions(file, 0L, file.length(), true, client, null, client.getPort(), false, null, null, true);
	}

	public static HeapAnalysis openWithOptions(File file, long indexPosition, long fileSize, boolean deleteOnClose, ClientBase client, AddressTranslator translator, int port, boolean compat, HeapDumpOptions2 headerCodec, File targetFile, boolean enableIndex) throws IOException {
		if (file == null) {
			return null;
		}
		// A missing translator becomes an identity mapping in which physical and virtual addresses
		// are equal.
		if (translator == null) {
			translator = new AddressTranslator() {
				@Override
				public long toVirtual(long physical) {
					return physical;
				}
				@Override
				public long toPhysical(long virtual) {
					return virtual;
				}
			};
		}
		// The indexed reader is chosen only when the port is at least 60 and the client's settings
		// also report indexing. The client's settings are read only if the port test passes.
		if ((port >= 60) && (client.getSettings().isIndexed())) {
			return new IndexedHeapDump(file, indexPosition, fileSize, deleteOnClose, client, translator, port, compat, headerCodec, targetFile, enableIndex);
		}
		return new DefaultHeapDumpReader(file, indexPosition, fileSize, deleteOnClose, client, translator, port, compat, headerCodec, targetFile, enableIndex);
	}

	protected HeapDumpReader(File file, long indexPosition, long fileSize, boolean deleteOnClose, ClientBase client, AddressTranslator translator, int port, AbstractObjectReader reader, boolean compat, HeapDumpOptions2 headerCodec, File targetFile, boolean enableIndex) throws IOException {
		super(file, indexPosition, fileSize, client, translator, port, reader, enableIndex, new NoopSink());
		this.deleteOnClose = deleteOnClose;
		openAnalysis(headerCodec, targetFile, compat);
	}

	@Override
	protected boolean isFourByteId(int objectId) {
		return false;
	}

	@Override
	protected boolean loadHeader() throws IOException {
		loadRootClasses();
		this.heapIndex.setPosition(0L);
		// An empty index returns false and reads no flags.
		if (this.heapIndex.getLength() > 0L) {
			int idSize = this.heapIndex.readInt();
			// The second size becomes 8 once getIdSize() reaches 56; below that, both sizes equal
			// the value just read.
			setIdSizes(idSize, (getIdSize() >= 56) ? 8 : idSize);
			this.keepUnreachable = this.heapIndex.readBoolean();
			// Each getIdSize() threshold guards a flag that exists only from that value on.
			// createTempSetStore adds one byte for each such flag, so any new conditional read
			// here needs a matching offset change there.
			if (getIdSize() >= 41) {
				this.computeRoots = this.heapIndex.readBoolean();
			}
			this.extraData.read(this.heapIndex, getIdSize());
			this.cacheReferences = this.heapIndex.readBoolean();
			this.computeRetained = this.heapIndex.readBoolean();
			if (getIdSize() >= 43) {
				this.ignoreSoft = this.heapIndex.readBoolean();
				this.ignoreWeak = this.heapIndex.readBoolean();
				this.ignorePhantom = this.heapIndex.readBoolean();
				if (getIdSize() >= 48) {
					this.ignoreFinalizer = this.heapIndex.readBoolean();
				}
			}
			this.computeDominator = this.heapIndex.readBoolean();
			this.partialView = this.heapIndex.readBoolean();
			this.focusTag = getOrCreateId(this.heapIndex.readPointer());
			scanAllHeap();
			// computeStores gets true as its first argument only when needsRetainedCompute()
			// returns false.
			computeStores(!needsRetainedCompute(), true);
			return true;
		}
		return false;
	}

	@Override
	public void scanItems(HeapAnalysis.ScanMode mode, HeapAnalysis.HeapVisitor visitor, FieldWriter writer) throws IOException {
		this.heapIndex.setPosition(createTempSetStore());
		// A zero type byte ends the record list. The byte after the type is the tag; the position
		// is then rewound one byte, so objectId is the tag's offset and the record reader starts
		// on the tag.
		for (byte type = this.heapIndex.readByte(); type != 0; type = this.heapIndex.readByte()) {
			int tag = this.heapIndex.readUnsignedByte();
			long objectId = this.heapIndex.getPosition() - 1L;
			this.heapIndex.setPosition(objectId);
			// Tags at or above the UNKNOWN reference id are reference records. Lower tags are heap
			// items, read with the flag set when the type byte is 2.
			if (tag >= ReferenceType.UNKNOWN.getId()) {
				TelemetryRecord reference = createRecord();
				reference.apply(this);
				visitor.onReference(reference);
			} else {
				visitor.onId(objectId);
				visitor.onItem(readHeap(mode, type == 2, writer));
			}
		}
	}

	// offset of the first record, right after the header read by loadHeader
	private int createTempSetStore() {
		// With getIdSize() at 48, all three branches apply, giving getVersion() + 14 plus the
		// extra header length. At 42 only the first applies, giving getVersion() + 10 plus that
		// length.
		int offset = getVersion() + 9;
		if (getIdSize() >= 41) {
			offset++;
		}
		if (getIdSize() >= 43) {
			offset += 3;
		}
		if (getIdSize() >= 48) {
			offset++;
		}
		offset += AllocationSettings.getHeaderLength(getIdSize());
		return offset;
	}

	@Override
	protected void closeHeapIndex() {
		super.closeHeapIndex();
		// The file is deleted only when deleteOnClose is set. It is kept when the analysis is
		// broken and its dump reader is an AgentConnection.
		if ((this.deleteOnClose) && ((!broken) || (!(getDumpReader() instanceof AgentConnection)))) {
			createTempAnalysisDir();
		}
	}

	protected void createTempAnalysisDir() {
		cleanupAfterOpen(getFile());
	}

	protected static void cleanupAfterOpen(File file) {
		// If the immediate delete fails and the path is still a regular file, deletion is deferred
		// to JVM exit. Any exception from that call is swallowed, so closing does not throw here.
		if (!file.delete()) {
			if (file.isFile())
				try {
					file.deleteOnExit();
				} catch (Exception ignored) {
				}
		}
	}
}
