/*
 * Base for agent-format heap readers. The static factories build a JvmtiHeapReader, using an
 * identity IdMapper when none is given, and the constructor opens the dump at once. isBusy reads
 * the header flags from the start of the item stream, then scans the heap and computes retained
 * sizes. scanHeap walks the records after the header and passes root entries and heap items to a
 * listener. closeLoader can delete the backing file.
 */
package com.zendeno.core.heap.legacy;

import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.core.analysis.IdMapper;
import com.zendeno.core.analysis.FieldEntry;
import com.zendeno.core.analysis.RecordReader;
import com.zendeno.core.analysis.RecordVisitor;
import com.zendeno.core.mapping.NoMapping;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.comm.SshConnection;
import com.zendeno.core.heap.jvmti.JvmtiHeapReader;

import java.io.File;
import java.io.IOException;

public abstract class AbstractHeapReader extends HeapAnalysis
{
	private static final int HEADER_VERSION = 2;

	/**
	 * Whether closeLoader removes the dump file; a live SshConnection source keeps it regardless.
	 */
	private final boolean deleteOnClose;

	public static HeapAnalysis open(File file, AgentCommunication agentCommunication) throws IOException
	{
		// Reads the whole file from offset 0, deletes it on close, and uses the connection's own
		// protocol version.
		return openWithOptions(file, 0, file.length(), true, agentCommunication, null, agentCommunication.getProtocolVersion(), false, null, null, true);
	}

	public static HeapAnalysis openWithOptions(File file, long offset, long size, boolean deleteOnClose, AgentCommunication agentCommunication,
			IdMapper map, int protocolVersion, boolean repeatable, HeapDumpOptions2 filterOptions,
			File classFilter, boolean createTempDir) throws IOException
	{
		// A null file yields null rather than a reader.
		if (file == null) return null;
		if (map == null)
		{
			// Identity mapping: each id serves as both its index and its address.
			map = new IdMapper()
			{
				@Override
				public long toIndex(long id)
				{
					return id;
				}

				@Override
				public long toAddress(long id)
				{
					return id;
				}
			};
		}
		return new JvmtiHeapReader(file, offset, size, deleteOnClose, agentCommunication, map, protocolVersion, repeatable, filterOptions, classFilter, createTempDir);
	}

	protected AbstractHeapReader(File file, long offset, long size, boolean deleteOnClose, AgentCommunication agentCommunication, IdMapper map,
			int protocolVersion, RecordReader factory, boolean repeatable, HeapDumpOptions2 filterOptions, File classFilter, boolean createTempDir) throws IOException
	{
		super(file, offset, size, agentCommunication, map, protocolVersion, factory, createTempDir, new NoMapping());
		this.deleteOnClose = deleteOnClose;
		// open is called from the constructor, before any subclass field initializers run, so
		// overrides such as JvmtiHeapReader.open must not rely on those fields.
		open(filterOptions, classFilter, repeatable);
	}

	@Override
	protected boolean isHeapSet(int heap)
	{
		// No heap number is ever reported as set.
		return false;
	}

	@Override
	protected boolean isBusy() throws IOException
	{
		// The header is read from position 0 of the item stream. An empty stream means nothing is
		// ready, and the method returns false.
		initIndexes();
		heapItems.seek(0);
		if (heapItems.length() > 0)
		{
			int heapDumps = heapItems.readInt();
			// From level 56 the second size is fixed at 8; below that it repeats the dump count.
			setSizes(heapDumps, getMinHeapSize() >= 56 ? 8 : heapDumps);
			showStatics = heapItems.readBoolean();
			// Each optional flag exists only from the level checked. The read order here must
			// match the byte count in getItemsOffset exactly.
			if (getMinHeapSize() >= 41) showLocals = heapItems.readBoolean();
			showInstances = heapItems.readBoolean();
			useWeak = heapItems.readBoolean();
			if (getMinHeapSize() >= 43)
			{
				useSoft = heapItems.readBoolean();
				useStatic = heapItems.readBoolean();
				usePhantom = heapItems.readBoolean();
				if (getMinHeapSize() >= 48) useFinalizer = heapItems.readBoolean();
			}
			includeRetained = heapItems.readBoolean();
			skipHidden = heapItems.readBoolean();
			// The stored U4 is mapped through getIndexOf before it is kept as hideDepth.
			hideDepth = getIndexOf(heapItems.readU4());
			scanAll();
			computeRetained(!isRetainedEnabled(), true);
			return true;
		}
		return false;
	}

	@Override
	public void scanHeap(HeapAnalysis.ReadMode mode, HeapAnalysis.HeapListener listener, RecordVisitor visitor) throws IOException
	{
		// Records start right after the header. Each one begins with a token byte, and a zero
		// token ends the stream.
		heapItems.seek(getItemsOffset());
		byte token = heapItems.readByte();
		while (token != 0)
		{
			// The type byte is only peeked. The position steps back one byte so that the entry or
			// item reader reads it again.
			int type = heapItems.readUnsignedByte();
			long offset = heapItems.getPosition() - 1;
			heapItems.seek(offset);
			// Type ids at or above ReferenceType.UNKNOWN mark root entries; lower ids are heap
			// items. For heap items, token 2 sets readItem's boolean flag.
			if (type >= ReferenceType.UNKNOWN.getId())
			{
				FieldEntry itemList = createItemList();
				itemList.read(this);
				listener.onEntry(itemList);
			}
			else
			{
				listener.onOffset(offset);
				listener.onItem(readItem(mode, token == 2, visitor));
			}
			token = heapItems.readByte();
		}
	}

	/**
	 * Header length in bytes is getVersion() plus 9, plus one for each optional flag present. For
	 * example, version 8 at level 48 or higher gives 8+9+1+3+1 = 22.
	 */
	private int getItemsOffset()
	{
		int offset = getVersion() + 9;
		if (getMinHeapSize() >= 41) offset++;
		if (getMinHeapSize() >= 43) offset += 3;
		if (getMinHeapSize() >= 48) offset++;
		return offset;
	}

	@Override
	protected void closeLoader()
	{
		super.closeLoader();
		if (deleteOnClose && !(live && getSource() instanceof SshConnection))
		{
			File file = getFileOnDisk();
			// If immediate deletion fails and the file still exists, deletion is retried at JVM
			// exit; any exception from that request is ignored.
			if (!file.delete() && file.isFile())
			{
				try
				{
					file.deleteOnExit();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
