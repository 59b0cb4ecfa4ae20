/*
 * Heap reader for dumps written through the agent. The constructor hands a ReaderFactory to the
 * base class, which opens the file. open sets a flag first; onOpen then reads extra header data,
 * including a table of string ids to names, and rewrites each root entry's thread id and name.
 * resolveItems later gathers nodes that are not object arrays into one
 * HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA request to the agent and writes the returned primitive values
 * back into each node. Values are fetched only while the source uses temp files, and for a JVMTI11
 * source only when instances are not shown.
 */
package com.zendeno.core.heap.jvmti;

import com.zendeno.core.addressmap.AddressMap;
import com.zendeno.core.analysis.FieldEntry;
import com.zendeno.core.analysis.HeapActionType;
import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.core.analysis.IdMapper;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.comm.JvmVersion;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.heap.legacy.AbstractHeapReader;
import com.zendeno.core.messages.SampleListPayload;
import com.zendeno.core.snapshot.FieldValuesResponse;
import com.zendeno.core.util.collections.maps.ClassLookup;
import com.zendeno.core.util.collections.maps.ClassMap;
import com.zendeno.core.util.collections.maps.HashNameTable;
import com.zendeno.core.util.collections.maps.NameTable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JvmtiHeapReader extends AbstractHeapReader
{
	/**
	 * Set in open to whether getMinHeapSize() is at least 56; isAllowed returns it unchanged.
	 */
	private boolean compressedOops;

	public JvmtiHeapReader(File file, long offset, long size, boolean deleteOnClose, AgentCommunication agentCommunication,
			IdMapper map, int protocolVersion, boolean repeatable, HeapDumpOptions2 filterOptions,
			File classFilter, boolean createTempDir) throws IOException
	{
		super(file, offset, size, deleteOnClose, agentCommunication, map, protocolVersion,
				new ReaderFactory(), repeatable, filterOptions, classFilter, createTempDir);
	}

	@Override
	protected void open(HeapDumpOptions2 heapDumpOptions, File classFilter, boolean repeatable) throws IOException
	{
		// Computed before super.open runs, so the flag is in place for everything the base open
		// does.
		this.compressedOops = getMinHeapSize() >= 56;

		super.open(heapDumpOptions, classFilter, repeatable);
	}

	@Override
	protected void onOpen() throws IOException
	{
		// At level 56 and above an action-type byte comes first in this extra data, ahead of the
		// name table.
		if (getMinHeapSize() >= 56)
		{
			actionType = HeapActionType.fromCode(heapItems.readByte());
		}

		if (getMinHeapSize() >= 36)
		{
			NameTable nameMap = new HashNameTable();
			// The name table is a list of (string id, name id) pairs, each preceded by a true
			// byte; a false byte ends it. readName turns the second U4 into the name string.
			while (heapItems.readBoolean())
			{
				long stringId = heapItems.readU4();
				String name = readName(heapItems.readU4());
				nameMap.put(stringId, name);
			}

			// Maps thread keys from the source's thread list to their ThreadInfo2, so every entry
			// can be translated in one pass.
			ClassLookup<ThreadInfo2> threadMap = new ClassMap<ThreadInfo2>();
			for (ThreadInfo2 threadInfo : source.getThreadInfos().getThreads())
				threadMap.put(threadInfo.getKey(), threadInfo);

			for (FieldEntry entry : getEntries())
			{
				// A zero thread id means no thread. A key with no matching thread is reset to zero
				// rather than kept as the raw key. For example, an entry holding key 7 whose
				// thread reports id 3 ends with thread id 3.
				if (entry.getThreadId() != 0)
				{
					ThreadInfo2 threadInfo = threadMap.get(entry.getThreadId());
					entry.setThreadId(threadInfo != null ? threadInfo.getThreadId() : 0);
				}
				// Every entry gets its name looked up by name id, whether or not it has a thread.
				entry.setName(nameMap.get(entry.getNameId()));
			}
		}
	}

	@Override
	public boolean isAllowed()
	{
		return compressedOops;
	}

	@Override
	protected FieldEntry createItemList()
	{
		// Root entries in the item stream are parsed as RootReference records.
		return new RootReference();
	}

	@Override
	protected AddressMap.Mode getGeneration()
	{
		// From level 56 the address mode follows getVersion(): a value of 4 selects GENERATION32
		// and any other value GENERATION64.
		if (getMinHeapSize() >= 56)
		{
			if (getVersion() == 4) return AddressMap.Mode.GENERATION32;
			return AddressMap.Mode.GENERATION64;
		}
		else
		{
			return super.getGeneration();
		}
	}

	@Override
	public void resolveItems(List<BaseTreeModel> nodes)
	{
		if (canFetchValues())
		{
			try
			{
				// Holds one sample per node, in input order. Null nodes and object arrays are left
				// out, so the response lines up with samples, not with nodes.
				List<SampleListPayload.Sample> samples = new ArrayList<SampleListPayload.Sample>(nodes.size());
				for (BaseTreeModel entry : nodes)
				{
					if (entry != null && entry.getKind() != HeapObjectType.OBJECT_ARRAY)
					{
						samples.add(new SampleListPayload.Sample(entry, samplesFor((int) entry.getAddress())));
					}
				}
				if (!samples.isEmpty())
				{
					// One round trip covers the whole batch; the i-th value list in the response
					// belongs to the i-th sample.
					FieldValuesResponse response = (FieldValuesResponse) source.request(CommandType.HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA, new SampleListPayload(samples));
					if (response != null)
					{
						for (int i = 0; i < samples.size(); i++)
						{
							List<Object> data;
							data = (List<Object>) response.getValues().get(i);
							// A null value list leaves that node unresolved.
							if (data != null)
								applyValues(samples.get(i).getSample(), data);
						}
					}
				}
			}
			catch (IOException e)
			{
				// A failed request is printed, and every node in the batch stays unresolved;
				// callers get no exception.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void resolveItem(BaseTreeModel node)
	{
		// A single node goes through the same batched path as a one-element list.
		resolveItems(Collections.singletonList(node));
	}

	/**
	 * Marks the node resolved and copies fetched primitives into its element list, which must
	 * already hold one slot per field. For classes the static fields are walked, and for instances
	 * all fields. data holds only the non-object values, in field order, so ptr advances only on
	 * those. For example, fields (int, Object, long) with data [5, 9L] set element 0 to 5 and
	 * element 2 to 9L and leave element 1. For any other kind, the elements are replaced wholesale
	 * by data.
	 */
	private static void applyValues(BaseTreeModel entry, List<Object> data)
	{
		entry.setResolved(true);
		if (entry.getKind() == HeapObjectType.CLASS || entry.getKind() == HeapObjectType.INSTANCE)
		{
			ArrayList<FieldDescriptor> fields;
			if (entry.getKind() == HeapObjectType.CLASS)
			{
				fields = entry.getClassData().getStaticFields();
			}
			else
			{
				fields = entry.getClassData().getAllFields();
			}
			int ptr = 0;
			for (int i = 0; i < fields.size(); i++)
			{
				FieldDescriptor field = fields.get(i);
				if (!field.isObjectType())
				{
					entry.getElements().set(i, data.get(ptr++));
				}
			}
		}
		else
		{
			entry.getElements().clear();
			entry.getElements().addAll(data);
		}
	}

	private boolean canFetchValues()
	{
		// Fetching requires a pending source; for a JVMTI11 source it also requires that instances
		// are hidden.
		return isPending() && (source.getJvmtiVersion() != JvmVersion.JVMTI11 || !showInstances);
	}

	@Override
	public boolean isPending()
	{
		// Pending status comes straight from whether the source uses temp files.
		return source.isUsingTempFiles();
	}

	@Override
	public boolean isDeferred()
	{
		return true;
	}
}
