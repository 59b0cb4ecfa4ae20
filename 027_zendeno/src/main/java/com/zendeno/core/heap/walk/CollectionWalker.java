/*
 * Gathers the members of a single collection object from a heap snapshot into a new reference set.
 * collect looks up the start object and picks a walk by its exact runtime class name. Each walk
 * reads the collection's internal fields by name through fieldValue, which resolves a field to the
 * object it points at. Lists and object arrays yield their elements, sets yield the keys of their
 * backing map, and maps yield keys, values or both as the request asks. Any other class or object
 * kind leaves the new set empty.
 */
package com.zendeno.core.heap.walk;

import com.zendeno.core.comm.message.SettingsRequest;
import com.zendeno.core.data.ArrayContent;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.data.InstanceDump;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.ReferenceSet;

import java.io.IOException;
import java.util.Stack;

public class CollectionWalker
{
	private AbstractHeapReader snapshot;

	public CollectionWalker(AbstractHeapReader snapshot)
	{
		this.snapshot = snapshot;
	}

	/**
	 * Finds the named field's position in the class's full instance field list and describes the
	 * reference at that same position, so the object's reference list must run parallel to that
	 * field list. Returns null when no field has the name.
	 */
	private HeapItemDump fieldValue(InstanceDump obj, String name) throws IOException
	{
		ClassData classDesc = obj.resolveClassDesc();
		for (int i = 0; i < classDesc.getAllInstanceFields().size(); i++)
		{
			if (((FieldInfo) classDesc.getAllInstanceFields().get(i)).getName().equals(name))
				return snapshot.describeObject((Long) obj.getReferences().get(i));
		}
		return null;
	}

	/**
	 * Every reference held by the array is loaded and added, in array order.
	 */
	private void addArrayElements(ReferenceSet refSet, HeapItemDump array) throws IOException
	{
		for (Object refId : array.getReferences())
		{
			refSet.add(snapshot.loadObject((Long) refId));
		}
  }

	/**
	 * Walks a circular chain behind a sentinel header: it starts at header.next, follows next, and
	 * stops when it reaches the header object again (compared by reference), so the sentinel
	 * itself is never added. For header → a → b → c → header it adds the element fields of a, b
	 * and c.
	 */
	private void addLinkedElements(ReferenceSet refSet, InstanceDump obj) throws IOException
	{
		InstanceDump head = (InstanceDump) fieldValue(obj, "header");
		for (InstanceDump entry = (InstanceDump) fieldValue(head, "next"); entry != head;
				entry = (InstanceDump) fieldValue(entry, "next"))
		{
			refSet.add(fieldValue(entry, "element"));
    }
  }

	private void addHashEntries(ReferenceSet refSet, HeapItemDump map, boolean addKeys, boolean addValues) throws IOException
	{
		addTableEntries(refSet, map, addKeys, addValues, "key");
	}

	/**
	 * Each slot of the table array is described as the head of a chain, and next links are
	 * followed until a lookup yields null. keyFieldName lets the same walk read keys stored under
	 * another field, as the WeakHashMap case does by passing referent.
	 */
	private void addTableEntries(ReferenceSet refSet, HeapItemDump map, boolean addKeys, boolean addValues, String keyFieldName) throws IOException
	{
	    ArrayContent table = (ArrayContent) fieldValue((InstanceDump) map, "table");
	    for (Object tableRefObj : table.getReferences())
	    {
	        for (InstanceDump entry = (InstanceDump) snapshot.describeObject((Long) tableRefObj);
	             entry != null; entry = (InstanceDump) fieldValue(entry, "next"))
	        {
	            if (addKeys)
	            {
	                refSet.add(fieldValue(entry, keyFieldName));
	            }
	            if (addValues)
	            {
	                refSet.add(fieldValue(entry, "value"));
	            }
	        }
	    }
	}

	/**
	 * Visits the tree from the map's root field with an explicit stack instead of recursion. Left
	 * is pushed before right, so the right child is popped first. A null root adds nothing.
	 */
	private void addTreeEntries(ReferenceSet refSet, HeapItemDump map, boolean addKeys, boolean addValues) throws IOException
	{
	    InstanceDump root = (InstanceDump) map;
	    Stack s = new Stack();
	    InstanceDump r = (InstanceDump) fieldValue(root, "root");
	    if (r != null)
	       s.push(r);
	    while (!s.empty())
	    {
	        InstanceDump n = (InstanceDump) s.pop();
	        if (addKeys)
	            refSet.add(fieldValue(n, "key"));
	        if (addValues)
	            refSet.add(fieldValue(n, "value"));

	        InstanceDump left = (InstanceDump) fieldValue(n, "left");
	        if (left != null)
	            s.push(left);
	        InstanceDump right = (InstanceDump) fieldValue(n, "right");
	        if (right != null)
	            s.push(right);
    	}
	}

	public ReferenceSet collect(SettingsRequest request) throws IOException
	{
		// The set is created before the start object is examined, so it is returned even when no
		// walk matches.
		ReferenceSet refSet = snapshot.addSnapshot(true);
		HeapItemDump start = snapshot.describeObject(request.getTimestamp());
		// keys and values steer only the map walks; the set cases always pass keys only, because
		// set elements are the backing map's keys.
		boolean keys = request.isEnabled();
	    boolean values = request.isVerbose();
	    if (start.getKind() == TypeTag.INSTANCE_OF_CLASS)
	    {
	        InstanceDump startItem = (InstanceDump) start;
            // Names are compared exactly, so a subclass of any listed class matches no walk and
            // adds nothing.
            String className = startItem.resolveClassDesc().getName();
			if (className.equals("java.util.ArrayList") || className.equals("java.util.Vector"))
			    addArrayElements(refSet, fieldValue(startItem, "elementData"));
			else if (className.equals("java.util.LinkedList"))
			    addLinkedElements(refSet, startItem);
			else if (className.equals("java.util.TreeMap"))
			    addTreeEntries(refSet, startItem, keys, values);
			else if (className.equals("java.util.HashSet") || className.equals("java.util.LinkedHashSet"))
			    addHashEntries(refSet, fieldValue(startItem, "map"), true, false);
			else if (className.equals("java.util.TreeSet"))
			    addTreeEntries(refSet, fieldValue(startItem, "m"), true, false);
	        else if (className.equals("java.util.HashMap") || className.equals("java.util.Hashtable") ||
	                 className.equals("java.util.LinkedHashMap"))
	            addHashEntries(refSet, startItem, keys, values);
	        else if (className.equals("java.util.WeakHashMap"))
	            addTableEntries(refSet, startItem, keys, values, "referent");
	    }
	    else if (start.getKind() == TypeTag.OBJECT_ARRAY)
	        addArrayElements(refSet, start);
	    return refSet;
	}

}
