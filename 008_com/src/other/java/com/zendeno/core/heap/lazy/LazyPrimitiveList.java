/*
 * Builds an array dump from a heap handle. The protected constructor copies only the header
 * values. One public constructor reads the element ids at once into a bounded list, while the
 * other leaves elements unread and takes a count from the handle for object arrays. Stream reads,
 * per-element reads and dumpTo are not supported.
 */
package com.zendeno.core.heap.lazy;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.util.impl.BoundedList;
import com.zendeno.core.model.ArrayDump;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.heap.ArrayElementVisitor;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.heap.ObjectHandle;
import com.zendeno.core.comm.CommMessage;

import java.io.IOException;

/**
 * A primitive or object array that defers actually reading the array until it is expanded.
 */
public class LazyPrimitiveList extends ArrayDump
{
	protected LazyPrimitiveList(LongKeyedMap<CallNodeData> callMap, ObjectHandle objectHandle)
	{
		super(callMap, null);
		
		// A handle without a class reference gets class id 0.
		this.classId = objectHandle.getClassRef() == null ? 0 : objectHandle.getClassRef().getId();
		this.kind = objectHandle.getKind();
		this.shallowSize = objectHandle.getShallowSize();
		this.generation = objectHandle.getAllocationTime();
		this.totalSize = objectHandle.getThread();
		this.objectId = objectHandle.getIndex();
	}
	
	@Override
	public long readLong(CommMessage mesg, int offset, long value)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public char[] readChars(int len, int off)
	{
		throw new UnsupportedOperationException();
	}
	
	public LazyPrimitiveList(LongKeyedMap<CallNodeData> callMap, ObjectHandle objectHandle, HeapAccess reader)
		throws IOException
	{
		this(callMap, objectHandle);
		
		data = new BoundedList<Object>(10000);
		try
		{
			reader.visitElements(objectHandle.getPosition(), new ArrayElementVisitor() {
				@Override
				public boolean visitElement(int id, int index, boolean weak) throws IOException
				{
					// Each element id is appended boxed as Long.
					data.add((long) id);
					return true;
				}
			});
		}
		catch (BoundedList.LimitExceeded ignored)
		{
			((BoundedList) data).truncate(0);
			// After LimitExceeded the list is emptied and given this single string entry, so
			// elementCount ends up 1 rather than the array length.
			data.add("more elements");
		}
		
		elementCount = data.size();
		hasData = true;
		setNoData(false);
	}

	/**
	 * Creates an array dump without read elements. Unless lazy loading is forced, a primitive
	 * array is marked as having data.
	 */
	public LazyPrimitiveList(LongKeyedMap<CallNodeData> callMap, ObjectHandle objectHandle, boolean forceLazy)
	{
		this(callMap, objectHandle);
		
		// For object arrays the count comes from firstRefIndex rather than from reading the
		// elements.
		if (kind == TypeTag.OBJECT_ARRAY)
			elementCount = objectHandle.firstRefIndex(1001);

		// Object arrays are marked as having no data even without forceLazy.
		if (forceLazy || !kind.isPrimitive())
			setNoData(true);
		else
			hasData = true;
	}

	@Override
	protected void readData(ProfilerDataInput in) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void dumpTo(HeapAccess reader, HeapVisitor visitor, boolean immediately) throws IOException
	{
		throw new UnsupportedOperationException();		
	}

	@Override
	public boolean isLeaf()
	{
		// isLeaf is true for any non-zero count, including the single entry left after truncation.
		return elementCount > 0;
	}
}
