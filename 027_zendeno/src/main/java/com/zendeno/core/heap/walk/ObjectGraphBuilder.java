/*
 * Derives reference statistics and reference-based object sets from a heap snapshot. Every walk
 * funnels through visitObject, which turns an object's outgoing references into visitRef calls
 * tagged with a HeapRef of reference kind, declaring class and field index. RefVisitor subclasses
 * decide, through accepts, admit and emit, which references count and what is done with them.
 * MapVisitor and PerObjectVisitor accumulate ItemCounter entries keyed by HeapRef for buildStats
 * and buildReport, while ListVisitor and SingleRootVisitor add objects to a new reference set for
 * findReachable. The reverse walks fetch referrers from the reader's getCursor and then visit each
 * referrer forward, keeping only references that point back at the current object.
 */
package com.zendeno.core.heap.walk;

import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.primitive.sets.LongSetView;
import com.zendeno.core.store.cache.IdCache;
import com.zendeno.core.store.cache.IteratorCursor;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.message.Direction;
import com.zendeno.core.comm.message.ReferrersRequest;
import com.zendeno.core.comm.message.FlagMessage;
import com.zendeno.core.comm.reply.ItemListResponse;
import com.zendeno.core.comm.reply.Response;
import com.zendeno.core.data.ClassDump;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.data.HeapRef;
import com.zendeno.core.data.ValueHolder;
import com.zendeno.core.data.ItemCounter;
import com.zendeno.core.data.LongRecord;
import com.zendeno.core.data.ReferenceKind;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.records.EntryRecord;
import com.zendeno.core.data2.ReferenceSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ObjectGraphBuilder
{
    private AbstractHeapReader snapshot;
    /**
     * Supplies referrersOf to PerObjectVisitor and SingleRootVisitor when an object array's
     * contents must be expanded without flatten.
     */
    private IdCache idCache = new IdCache();

	public ObjectGraphBuilder(AbstractHeapReader snapshot)
	{
		this.snapshot = snapshot;
	}

	/**
	 * An instance yields one visitRef per object-typed field, with that field's index in the full
	 * field list. An object array is reported once with a null reference id, which leaves the
	 * visitor to expand or skip its elements. A class object goes through visitInstanceFields.
	 * Other kinds, such as primitive arrays, produce no calls.
	 */
	private void visitObject(RefVisitor visitor, long objectId) throws IOException
	{
		HeapItemDump loadedObject = snapshot.loadObject(objectId);
		switch (loadedObject.getKind())
		{
			case INSTANCE_OF_CLASS:
				{
					ClassData classDesc = loadedObject.resolveClassDesc();
					ArrayList fields = classDesc.getAllInstanceFields();
					ArrayList values = loadedObject.getReferences();
					for (int i = 0; i < fields.size(); i++)
					{
						if (((FieldInfo) fields.get(i)).isObjectType())
							visitor.visitRef(ReferenceKind.INSTANCE_FIELD, classDesc.getClassId(), i, loadedObject, (Long) values.get(i));
					}
				}
				break;
			case OBJECT_ARRAY:
				{
					visitor.visitRef(ReferenceKind.CLASS_ARRAY_CONTENT, 0, 0, loadedObject, null);
				}
				break;
			case CONCRETE_CLASS:
				{
					ClassDump item = (ClassDump) loadedObject;
					visitInstanceFields(visitor, item);
				}
				break;
		}
	}

	/**
	 * Counts references from the objects of the given set into objectSet (or into anything when
	 * objectSet is null), with one ItemCounter per distinct HeapRef. The snapshot parameter hides
	 * the reader field, so this.snapshot is written wherever the reader is meant.
	 */
	private Map<HeapRef, ItemCounter> collectRefs(ReferenceSet snapshot, final ReferenceSet objectSet, boolean groupByClass) throws IOException
	{
	    Map<HeapRef, ItemCounter> referrerMap = new HashMap<HeapRef, ItemCounter>();
	    RefVisitor refVisitor = new MapVisitor(referrerMap, groupByClass)
	    {
	        public boolean accepts(long id)
	        {
	            return objectSet == null || objectSet.contains(id);
	        }

            // For array contents with no filter, every element is iterated. With a filter, only
            // the accepted ids are copied into a set view, and that view's cursor is iterated.
            protected LongIterator refIterator(HeapItemDump obj)
            {
                assert obj.getKind() == TypeTag.OBJECT_ARRAY;
                if (objectSet == null)
                    return new IteratorCursor(obj.getReferences().iterator());
                else
                {
                    LongSetView objSubset = StoreFactory.createSetView(ObjectGraphBuilder.this.snapshot.getIdSize());
                    for (Long id: (ArrayList<Long>) (ArrayList) obj.getReferences())
                    {
                        long objId = id;
                        if (accepts(objId))
                            objSubset.add(objId);
                    }
                    return objSubset.cursor();
                }
            }
        };
        // count the number of classes that we have to iterate through
        // and the number of objects
        Collection<ClassData> classes;
        // total counts every progress step, so the reported percentage never exceeds 100. For
        // example, 150 objects and 50 classes give a total of 200, and the 50th step reports 25.
        int total;
        if (objectSet != null)
        {
            classes = this.snapshot.getClasses().values();
            total = snapshot.size() + classes.size();
        }
        else
        {
            classes = (Collection<ClassData>) snapshot.classes();
            total = snapshot.size() + classes.size();
        }
        long currentIndex = 0;

        // With a filter, the reader's base set is walked first as well, and its size is added to
        // total before that loop starts.
        if (objectSet != null)
        {
        	total += this.snapshot.getSnapshot().size();
        	LongIterator cursor = this.snapshot.getSnapshot().cursor();
            while (cursor.hasNext())
            {
                long id = cursor.next();
                this.snapshot.reportProgress(ProgressState.COLLECTING_DATA, (++currentIndex) * 100 / total);

                visitObject(refVisitor, id);
            }
        }

        // process the other objects
	    LongIterator cursor = snapshot.cursor();
	    while (cursor.hasNext())
	    {
            long objectId = cursor.next();
            this.snapshot.reportProgress(ProgressState.COLLECTING_DATA, (++currentIndex) * 100 / total);
	        visitObject(refVisitor, objectId);
	    }

        // process the classes
	    for (ClassData classDesc: classes)
	    {
	        // Classes without a loaded class object are skipped and do not advance progress.
	        ClassDump item = (ClassDump) this.snapshot.getLoadedObjects().get(classDesc);
	        if (item != null)
	        {
	            this.snapshot.reportProgress(ProgressState.COLLECTING_DATA, (++currentIndex) * 100 / total);
	            visitInstanceFields(refVisitor, item);
	        }
		}
        return finishEntries(referrerMap);
	}

	/**
	 * Calls resetFilter on every accumulated counter and returns the same map.
	 */
	private Map<HeapRef, ItemCounter> finishEntries(Map<HeapRef, ItemCounter> referrerMap)
	{
	    Iterator<ItemCounter> iterator = referrerMap.values().iterator();
	    while (iterator.hasNext())
	    {
			iterator.next().resetFilter();
        }

 	    return referrerMap;
    }

    /**
     * Reports a class object's outgoing references in a fixed order. First come the object-typed
     * static fields, indexed by position in the static-field list. Then each getMethods entry is
     * reported as CONSTANT and each getFields entry as INTERFACES. Last comes the class reference
     * as CLASS_LOADER. These last three always use index 0.
     */
    private void visitInstanceFields(RefVisitor refVisitor, ClassDump item) throws IOException
    {
        ClassData classDesc = item.resolveClassDesc();
        ArrayList fields = classDesc.getStaticFields();
        ArrayList values = item.getReferences();

        for (int i = 0; i < fields.size(); i++)
        {
        	if (((FieldInfo) fields.get(i)).isObjectType())
        		refVisitor.visitRef(ReferenceKind.STATIC_FIELD, classDesc.getClassId(), i, item, (Long) values.get(i));
        }
        Iterator it = item.getMethods().iterator();
        while (it.hasNext())
        {
        	refVisitor.visitRef(ReferenceKind.CONSTANT, classDesc.getClassId(), 0, item, ((LongRecord) it.next()).getValue());
        }
        it = item.getFields().iterator();
        while (it.hasNext())
        {
        	refVisitor.visitRef(ReferenceKind.INTERFACES, classDesc.getClassId(), 0, item, ((ValueHolder) it.next()).getValue());
        }
        refVisitor.visitRef(ReferenceKind.CLASS_LOADER, classDesc.getClassId(), 0, item, item.getClassRef().getValue());
    }

    /**
     * localID is usually a visitor's reused scratch HeapRef, which is overwritten on the next
     * visit. A new entry is therefore stored under a fresh copy, so later visits cannot change a
     * key already inside the map.
     */
    private static ItemCounter getOrCreateEntry(HeapRef localID, Map<HeapRef, ItemCounter> referrerMap)
    {
        ItemCounter entry = referrerMap.get(localID);
        if (entry == null)
        {
            entry = new ItemCounter(localID.getKind(), localID.getTargetId(), localID.getIndex());
            referrerMap.put(new HeapRef(localID.getKind(), localID.getTargetId(), localID.getIndex()), entry);
        }
        return entry;
    }

	/**
	 * Walks the whole snapshot at timestamp without grouping, so each admitted reference
	 * accumulates its loaded target under the HeapRef of the slot holding it.
	 */
	public Response buildStats(int timestamp) throws IOException
	{
		Map<HeapRef, ItemCounter> referrerMap = collectRefs(snapshot.getSnapshotAt(timestamp), null, false);
		return new ItemListResponse(new ArrayList<ItemCounter>(referrerMap.values()));
    }

	/**
	 * For each object in the chosen snapshot, its referrers are looked up and each referrer is
	 * visited forward with a visitor that accepts only references to that object. The request flag
	 * becomes the visitor's flatten setting. With the flag set, the referrer is accumulated
	 * instead of the target and repeated slots are not suppressed.
	 */
	public Response buildReport(FlagMessage request) throws IOException
	{
		LongSetView liveObjs = StoreFactory.createSetView(snapshot.getIdSize());
		Map<HeapRef, ItemCounter> referrerMap = new HashMap<HeapRef, ItemCounter>();

		ReferenceSet snapshot = this.snapshot.getSnapshotAt(request.getSnapshotIndex());
		boolean includeWeak = request.isFlag();
		PerObjectVisitor visitor = new PerObjectVisitor(referrerMap, includeWeak);
		int total = snapshot.size();
		long currentIndex = 0;
        LongIterator cursor = snapshot.cursor();
        while (cursor.hasNext())
        {
            long id = cursor.next();
            visitor.startObject(id);
            this.snapshot.reportProgress(ProgressState.COLLECTING_DATA, (++currentIndex) * 100 / total);

            LongIterator referrers = this.snapshot.getCursor(id, true);
            while (referrers.hasNext())
            {
                long referrer = referrers.next();
                // A referrer id of 1 is not visited as an object; instead the target is remembered
                // in liveObjs and counted later through the reader's records.
                if (referrer == 1)
                  liveObjs.add(id);
                else
                  visitObject(visitor, referrer);
            }
		}
		// rootRef is refilled for each record and copied by getOrCreateEntry before storing.
		// Entries are keyed by the record's reference kind with class id 0 and index 0, so all
		// records of one kind share a single counter.
		HeapRef rootRef = new HeapRef();
		Collection<EntryRecord> records = this.snapshot.getRecords();
		for (EntryRecord record: records)
		{
		    long objectId = record.getObjectId();
		    if (liveObjs.contains(objectId))
		    {
		    	// With the flag set, no object is loaded and null is passed to accumulate.
		    	HeapItemDump loadedItem = includeWeak ? null : this.snapshot.loadObject(objectId);
		        ItemCounter entry = getOrCreateEntry(rootRef.set(record.getReferenceKind(), _Long.valueOf(0L), 0), referrerMap);
		        entry.accumulate(true, loadedItem, this.snapshot.getIdSize());
		    }
		}

		finishEntries(referrerMap);

		return new ItemListResponse(new ArrayList<ItemCounter>(referrerMap.values()));
	}

	/**
	 * Builds a new reference set from the chosen snapshot. INCOMING visits each object's
	 * referrers, and OUTGOING visits each object and class and keeps the objects they reference.
	 * In both cases, only references whose HeapRef is in request.getReferrers() pass admit.
	 */
	public ReferenceSet findReachable(ReferrersRequest request) throws IOException
	{
		ReferenceSet currentSnapshot = snapshot.getSnapshotAt(request.getSnapshotIndex());
		int total = currentSnapshot.size();
		long currentIndex = 0;
		ReferenceSet newSnapshot;

		if (request.getDirection() == Direction.INCOMING)
		{
            // With recursive set, the visitor flattens, and every admitted referrer is added.
            // Without it, the root itself is added once, at its first admitted reference, because
            // accepts stops matching after the first emit.
            newSnapshot = snapshot.addSnapshot(request.isRecursive());
            RefVisitor visitor = new SingleRootVisitor(request.isRecursive(), newSnapshot, request.getReferrers());
            LongIterator cursor = currentSnapshot.cursor();
	        while (cursor.hasNext())
	   	    {
	            snapshot.reportProgress(ProgressState.CREATING_DATA_SET, (++currentIndex) * 100 / total);
	   	    	long id = cursor.next();
	   		    ((SingleRootVisitor) visitor).startRoot(id);
	   		    LongIterator refs = snapshot.getCursor(id, true);
		        while (refs.hasNext())
		   	    {
		            long refId = refs.next();
			    	// Referrer id 1 is not an object to visit and is passed over.
			    	if (refId == 1)
			    	  continue;
			    	visitObject(visitor, refId);
    		    }
	    	}
        }
		else
		{
            // Classes are walked after the objects, so their count joins total for progress.
            total += currentSnapshot.classes().size();
            newSnapshot = snapshot.addSnapshot(true);
            RefVisitor visitor = new ListVisitor(false, newSnapshot, request.getReferrers());
            LongIterator cursor = currentSnapshot.cursor();
   	        while (cursor.hasNext())
   	        {
   	            snapshot.reportProgress(ProgressState.CREATING_DATA_SET, (++currentIndex) * 100 / total);
   	        	visitObject(visitor, cursor.next());
       	    }

            Iterator<ClassData> iterator = currentSnapshot.classes().iterator();
            while (iterator.hasNext())
            {
	            snapshot.reportProgress(ProgressState.CREATING_DATA_SET, (++currentIndex) * 100 / total);
            	ClassData classDesc = (ClassData) iterator.next();
            	// Only classes that have a loaded class object are visited.
            	ClassDump item = (ClassDump) snapshot.getLoadedObjects().get(classDesc);
            	if (item != null)
		        {
		            visitObject(visitor, item.getObjectId());
		        }
		    }
		}
		return newSnapshot;
    }

	/**
	 * Base visitor. visitRef filters a reference in two stages, accepts on the target id and admit
	 * on the slot. It then emits either the target or, with flatten, the source object.
	 */
	private abstract class RefVisitor
    {
		public RefVisitor(boolean countAll)
        {
            this.flatten = countAll;
        }

        protected abstract boolean accepts(long objectId);

        protected abstract boolean admit(HeapRef localID);
        protected abstract LongIterator refIterator(HeapItemDump loadedObject);
        protected abstract void emit(HeapRef localID, HeapItemDump item);
		/**
		 * One HeapRef is refilled on every visitRef call, so its contents hold only until the next
		 * call.
		 */
		private HeapRef scratch = new HeapRef();
		protected boolean flatten;

        /**
         * A null refID marks an object array's content, so accepts is skipped for it. Without
         * flatten, each element id from refIterator is loaded and emitted under the same slot.
         * With flatten, the source object is emitted once per admitted slot and array contents are
         * not expanded. Targets that load as null are dropped. For example, an object with two
         * object fields emits both targets without flatten and itself twice with it.
         */
        public void visitRef(ReferenceKind type, long classDescID, int fieldIndex,
                HeapItemDump srcObject, Long refID) throws IOException
        {
        	if (refID == null || accepts(refID.longValue()))
        	{
        		scratch.set(type, _Long.valueOf(classDescID), fieldIndex);
                if (admit(scratch))
                {
                    if (flatten || refID != null)
                    {
                        HeapItemDump refObject = flatten ? srcObject : snapshot.loadObject(refID.longValue());
                        if (refObject != null)
                        	emit(scratch, refObject);
                    }
                    else
                    {
                        LongIterator cursor = refIterator(srcObject);
                        while (cursor.hasNext())
                        {
                            HeapItemDump refObject = snapshot.loadObject(cursor.next());
                            if (refObject != null)
                            	emit(scratch, refObject);
                        }
                    }
            	}
        	}
        }
    }

	/**
	 * Accumulates every admitted reference into the target map, one ItemCounter per HeapRef.
	 * isCounting supplies accumulate's first argument, so subclasses can change it.
	 */
	private abstract class MapVisitor extends RefVisitor
    {
        protected Map<HeapRef, ItemCounter> target;

        public MapVisitor(Map<HeapRef, ItemCounter> target, boolean groupByClass)
        {
            super(groupByClass);
            this.target = target;
        }

        protected boolean admit(HeapRef localID)
        {
        	return true;
        }

        protected void emit(HeapRef localID, HeapItemDump item)
        {
            ItemCounter entry = getOrCreateEntry(localID, target);
            entry.accumulate(isCounting(), item, snapshot.getIdSize());
        }

        protected boolean isCounting()
        {
            return true;
        }
    }

    /**
     * A single instance is reused across objects in buildReport. startObject must run before each
     * object's referrers are visited, so that accepts and refIterator match that object and,
     * without flatten, the seen-slot set is emptied.
     */
    private class PerObjectVisitor extends MapVisitor
    {
        private long objectId;
        private Set<HeapRef> localIDs;

        public PerObjectVisitor(Map<HeapRef, ItemCounter> target, boolean groupByClass)
        {
            super(target, groupByClass);
            this.localIDs = new HashSet();
        }

        public RefVisitor startObject(long id)
        {
            this.objectId = id;
            if (!flatten)
                localIDs.clear();
            return this;
        }

        protected boolean accepts(long id)
        {
            return id == objectId;
        }

        /**
         * Without flatten, a slot passes only the first time it is seen for the current object,
         * because HashSet.add returns false for duplicates. For example, two referrers holding the
         * target in the same field give one count.
         */
        protected boolean admit(HeapRef localID)
        {
            return flatten || localIDs.add(localID);
        }

        protected LongIterator refIterator(HeapItemDump loadedObject)
        {
            return idCache.referrersOf(objectId);
        }

        protected boolean isCounting()
        {
            return flatten;
        }
    }

    /**
     * Used once per root in the INCOMING walk. startRoot resets hasEmitted and sets the root, and
     * emit records that something was added.
     */
    private class SingleRootVisitor extends ListVisitor
    {
        private long rootId;
        private boolean hasEmitted;

        public SingleRootVisitor(boolean findAll, ReferenceSet target, Set<HeapRef> domain)
        {
            super(findAll, target, domain);
        }

        public void startRoot(long id)
        {
            this.hasEmitted = false;
            this.rootId = id;
        }

        protected void emit(HeapRef localID, HeapItemDump item)
        {
            hasEmitted = true;
            super.emit(localID, item);
        }

        protected LongIterator refIterator(HeapItemDump loadedObject)
        {
            return idCache.referrersOf(rootId);
        }

        /**
         * Without flatten, matching stops after the first emit, so a root is added at most once
         * per startRoot.
         */
        protected boolean accepts(long id)
        {
            return (!hasEmitted || flatten) && rootId == id;
        }
    }

    /**
     * Adds each emitted object to the target set. Any target id is accepted, but only slots listed
     * in domain are admitted.
     */
    private class ListVisitor extends RefVisitor
    {
        private ReferenceSet target;
        private Set<HeapRef> domain;

        public ListVisitor(boolean findAll, ReferenceSet target, Set<HeapRef> domain)
        {
            super(findAll);
            this.target = target;
            this.domain = domain;
        }

        protected void emit(HeapRef localID, HeapItemDump item)
        {
            this.target.add(item);
        }

        protected boolean accepts(long id)
        {
            return true;
        }

        protected boolean admit(HeapRef localID)
        {
            return domain.contains(localID);
        }

        /**
         * Expands an object array into all of its element ids.
         */
        protected LongIterator refIterator(HeapItemDump loadedObject)
        {
            assert loadedObject.getKind() == TypeTag.OBJECT_ARRAY;
            return new IteratorCursor(loadedObject.getReferences().iterator());
        }
    }
}
