/*
 * Walks the object reference graph of a heap snapshot held in HeapAnalysis breadth-first, using an
 * IntQueue, a visited bit set and EdgeVisitor callbacks passed to forEachReference. Reachability
 * always starts from the snapshot's pending references. Retained size or dominated objects of a
 * multi-object page are found in two steps. First everything reachable from those references is
 * marked while a given set is avoided, then the walk starts from the page's objects through what
 * is left unmarked. Single objects use the snapshot's precomputed retained size or its dominator
 * tree instead. The class also matches class-name patterns, including array patterns, against the
 * class store, and fills in one representative class per heap object kind.
 */
package com.zendeno.core.e.heapquery;

import com.zendeno.core.engine.Analyses;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.engine.TelemetryRecord;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.engine.storage.array.IntQueue;
import com.zendeno.core.io.tree.DominatorTree;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.ConstantRef;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.SimpleLongValue;
import com.zendeno.core.util.intset.BitSetIntSet;
import com.zendeno.core.util.intset.IntSet;
import com.zendeno.core.util.filecollection.BlockStore;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ObjectGraphWalker {
	/**
	 * Read once when the class loads; Boolean.getBoolean is true only when the property's value is
	 * "true", ignoring case.
	 */
	public static final boolean IGNORE_STACK_REFERENCES = Boolean.getBoolean("zendeno.ignoreStackReferences");
	
	private final HeapAnalysis snapshot;
	
	
	public ObjectGraphWalker(HeapAnalysis snapshot) {
		this.snapshot = snapshot;
	}

	/**
	 * Fills the map with one class per array kind and one for CLASS, and returns whether
	 * java.lang.Class was resolved in heap mode. A java.lang.Class with a nonzero super id is
	 * taken at once and sets heapMode. Otherwise the last one seen is used as a fallback, and
	 * heapMode is set only if there was exactly one. If fewer than 3 kinds are mapped, synthetic
	 * array classes are added. For example, a map holding only CLASS gains OBJECT_ARRAY plus the
	 * eight primitive kinds, giving 10 entries.
	 */
	public boolean collectRepresentatives(Map<HeapObjectType, ClassInfo> representatives) {
		boolean heapMode = false;

		int slashBoot = 0;
		ClassInfo maxBoot = null;

		for (ClassInfo next : snapshot.getClassStore().all()) {
			HeapObjectType objectType = next.getArrayKind();

			if (objectType != null) {
				representatives.put(objectType, next);
				continue;
			}

			if (next.getClassName().equals("java.lang.Class")) {
				maxBoot = next;
				slashBoot++;
				if (next.getSuperId() != 0) {
					heapMode = true;
					representatives.put(HeapObjectType.CLASS, next);
				}
			}
		}
		
		if (representatives.get(HeapObjectType.CLASS) == null && maxBoot != null) {
			representatives.put(HeapObjectType.CLASS, maxBoot);
			if (slashBoot == 1) {
				heapMode = true;
			}
		}

		// Because put replaces any existing entry for a kind, a real class already mapped for one
		// of these kinds is overwritten by the synthetic one.
		if (representatives.size() < 3) {
			if (representatives.size() == 1) {
				addSyntheticObject(representatives, HeapObjectType.OBJECT_ARRAY);
			}
			addSyntheticObject(representatives, HeapObjectType.BOOLEAN_ARRAY);
			addSyntheticObject(representatives, HeapObjectType.BYTE_ARRAY);
			addSyntheticObject(representatives, HeapObjectType.CHAR_ARRAY);
			addSyntheticObject(representatives, HeapObjectType.SHORT_ARRAY);
			addSyntheticObject(representatives, HeapObjectType.INT_ARRAY);
			addSyntheticObject(representatives, HeapObjectType.LONG_ARRAY);
			addSyntheticObject(representatives, HeapObjectType.FLOAT_ARRAY);
			addSyntheticObject(representatives, HeapObjectType.DOUBLE_ARRAY);
		}

		return heapMode;
	}

	/**
	 * The synthetic class is registered in the class store under its own id as well, so later
	 * lookups through the store find it.
	 */
	public void addSyntheticObject(Map<HeapObjectType, ClassInfo> map, HeapObjectType type) {
		ClassInfo info = new ClassInfo(type);
		map.put(type, info);
		snapshot.getClassStore().put(info.getClassId(), info);
	}

	/**
	 * Marks reachability using a filter that offers each visited object to the snapshot and puts
	 * the accepted ones on a new page 0. Afterwards, ids from result set 0 that were not reached
	 * are removed from the first results, and that result set is reset.
	 */
	public ObjectPage filterUnreachable(BitSetIntSet reachable, BlockStore store) throws IOException {
		final ObjectPage page = ObjectPage.create(0, false, snapshot, store);
		markReachable(reachable, ProgressState.REMOVING_UNREFERENCED, new TraversalFilter() {
			@Override
			public void visitObject(ObjectInfo object) throws IOException {
				// Each object is released right after addItem, whether or not it was accepted.
				if (snapshot.addItem(object, (int) object.getRetainedSize(), true)) {
					page.addPageFrom(object, (int) object.getRetainedSize());
				}
				snapshot.releaseItem(object, (int) object.getRetainedSize(), false);
			}
		});

		ObjectPage results = snapshot.getResultSet(0);
		IntIterator ids = results.iterator();
		while (ids.hasNext()) {
			int id = ids.next();
			if (!reachable.contains(id)) {
				snapshot.getFirstResults().remove(id);
			}
		}
		results.reset();
		return page;
	}
	
	/**
	 * Breadth-first marking from the pending references that the filter accepts, adding to the
	 * caller's set and returning it. Ids already in the set are neither queued nor expanded. This
	 * lets a caller pre-mark objects to cut the walk off at them.
	 */
	public BitSetIntSet markReachable(BitSetIntSet reachable, final ProgressState state, final TraversalFilter filter) throws IOException {
		int total = snapshot.getHeapItemCount();
		
		try (IntQueue queue = new IntQueue()) {
			for (TelemetryRecord ref : snapshot.getPendingReferences()) {
				if (filter.acceptReference(ref)) {
					int start = (int) ref.getStart();
					// A start of -1 marks a reference with no target object and is skipped.
					if (start != -1 && !reachable.contains(start)) {
						reachable.add(start);
						queue.add(start);
					}
				}
			}
			
			final LongSet ids = new LongOpenHashSet();

			EdgeVisitor visitor = new EdgeVisitor() {
				long count = 0;
				@Override
				public boolean onEntry(HeapEntry entry) throws IOException {
					if (entry.getObject() != null && ids.contains(entry.getObject().getClassId())) {
						ClassObject classObj = (ClassObject) snapshot.getClassItems().get(entry.getObject());
						if (classObj != null) {
							int classIndex = (int) classObj.getObjectId();
							if (!reachable.contains(classIndex)) {
								reachable.add(classIndex);
								queue.add(classIndex);
							}
						}
					}
					// Progress is the percentage of visited entries over all heap items; with 1000
					// items, the 250th entry reports 25.
					snapshot.reportProgress(state, ++count * 100 / total);

					filter.visitObject(entry);

					return true;
				}

				@Override
				public boolean onReference(int id, int fieldIndex, boolean substitute) throws IOException {

					// Substitute edges and negative ids are not followed. The filter can veto an
					// edge by its field index before the target is marked.
					if (!substitute && id >= 0) {
						if (filter.acceptObject(fieldIndex)) {
							if (!reachable.contains(id)) {
								try {
									reachable.add(id);
								} catch (OutOfMemoryError soe) {
									soe.printStackTrace();
								}
								queue.add(id);
							} 
						}
					}					

					return true;
				}
			};

			while (!queue.isEmpty()) {
				int parent = queue.poll();
				snapshot.forEachReference(parent, visitor);
			}
		}
		return reachable;
	}

	

	/**
	 * Sums the shallow sizes of the given objects and of every object reachable from them,
	 * counting each object once. Duplicate seeds are dropped by the visited set, so the seeds 3,
	 * 3, 5 queue only 3 and 5. The set is reused for edges, so shared or cyclic objects are added
	 * only once.
	 */
	public long sumSizes(IntIterator objectIds) throws IOException {
		final long[] total = new long[1];
		final IntSet visited = new BitSetIntSet();
		try (final IntQueue queue = new IntQueue()) {
			while (objectIds.hasNext()) {
				int objectId = objectIds.next();
				if (visited.add(objectId)) {
					queue.add(objectId);
				}
			}
	
			while (!queue.isEmpty()) {
				int next = queue.poll();
				snapshot.forEachReference(next, new EdgeVisitor() {
					@Override
					public boolean onEntry(HeapEntry entry) throws IOException {
						total[0] += entry.getShallowSize();
						return true;
					}
	
					@Override
					public boolean onReference(int id, int fieldIndex, boolean substitute) throws IOException {
						if (id != -1 && !substitute) {
							if (visited.add(id)) {
								queue.add(id);
							}
						}
						return true;
					}
				});
				// Called once per expanded object, after its edges have been read.
				snapshot.checkpoint();
			}
		}

		return total[0];
	}

	/**
	 * Like sumSizes, but the visited set comes from the caller and each reached entry goes to the
	 * collector. Objects already set in visited are neither collected nor expanded. So a set from
	 * collectReachableSet limits the walk to objects that set did not reach.
	 */
	private void traverseCollect(IntIterator objectIds, final BitSet visited, final Collector collector)
			throws IOException {

		try (final IntQueue queue = new IntQueue()) {
	
			while (objectIds.hasNext()) {
				int objectId = objectIds.next();
				if (objectId != -1 && !visited.get(objectId)) {
					visited.set(objectId);
					queue.add(objectId);
				}
			}
	
			while (!queue.isEmpty()) {
				int next = queue.poll();
				snapshot.forEachReference(next, new EdgeVisitor() {
					@Override
					public boolean onEntry(HeapEntry entry) throws IOException {
						collector.add(entry);
	
						return true;
					}
	
					@Override
					public boolean onReference(int id, int fieldIndex, boolean substitute) throws IOException {
						if (id != -1 && !substitute) {
							if (!visited.get(id)) {
								visited.set(id);
								queue.add(id);
							}
						}
						return true;
					}
				});
				snapshot.checkpoint();
			}
		}
	}

	/**
	 * One object uses the snapshot's stored retained size. For several objects, everything
	 * reachable from the pending references is first marked without entering the page's retained
	 * set. The shallow sizes of objects reachable from the page but left unmarked are then summed,
	 * which gives what only the page keeps alive.
	 */
	public long retainedSize(ObjectPage dominatorPage) throws IOException {
		if (dominatorPage.getCount() == 1) {
			int objectId = dominatorPage.iterator().next();
			return snapshot.getRetainedSize(objectId);
		} else {
			BitSet set;
			try {
				set = collectReachableSet(dominatorPage.getRetained(),
						ProgressState.CALCULATING_RETAINED_SIZE, 0, 100);
			} finally {
				// The page is reset even if the reachability walk throws, before it is iterated
				// again below.
				dominatorPage.reset();
			}
			
			// A progress value of -1 is reported once the marking phase is done.
			snapshot.reportProgress(ProgressState.CALCULATING_RETAINED_SIZE, -1);

			SizeCollector sizeCollector = new SizeCollector();
			traverseCollect(dominatorPage.iterator(), set, sizeCollector);
			return sizeCollector.total;
		}
	}

	/**
	 * Returns a new result page of the objects the given page dominates. A single-object page with
	 * a dominator tree is read straight from the tree. Otherwise it is built the same way as
	 * retainedSize, adding entries instead of sizes. Marking progress runs from 20 to 80, so after
	 * 500 of 1000 items it reports 20 + 500 * 80 / 1000 = 60.
	 */
	public ObjectPage collectDominated(ObjectPage dominatorPage) throws IOException {
		final ObjectPage resultPage = snapshot.createResultSet(false);
		snapshot.setTaskState(Analyses.Analysis.DOMINATOR_TREE);
		DominatorTree tree = snapshot.getDominatorTree();
		
		if (dominatorPage.size() == 1 && tree != null) {
			walkDominatorTree(tree, resultPage, dominatorPage.getPages().iterator().next());
		} else {
			
			BitSet set;
			try {
				set = collectReachableSet(dominatorPage.getRetained(), ProgressState.COLLECTING_DATA, 20, 80);
			} finally {
				dominatorPage.reset();
			}
			snapshot.reportProgress(ProgressState.COLLECTING_DATA, -1);

			traverseCollect(dominatorPage.getPages().iterator(), set, new Collector() {
				@Override
				public void add(HeapEntry entry) {
					resultPage.addPageFrom(entry, entry.index());
				}
			});
		}

		
		return resultPage;
	}
	
	/**
	 * Breadth-first walk over the dominator subtree under root, loading each node and adding it to
	 * the page, the root included.
	 */
	private void walkDominatorTree(DominatorTree tree, ObjectPage resultPage, int root) throws IOException {
		try (IntQueue q = new IntQueue()) {
			HeapEntry rootObject = snapshot.readHeapItem(root);
			
			snapshot.markLoaded(rootObject);
			resultPage.addPageFrom(rootObject, root);

			q.add(root);
			
			while (!q.isEmpty()) {
				int parent = q.poll();								
				
				for (int childId : tree.childrenOf(parent)) {
					ObjectInfo child = snapshot.readHeapItem(childId);
					snapshot.markLoaded(child);
					resultPage.addPageFrom(child, childId);
					
					// Primitive arrays hold no references, so they dominate nothing; they are
					// added but not expanded.
					if (!child.getType().isPrimitiveArray()) {
						q.add(childId);
					}
				}
			}
		}
	}

	
	/**
	 * Marks start and everything reachable from it in the set, with no excluded ids and no
	 * progress reporting.
	 */
	public void markSubgraph(BitSet set, int start) throws IOException {
		try (IntQueue queue = new IntQueue()) {
			set.set(start);
			queue.add(start);
			traverse(null, queue, set, null, 0, 0);
		}
	}

	/**
	 * Returns a set of every object reachable from the pending references without entering any id
	 * in progressAlong; a null progressAlong excludes nothing. Excluded ids are neither marked nor
	 * expanded, so objects reachable only through them stay clear. The set is sized one past the
	 * snapshot's map size.
	 */
	public BitSet collectReachableSet(IntSet progressAlong, ProgressState state, long min, long max) throws IOException {

		BitSet set = new BitSet(snapshot.getMapSize() + 1);

		try (IntQueue queue = new IntQueue()) {

			for (TelemetryRecord ref : snapshot.getPendingReferences()) {
				int start = (int) ref.getStart();
				if (start != -1 && (progressAlong == null || !progressAlong.contains(start)) && !set.get(start)) {
					set.set(start);
					queue.add(start);
				}
			}
		
			traverse(progressAlong, queue, set, state, min, max);
	
		}

		return set;
	}

	/**
	 * Drains the queue breadth-first, marking unvisited targets of non-substitute edges that are
	 * not excluded. Each object's class object is also treated as reached, so classes of live
	 * instances stay marked even when no field points to them. Progress, when state is set, runs
	 * from started to started + max.
	 */
	private void traverse(final IntSet progressAlong, final IntQueue queue, final BitSet visited, final ProgressState state,
			final long started, final long max) throws IOException {
		// Holds the entry of the object that forEachReference last reported, so the loop below can
		// read it afterwards.
		final ObjectInfo[] nextInfo = new ObjectInfo[1];
	
		EdgeVisitor visitor = new EdgeVisitor() {
			@Override
			public boolean onEntry(HeapEntry entry) throws IOException {
				nextInfo[0] = entry;
				return true;
			}
	
			@Override
			public boolean onReference(int id, int fieldIndex, boolean substitute) throws IOException {
				if (id != -1 && !substitute && (progressAlong == null || !progressAlong.contains(id))) {
					if (!visited.get(id)) {
						visited.set(id);
						queue.add(id);
					}
				}
				return true;
			}
		};
		
		Set<ClassInfo> classes = new HashSet<ClassInfo>();
		int total = snapshot.getHeapItemCount();
		long count = 0;
		while (!queue.isEmpty()) {
			int parent = queue.poll();
			snapshot.forEachReference(parent, visitor);

			// The classes set makes the class object go through onReference only for the first
			// instance of each class; CLASS-type objects are left out.
			if (nextInfo[0] != null
					&& !HeapObjectType.CLASS.equals(nextInfo[0].getType()) && nextInfo[0].getObject() != null
					&& classes.add(nextInfo[0].getObject())) {
				ClassObject classObj = (ClassObject) snapshot.getClassItems().get(nextInfo[0].getObject());
				if (classObj != null) {
					// Going through onReference applies the same visited check and exclusion as
					// for an ordinary edge.
					visitor.onReference((int) classObj.getObjectId(), -1, false);
				}
			}

			if (state != null) {
				snapshot.reportProgress(state, started + ++count * max / total);
			}
		}
	}

	/**
	 * Matches when the class name equals the pattern, when any superclass matches, or when any
	 * class object referenced from this class's object matches, checked recursively. A null class
	 * ends the recursion with false.
	 */
	private boolean matchesClassName(ClassInfo clazz, String pattern) {
		if (clazz == null) {
			return false;
		}

		if (pattern.equals(clazz.getClassName())) {
			return true;
		} else if (matchesClassName(clazz.getSuperClass(), pattern)) {
			return true;
		} else {
			ClassObject classObject = (ClassObject) snapshot.getClassItems().get(clazz);
			if (classObject != null) {
				for (SimpleLongValue address : classObject.getReferences()) {
					// A reference back to the class's own object is skipped so it does not recurse
					// into itself.
					if (address.getValue() != classObject.getObjectId()) {
						ClassObject ref = (ClassObject) snapshot.getItemsByAddress().get((int) address.getValue());
						if (ref != null) {
							if (matchesClassName(ref.getClassInfo(), pattern)) {
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Find classes with names that match the provided pattern
	 *
	 * @param f the set to which matching classes are added
	 * @param classNamePattern the class name pattern
	 * @param all if {@code true}, match all sub classes
	 */
	public Set<ClassInfo> findClassesByName(Set<ClassInfo> f, String classNamePattern, boolean all) {
		// The given set is filled and returned, so callers get back the same instance they passed
		// in.
		Set<ClassInfo> classes = f;

		if (classNamePattern.startsWith("[")) {
			// A two-character pattern like "[I" names a primitive array kind by its signature
			// letter. If no root class exists for it, the pattern falls back to a name lookup.
			if (classNamePattern.length() == 2) {
				ClassInfo array = snapshot.getRootClassOf(HeapObjectType.fromSignature(classNamePattern.charAt(1)));
				if (array != null) {
					classes.add(array);
				} else {
					addByName(classes, classNamePattern, all);
				}
			} else if (all) {
				// With all set, every object array class counts as a subtype of an Object array.
				if (classNamePattern.equals("[Ljava.lang.Object")) {
					for (ClassInfo next : snapshot.getClassStore().all()) {
						if (next.getKind() == HeapObjectType.OBJECT_ARRAY) {
							classes.add(next);
						}
					}
				} else {
					// For "[[Ljava.util.Map" the count is 2, and substring(3) yields
					// "java.util.Map". The element type is matched with its subclasses, and object
					// array classes with the same dimension count and a matching element name are
					// added.
					int firstNonBracket = countArrayDimensions(classNamePattern);
					if (classNamePattern.length() > (firstNonBracket + 1)) {
						Set<String> subPatterns = new HashSet<String>();
						for (ClassInfo subClass : addMatchingClasses(new HashSet<ClassInfo>(),
								classNamePattern.substring(firstNonBracket + 1))) {
							subPatterns.add(subClass.getClassName());
						}
						for (ClassInfo c : snapshot.getClassStore().all()) {
							if (c.getKind() == HeapObjectType.OBJECT_ARRAY
									&& firstNonBracket == countArrayDimensions(c.getClassName())
									&& c.getClassName().length() > (firstNonBracket + 1)
									&& subPatterns.contains(c.getClassName().substring(firstNonBracket + 1))) {
								classes.add(c);
							}
						}
					} else {
						addByName(classes, classNamePattern, true);
					}
				}
			} else {
				addByName(classes, classNamePattern, false);
			}
		} else {
			addByName(classes, classNamePattern, all);
		}

		return classes;
	}

	/**
	 * With all set, classes are matched through their hierarchy and references. Otherwise only
	 * names equal to the pattern count, and every class with that exact name is added.
	 */
	private void addByName(Set<ClassInfo> classes, String classNamePattern, boolean all) {
		if (all) {
			addMatchingClasses(classes, classNamePattern);
		} else {
			for (ClassInfo next : snapshot.getClassStore().all()) {
				if (classNamePattern.equals(next.getClassName())) {
					classes.add(next);
				}
			}
		}
	}

	/**
	 * Returns the number of leading '[' characters; "[[I" gives 2 and an empty string gives 0.
	 */
	private static int countArrayDimensions(String classNamePattern) {
		int firstNonBracket;
		for (firstNonBracket = 0; classNamePattern.length() > firstNonBracket
				&& classNamePattern.charAt(firstNonBracket) == '['; firstNonBracket++) {
		}
		return firstNonBracket;
	}

	private Set<ClassInfo> addMatchingClasses(Set<ClassInfo> classes, String classNamePattern) {
		for (ClassInfo next : snapshot.getClassStore().all()) {
			if (matchesClassName(next, classNamePattern)) {
				classes.add(next);
			}
		}
		return classes;
	}

	/**
	 * Passes the class object's references to the visitor; a class with no class object is skipped
	 * silently.
	 */
	public void visitInstances(ClassInfo info, EdgeVisitor visitor) throws IOException {
		ClassObject classObj = (ClassObject) snapshot.getClassItems().get(info);
		if (classObj != null) {
			visitReferences(classObj, visitor);
		}
	}

	/**
	 * Hooks for markReachable. The defaults visit nothing and accept every edge. They accept every
	 * root, except roots whose type is marked skipped when IGNORE_STACK_REFERENCES is set.
	 */
	public abstract static class TraversalFilter {
		public void visitObject(ObjectInfo object) throws IOException {
		}

		public boolean acceptReference(TelemetryRecord ref) {
			return !IGNORE_STACK_REFERENCES || !ref.getType().isSkipped();
		}

		public boolean acceptObject(int index) {
			return true;
		}
	}

	/**
	 * Reports a class object's outgoing references to the visitor and stops as soon as the visitor
	 * returns false. Without static field descriptors, every non-null stored value is reported
	 * with field index -1. With descriptors, only object-typed fields are reported, with their
	 * position as field index. The constants, the references, the loader and the superclass's
	 * class object follow, in that order.
	 */
	public void visitReferences(ClassObject classObj, EdgeVisitor visitor) throws IOException {
		ClassInfo info = classObj.getClassInfo();
		ArrayList<FieldDescriptor> descriptors = info.getStaticFields();
		ArrayList<Long> values = classObj.getFieldValues();

		if (descriptors == null) {
			for (int i = 0; i < values.size(); i++) {
				Long id = values.get(i);
				if (id != null) {
					if (!visitor.onReference((int) (long) id, -1, false)) {
						return;
					}
				}
			}
		} else {
			for (int i = 0; i < descriptors.size(); i++) {
				FieldDescriptor descriptor = descriptors.get(i);
				if (descriptor.isObjectType()) {
					// Values are read by the descriptor's position, so the two lists are expected
					// to line up.
					Long id = values.get(i);
					if (id != null) {
						if (!visitor.onReference((int) (long) id, i, false)) {
							return;
						}
					}
				}
			}

			for (ConstantRef next : classObj.getConstants()) {
				if (!visitor.onReference((int) next.getValue(), -1, false)) {
					return;
				}
			}

			for (SimpleLongValue next : classObj.getReferences()) {
				if (!visitor.onReference((int) next.getValue(), -1, false)) {
					return;
				}
			}

			if (!visitor.onReference((int) classObj.getLoader().getValue(), -1, false)) {
				return;
			}
			
			if (info.getSuperClass() != null) {
				ClassObject superClassObj = (ClassObject) snapshot.getClassItems().get(info.getSuperClass());
				if (superClassObj != null) {
					visitor.onReference((int) superClassObj.getObjectId(), -1, false);
				}
			}
		}
	}

	private static interface Collector {
		void add(HeapEntry entry);
	}

	/**
	 * Accumulates the shallow size of each collected entry into total.
	 */
	private static class SizeCollector implements Collector {
		long total;

		@Override
		public void add(HeapEntry entry) {
			total += entry.getShallowSize();
		}
	}
}
