package com.zendeno.core.heap.walk;

import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.util.primitive.sets.LongSetView;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.ClassDump;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data.ValueHolder;
import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.data.LongRecord;
import com.zendeno.core.data.ReferenceKind;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.ReferenceSet;
import com.zendeno.core.data2.records.EntryRecord;
import com.zendeno.core.data2.records.ItemVisitor;
import com.zendeno.core.comm.event.ProgressState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.retrotranslator.runtime.java.lang._Long;

/** Utility functions to operate on references. */
public class ReferenceUtils {

	/** Size limit passed when creating long sets. */
	private static final int SIZE_LIMIT = 500000;

	/** Whether weakly referenced objects should be treated as strong objects. */
	private static final boolean KEEP_WEAK_REFS = Boolean.getBoolean("zendeno.keepWeaklyReferenced");
		/** Ignore stack references. */
	private static final boolean IGNORE_STACK_REFS = Boolean.getBoolean("zendeno.ignoreStackReferences");

	/** Filters out all excluded objects. */	
	public static HeapItemDump filterExcluded(AbstractHeapReader memoryReader, HeapItemDump item) throws IOException {
		// Works on a clone of the item and returns that clone. A null item gives null, and so does
		// a failed clone, after its stack trace is printed.
		try {
			if (item == null) {
				return null;
			}
			HeapItemDump fullObj = (HeapItemDump) item.clone();
			try {
				// Excluded references are overwritten with 0 rather than removed, so each slot
				// keeps its position and still lines up with its field or array index.
				ArrayList<Long> refs = (ArrayList) fullObj.getReferences();
				/* Correct excluded references in arrays. */
				if (fullObj.getKind() == TypeTag.OBJECT_ARRAY) {
					int refsCount = refs.size();
					for (int i = 0; i < refsCount; i++) {
						if (memoryReader.isExcluded(refs.get(i))) {
							refs.set(i, _Long.valueOf(0L));
						}
					}
				} else if (fullObj.getKind() == TypeTag.INSTANCE_OF_CLASS) {
					/* Correct excluded references in object instances. */
					ClassData classDesc = fullObj.resolveClassDesc();
					int objRefsCount = refs.size();
					for (int i = 0; i < objRefsCount; i++) {
						// Slot i of the reference list is matched to the i-th entry of
						// getAllInstanceFields, so both lists must share one order. Only
						// object-typed fields are rewritten; primitive values are left as they
						// are.
						FieldInfo fi = (FieldInfo) classDesc.getAllInstanceFields().get(i);
						if (fi.isObjectType()) {
							if (memoryReader.isExcluded(refs.get(i))) {
								refs.set(i, _Long.valueOf(0L));
							}
						}
					}
				} else if (fullObj.getKind() == TypeTag.CONCRETE_CLASS) {
					ClassDump classDump = (ClassDump) fullObj;
					/* Correct excluded references in static fields. */
					ClassData classDesc = fullObj.resolveClassDesc();
					int staticRefsCount = refs.size();
					for (int i = 0; i < staticRefsCount; i++) {
						// Static slots pair with getStaticFields by position, in the same way as
						// instance fields.
						FieldInfo staticInfo = (FieldInfo) classDesc.getStaticFields().get(i);
						if (staticInfo.isObjectType()) {
							if (memoryReader.isExcluded(refs.get(i))) {
								refs.set(i, _Long.valueOf(0L));
							}
						}
					}
					/* Exclude methods of classes that shall be excluded. */
					Iterator<LongRecord> methodIter = classDump.getMethods().iterator();
					while (methodIter.hasNext()) {
						LongRecord currentMethod = (LongRecord) methodIter.next();
						if (memoryReader.isExcluded(currentMethod.getValue())) {
							methodIter.remove();
						}
					}
					/* Exclude fields of classes that shall be excluded. */
					Iterator<ValueHolder> fieldIter = classDump.getFields().iterator();
					while (fieldIter.hasNext()) {
						ValueHolder currentField = (ValueHolder) fieldIter.next();
						if (memoryReader.isExcluded(currentField.getValue())) {
							fieldIter.remove();
						}
					}
					/* Clear the class reference if it is excluded. */
					if (classDump.getClassRef() != null && memoryReader.isExcluded(classDump.getClassRef().getValue())) {
						classDump.getClassRef().setValue(0L);
					}
				}
			} catch (IndexOutOfBoundsException ioobe) {
				// A length mismatch between the references and the field lists stops the rewriting
				// early. The partly filtered clone is still returned.
				ioobe.printStackTrace();
			}
			return fullObj;
		} catch (CloneNotSupportedException e){
			e.printStackTrace();
			return null;
		}
	}
	
	/** Maps the classes by their component type, adding synthetic array classes if too few were found. */
	public static Map<TypeTag, ClassData> mapRootsByKind(HeapIndex<ClassData> index) {
		// Array classes are keyed by their component tag and java.lang.Class by CONCRETE_CLASS. A
		// later class with the same tag replaces an earlier one.
		Map<TypeTag, ClassData> resultMap = new HashMap<TypeTag, ClassData>();
		for (ClassData classDesc : index.values()) {
			TypeTag component = classDesc.getComponentType();
			if (component != null) {
				resultMap.put(component, classDesc);
			} else {
				if (classDesc.getName().equals("java.lang.Class")) {
					resultMap.put(TypeTag.CONCRETE_CLASS, classDesc);
				}
			}
		}
		// With fewer than three entries, synthetic array classes are created for every primitive
		// tag, replacing any entry already under that tag. If exactly one entry was found,
		// OBJECT_ARRAY is replaced or added as well. For example, a lone java.lang.Class entry
		// ends up as ten entries.
		if (resultMap.size() < 3) {
			if (resultMap.size() == 1) {
				addRoot(resultMap, index, TypeTag.OBJECT_ARRAY);
			}
			addRoot(resultMap, index, TypeTag.BOOLEAN_ARRAY);
			addRoot(resultMap, index, TypeTag.BYTE_ARRAY);
			addRoot(resultMap, index, TypeTag.CHAR_ARRAY);
			addRoot(resultMap, index, TypeTag.SHORT_ARRAY);
			addRoot(resultMap, index, TypeTag.INT_ARRAY);
			addRoot(resultMap, index, TypeTag.LONG_ARRAY);
			addRoot(resultMap, index, TypeTag.FLOAT_ARRAY);
			addRoot(resultMap, index, TypeTag.DOUBLE_ARRAY);
		}
		return resultMap;
	}
	
	/**
	 * The synthetic class goes into both the map and the index under its own class id, so later
	 * lookups by id find it.
	 */
	public static void addRoot(Map<TypeTag, ClassData> map, HeapIndex<ClassData> index, TypeTag tag) {
		ClassData classDesc = new ClassData(tag);
		map.put(tag, classDesc);
		index.put(classDesc.getClassId(), classDesc);
	}
	
	/** Adds instance records for the class objects of the classes in the snapshots. */
	public static void notifyFreed(AbstractHeapReader memoryReader) throws IOException {
		// Classes of the first snapshot are recorded first. The second loop adds only classes
		// missing from that set, so no class object gets two INSTANCES records. Classes without a
		// loaded ClassDump are skipped.
		Set<ClassData> currentClasses = memoryReader.getSnapshotAt(0).classes();
		for (ClassData ci: currentClasses) {
			if (ci != null) {
				ClassDump clsDump = (ClassDump) memoryReader.getLoadedObjects().get(ci);
				if (clsDump != null) {
					memoryReader.addRecord(new EntryRecord(ReferenceKind.INSTANCES, clsDump.getObjectId()));
				}
			}
		}
		for (ClassData ci: memoryReader.getSnapshot().classes()) {
			if (ci != null) {
				if (!currentClasses.contains(ci)) {
					ClassDump clsDump = (ClassDump) memoryReader.getLoadedObjects().get(ci);
					if (clsDump != null) {
						memoryReader.addRecord(new EntryRecord(ReferenceKind.INSTANCES, clsDump.getObjectId()));
					}
				}
			}
		}
	}

	/** Removes all objects that are not reachable from the roots and returns the reachable ones. */
	public static ReferenceSet retainReachable(AbstractHeapReader memoryReader, LongSetView removedIds) throws IOException {
		// After the walk, every id of this first snapshot that was not visited is removed from the
		// current snapshot and added to removedIds when that is given. This set is disposed at the
		// end.
		ReferenceSet possiblyUnreferenced = memoryReader.getSnapshotAt(0);
		ReferenceSet reachable = ReferenceSet.create(0, false, memoryReader);
		int total = memoryReader.getSize();
		final StoreBase queue = StoreFactory.createStore(memoryReader.getIdSize());
		final LongSetView visited = StoreFactory.createLongSet(memoryReader.getIdSize(), SIZE_LIMIT, total);
		List<EntryRecord> records = memoryReader.getRecords();
		for (EntryRecord record: records) {
			// Every root record seeds the walk, except stack roots when
			// zendeno.ignoreStackReferences is set. visited.add is true only for a new id, so
			// each id is queued once.
			if (IGNORE_STACK_REFS && record.getKind().isStackRoot()) {
				continue;
			}
			long objectid = record.getObjectId();
			if (visited.add(objectid)) {
				queue.add(objectid);
			}
		}
		ItemVisitor visitor = new ItemVisitor() {
				public void visitItem(HeapItemDump parentObj, long referent, boolean isWeak) throws IOException {
					// Weak references are not followed unless zendeno.keepWeaklyReferenced is
					// set.
					if (!keepsWeakRefs() && isWeak) {
						return;
					}
					if (!visited.contains(referent)) {
						visited.add(referent);
						queue.add(referent);
					}
				}
			};
		Set<ClassData> loadedClasses = new HashSet<ClassData>();
		long progress = 0;
		while (!queue.isEmpty()) {
			// The most recently queued id is taken next, which makes the walk depth-first.
			HeapItemDump currentItem = memoryReader.loadObjectWith(queue.removeAt(queue.size() - 1), visitor);
			if (currentItem != null) {
				// The class object is queued the first time any instance of its class is loaded.
				// This keeps a class reachable through its instances.
				if (loadedClasses.add(currentItem.resolveClassDesc())) {
					ClassDump clsDump = (ClassDump) memoryReader.getLoadedObjects().get(currentItem.resolveClassDesc());
					if (clsDump != null) {
						if (visited.add(clsDump.getObjectId())) {
							queue.add(clsDump.getObjectId());
						}
					}
				}
				// Percentage of all objects loaded so far: with a total of 200, the 50th item
				// reports 25.
				memoryReader.reportProgress(ProgressState.REMOVING_UNREFERENCED, ++progress * 100 / total);
				// Only items that register accepts are returned as reachable, but every loaded
				// item is still processed.
				if (memoryReader.register(currentItem, true, true)) {
					reachable.add(currentItem);
				}
				memoryReader.processObject(currentItem, false);
			}
		}
		LongIterator iter = possiblyUnreferenced.cursor();
		while (iter.hasNext()) {
			long id = iter.next();
			if (!visited.contains(id)) {
				memoryReader.getSnapshot().remove(id);
				if (removedIds != null) {
					removedIds.add(id);
				}
			}
		}
		possiblyUnreferenced.dispose();
		return reachable;
	}
	
	/**
	 * Calculates the total size of the objects identified by the given ids
	 * and of all objects strongly reachable from them.
	 * 
	 * @param ids The ids to start the iteration from.
	 * @param reader The reader to load the objects with.
	 * @return The summed shallow sizes of the objects and all objects referenced by them.
	 */
	public static long computeSize(LongIterator ids, AbstractHeapReader reader) throws IOException {
		return sumSizes(ids, reader, null);
	}
	
	private static long sumSizes(LongIterator ids, AbstractHeapReader reader, final LongSetView excluded) throws IOException {
		// When an excluded set is passed, it doubles as the visited set. Ids already in it are
		// neither queued nor counted, and the set grows during the walk.
		final LongSetView visited = excluded != null? excluded: StoreFactory.createSet(reader.getIdSize());
		/* Use a stack for depth-first traversal (with no danger of StackOverflowExceptions). */
		final StoreBase queue = StoreFactory.createStore(reader.getIdSize());
		while(ids.hasNext()) {
    		long id = ids.next();
			if (visited.add(id)) {
        		queue.add(id);
        	}
		}
		long retained = 0;
		ItemVisitor visitor = new ItemVisitor() {
			public void visitItem(HeapItemDump referrer, long referent, boolean isWeak) throws IOException {
				// Null ids and weak references are never followed here, whatever
				// zendeno.keepWeaklyReferenced says. Each object's shallow size is counted at
				// most once.
				if (referent == 0 || isWeak) {
					return;
				}
				if (visited.add(referent)) {
					queue.add(referent);
				}
			}
		};
		while (!queue.isEmpty()) {
			HeapItemDump currentObj = reader.loadObjectWith(queue.removeAt(queue.size() - 1), visitor);
            if (currentObj != null) {
                retained += currentObj.getShallowSize();
            }
            reader.flushOutput();
		}
		return retained;
	}
	
	/** Calculates the retained size of the given set of objects. */
	public static long sumExclusive(final ReferenceSet refs, AbstractHeapReader reader) throws IOException {
		// A single object takes the value stored on its entry instead of walking the heap.
		if (refs.getCount() + refs.getCollectedCount() == 1) {
			return reader.getEntry(refs.cursor().next()).getValue();
		}
		int total = reader.getSize();
        final StoreBase queue = StoreFactory.createStore(reader.getIdSize());
        final LongSetView candidates = StoreFactory.createLongSet(reader.getIdSize(), SIZE_LIMIT, total);
        List<EntryRecord> records = reader.getRecords();
        // The first pass marks everything reachable from the roots without passing through an
        // object of refs. INSTANCES records are not used as roots here.
        for (EntryRecord record: records) {
        	if (record.getKind() == ReferenceKind.INSTANCES) {
        		continue;
        	}
        	long objectid = record.getObjectId();
        	if (refs.contains(objectid)) {
        		continue;
        	}
        	if (candidates.add(objectid)) {
        		queue.add(objectid);
        	}
        }
        ItemVisitor visitor = new ItemVisitor() {
    			public void visitItem(HeapItemDump referrer, long referent, boolean isWeak) throws IOException {
    				if (!keepsWeakRefs() && isWeak) {
    					return;
    				}
    				if (!refs.contains(referent)) {
    					if (candidates.add(referent)) {
        					queue.add(referent);
        				}
    				}
    			}
    		};
    	long progress = 0;
		while (!queue.isEmpty()) {
			HeapItemDump currentObj = reader.loadObjectWith(queue.removeAt(queue.size() - 1), visitor);
            if (currentObj != null) {
            	// An object outside refs also keeps its class object alive, so a class referenced
            	// this way is not counted as retained.
            	if (currentObj.getKind() != TypeTag.CONCRETE_CLASS && currentObj.resolveClassDesc() != null) {
    				ClassDump classDump = (ClassDump) reader.getLoadedObjects().get(currentObj.resolveClassDesc());
            		if (classDump != null) {
            			visitor.visitItem(currentObj, classDump.getObjectId(), false);
            		}
            	}
            }
            reader.reportProgress(ProgressState.CALCULATING_RETAINED_SIZE, ++progress * 100 / total);
		}
		reader.reportProgress(ProgressState.CALCULATING_RETAINED_SIZE, -1);
		// Only objects reachable from refs and not marked by the first pass are summed. For
		// example, if A in refs points to B, and a root also reaches B by another path, B is not
		// counted.
		return sumSizes(refs.cursor(), reader, candidates);
	}
	
	static boolean keepsWeakRefs() {
		return KEEP_WEAK_REFS;
	}
}
