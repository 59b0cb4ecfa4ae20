/*
 * Turns a class selection made by name into one bound to the class ids of a loaded snapshot, so
 * the same selection can be applied to each compared snapshot. Array names are matched first by
 * primitive or object element type, then by the snapshot's array type names. Other names are
 * matched by exact class name. A name with no match ends in an AssertionError.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.snapshot2.SnapshotLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClassSelectionResolver
{
	public static ClassFilter resolveClassSelection(SnapshotLoader snapshot, ClassFilter classes)
	{
		// Returned as is when it is empty or when its first class id is 0; a null id or any other
		// id is resolved again.
		if (!classes.hasClasses() || !isNonZeroClassId(classes)) return classes;

		String name = classes.toString();

		// Classes are loaded before the heap index is scanned below.
		snapshot.loadClasses();

		List<HeapItemClass> arrays = new ArrayList<HeapItemClass>(1);

		// Every "[]" becomes "[ ]", so "int[]" becomes "int[ ]" and strips to "int". "Foo[][]"
		// strips to "Foo[ ]", which matches no primitive and falls through to the index scan.
		name = name.replace("[]", "[ ]");
		if (name.endsWith("[ ]"))
		{
			// Primitive and object arrays are looked up by element type first
			addArrayTypeFilters(name.substring(0, name.length() - 3), arrays);
			if (arrays.size() == 0)
			{
				for (HeapClassData data : (Collection<HeapClassData>) snapshot.getHeapData().getIndex().values())
				{
					if (name.equals(data.getArrayTypeName()))
					{
						arrays.add(new HeapItemClass(HeapItemType.INSTANCE_OF_CLASS, Long.valueOf(data.getClassId())));
					}
				}
			}
		}
		else
		{
			for (HeapClassData data : (Collection<HeapClassData>) snapshot.getHeapData().getIndex().values())
			{
				if (data.getClassName().equals(name))
				{
					// Every matching entry is added, so a name found under several class ids
					// yields several entries.
					arrays.add(new HeapItemClass(HeapItemType.INSTANCE_OF_CLASS, Long.valueOf(data.getClassId())));
				}
			}
		}
		if (arrays.size() == 0)
		{
			throw new AssertionError("Cannot find class " + name);
		}
		return new ClassFilter((HeapItemClass[]) arrays.toArray(new HeapItemClass[arrays.size()]), snapshot
				.getHeapData().getIndex());
	}

	/**
	 * Adds at most one filter; names other than the eight primitives and "<class>" add nothing.
	 */
	private static void addArrayTypeFilters(String name, List arrays)
	{
		if (name.equals("boolean"))
		{
			arrays.add(createArrayFilter(HeapItemType.BOOLEAN_ARRAY));
		}
		else if (name.equals("byte"))
		{
			arrays.add(createArrayFilter(HeapItemType.BYTE_ARRAY));
		}
		else if (name.equals("char"))
		{
			arrays.add(createArrayFilter(HeapItemType.CHAR_ARRAY));
		}
		else if (name.equals("short"))
		{
			arrays.add(createArrayFilter(HeapItemType.SHORT_ARRAY));
		}
		else if (name.equals("int"))
		{
			arrays.add(createArrayFilter(HeapItemType.INT_ARRAY));
		}
		else if (name.equals("long"))
		{
			arrays.add(createArrayFilter(HeapItemType.LONG_ARRAY));
		}
		else if (name.equals("float"))
		{
			arrays.add(createArrayFilter(HeapItemType.FLOAT_ARRAY));
		}
		else if (name.equals("double"))
		{
			arrays.add(createArrayFilter(HeapItemType.DOUBLE_ARRAY));
		}
		else if (name.equals("<class>"))
		{
			arrays.add(createArrayFilter(HeapItemType.OBJECT_ARRAY));
		}
	}

	private static HeapItemClass createArrayFilter(HeapItemType objectArray)
	{
		// Array filters carry class id 0, the same id that makes resolveClassSelection return a
		// selection unchanged.
		HeapItemClass objectClass = new HeapItemClass(objectArray, Long.valueOf(0L));

		objectClass.resolveName((ClassLookup) null);
		return objectClass;
	}

	private static boolean isNonZeroClassId(ClassFilter classSelection)
	{
		Long classId0 = classSelection.getClasses()[0].getClassId();

		return classId0 == null || classId0.longValue() != 0L;
	}
}
