/*
 * Builds an instance dump straight from a heap handle instead of from a stream. The two-argument
 * constructor copies only the header values and leaves the dump marked as having no data. The
 * four-argument constructor also builds the field list, fills reference slots from the handle's
 * elements and can copy primitive slots from an earlier dump.
 */
package com.zendeno.core.heap.lazy;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.InstanceDump;
import com.zendeno.core.heap.ArrayElementVisitor;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.heap.ObjectHandle;

import java.io.IOException;

/**
 * An object list that defers resolving its references as long as it is not expanded.
 */
public class LazyObjectList extends InstanceDump
{
	private boolean filled;
	
	public LazyObjectList(LongKeyedMap<CallNodeData> callMap, ObjectHandle objectHandle)
	{
		super(callMap, null);
		initFrom(objectHandle);
		// filled mirrors whether the object has any references, and isLeaf reports it unchanged.
		filled = objectHandle.hasReferences();
	}

	private void initFrom(ObjectHandle objectHandle)
	{
		this.classId = objectHandle.getClassRef().getId();
		this.kind = objectHandle.getKind();
		this.shallowSize = objectHandle.getShallowSize();
		this.generation = objectHandle.getAllocationTime();
		this.totalSize = objectHandle.getThread();
		this.objectId = objectHandle.getIndex();
		setNoData(true);
	}

	public LazyObjectList(LongKeyedMap<CallNodeData> callMap, ObjectHandle objectHandle, HeapAccess reader,
		final HeapItemDump derivedFrom) throws IOException
	{
		super(callMap, null);
		initFrom(objectHandle);

		// Slots follow the class's full instance field order. Reference fields start as
		// UNRESOLVED. Primitive fields take the value at the same index in derivedFrom, which must
		// hold at least that many entries, or null without it.
		int fieldCount = objectHandle.getClassRef().getAllInstanceFields().size();
		data.ensureCapacity(fieldCount);
		for (int i = 0; i < fieldCount; i++)
			if (objectHandle.getClassRef().getAllInstanceFields().get(i).isReference())
				data.add(HeapAccess.UNRESOLVED);
			else if (derivedFrom != null)
				data.add(derivedFrom.getData().get(i));
			else
				data.add(null);
		filled = false;

		reader.visitElements(objectHandle.getPosition(), new ArrayElementVisitor() {
			@Override
			public boolean visitElement(int id, int index, boolean weak) throws IOException
			{
				// Each referenced element overwrites its slot by index with the id boxed as Long;
				// filled turns true only if at least one element is visited.
				data.set(index, (long) id);
				filled = true;
				return true;
			}
		});
		
		if (derivedFrom != null)
			derived = true;

		hasData = true;
		setNoData(false);
	}

	@Override
	protected void readFields(HeapVisitor visitor) throws IOException
	{
		// Content comes only from the constructors, so the stream-based read paths are not
		// supported.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void readData(ProfilerDataInput in) throws IOException
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean isLeaf()
	{
		return filled;
	}
}
