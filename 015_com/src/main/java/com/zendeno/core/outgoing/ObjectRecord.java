/*
 * Holds the header of one heap object record in an outgoing file: its id, hash, class descriptor
 * and size. The static write emits these fields in a layout chosen by the snapshot's flags, read
 * consumes the same layout from a ClassesBuffer, and sizeOf gives its byte length, so all three
 * must change together. OutgoingFile keeps one instance per kind and refills it on each read.
 */
package com.zendeno.core.outgoing;

import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.core.heap.ObjectKind;
import com.zendeno.core.storage.HeapSnapshot;
import com.zendeno.core.storage.ObjectEntry;
import com.zendeno.core.storage.buffer.ClassesBuffer;
import com.zendeno.core.storage.io.RefEncoder;

import java.io.DataOutput;
import java.io.IOException;

public class ObjectRecord implements ObjectEntry
{
	private ObjectKind type;
	private MethodInfo classDesc;
	private int id;
	private int hash;
	private long size;
	private int index;
	private boolean nested;
	private ClassesBuffer reader;
	
	public ObjectRecord(ObjectKind t)
	{
		type = t;
	}
	
	/**
	 * Returns null for index -1, though nested and reader are still updated first.
	 */
	ObjectEntry read(HeapSnapshot ds, ClassesBuffer buffer, int i, boolean flag) throws IOException
	{
		nested = flag;
		reader = buffer;
		if(i == -1)
			return null;
		
		index = i;
		if(ds.hasObjectIds())
			id = buffer.readInt();
		else
			id = ds.getDefaultId();
		
		if(ds.hasHashCodes())
			hash = buffer.readInt();
		
		int k = 0;
		// Only these three kinds store a class id; every other kind takes its descriptor from the
		// kind itself.
		if(type == ObjectKind.OBJECT_ARRAY || type == ObjectKind.INSTANCE || type == ObjectKind.CLASS)
		{
			k = buffer.readInt();
			classDesc = ds.getClassById(k);
		}
		else
		{
			classDesc = ds.getClassForKind(type);
		}
		
		// Instances store no size, so it comes from the class descriptor, with 24 used when the
		// class id is unknown.
		if(type != ObjectKind.INSTANCE)
			size = RefEncoder.decodeSize(buffer.readInt(), HeapSnapshot.sizeEncoding);
		else if(classDesc != null)
			size = classDesc.getInstanceSize();
		else
		{
			System.err.println("ERROR: no class desc for id " + k);
			size = 24L;
		}
		return this;
	}
	
	static void write(HeapEntry heapentry, DataOutput dataoutput, HeapSnapshot dataset) throws IOException
	{
		if(dataset.hasObjectIds())
			dataoutput.writeInt(heapentry.getId());
		
		if(dataset.hasHashCodes())
			dataoutput.writeInt(heapentry.getHash());
		
		ObjectKind objecttype = heapentry.getType();
		if(objecttype == ObjectKind.OBJECT_ARRAY || objecttype == ObjectKind.INSTANCE || objecttype == ObjectKind.CLASS)
			dataoutput.writeInt(dataset.getClassId(heapentry.getClassDesc()));
		
		if(objecttype != ObjectKind.INSTANCE)
			dataoutput.writeInt(RefEncoder.encodeSize(heapentry.getSize(), HeapSnapshot.sizeEncoding));
	}
	
	
	/**
	 * Counts 4 bytes per stored field, matching write: with ids and hash codes, an INSTANCE is
	 * 4+4+4 = 12 bytes and an OBJECT_ARRAY is 16.
	 */
	public static int sizeOf(HeapSnapshot ds, ObjectKind t)
	{
		int i = 0;
		if(ds.hasObjectIds())
			i += 4;
		if(ds.hasHashCodes())
			i += 4;
		
		if(t == ObjectKind.OBJECT_ARRAY || t == ObjectKind.INSTANCE || t == ObjectKind.CLASS)
			i += 4;
		
		if(t != ObjectKind.INSTANCE)
			i += 4;
		
		return i;
	}
	
	@Override
	public ObjectKind getType()
	{
		return type;
	}
	
	@Override
	public MethodInfo getClassDesc()
	{
		return classDesc;
	}
	
	@Override
	public int getId()
	{
		return id;
	}
	
	@Override
	public int getHash()
	{
		return hash;
	}
	
	
	@Override
	public long getSize()
	{
		return size;
	}
	
	@Override
	public long getIndex()
	{
		return index;
	}
	
	/**
	 * Looks the depth up by index in the buffer's depth table, so read must have run first.
	 */
	public int getDepth()
	{
		return reader.getDepthTable().getDepth(index);
	}
	
	public int getPosition()
	{
		return index;
	}
	
	@Override
	public boolean isNested()
	{
		return nested;
	}
}
