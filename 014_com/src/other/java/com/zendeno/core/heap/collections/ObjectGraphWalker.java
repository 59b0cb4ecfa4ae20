/*
 * Walks the object graph of a HeapAnalysis with integer worklists: starting from the heap's extra
 * items or from given objects, each polled index goes to heap.visitRecords, whose RecordVisitor
 * callbacks report the object's entry and its outgoing references, and each unseen reference is
 * marked in a bit set and queued. On top of that walk it drops unreferenced objects, sums shallow
 * sizes, and computes the retained size or retained contents of an object set as what is reachable
 * through the set but not from roots that avoid it. It also maps array kinds to classes and finds
 * classes by name, through superclasses and placeholder records. Each walk keeps its own marks and
 * queue, and all other state lives in the shared heap.
 */
package com.zendeno.core.heap.collections;

import com.zendeno.core.analysis.FieldEntry;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.analysis.HeapTask.HeapTaskType;
import com.zendeno.core.analysis.ObjectInfo;
import com.zendeno.core.engine.storage.array.IntQueue;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.ConstantEntry;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.calltree.PlaceholderNode;
import com.zendeno.core.dominator.DominatorFile;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.dump.outgoing.RecordVisitor;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.primitives.sets.LongKeyIndex;
import com.zendeno.core.util.collections.IntBitSet;
import com.zendeno.core.util.collections.IntFilter;
import com.zendeno.core.util.collections.file.IntBlockFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ObjectGraphWalker
{
	/**
	 * Read once when the class loads; when true, the default acceptRoot rejects roots whose type
	 * is a stack reference.
	 */
	public static final boolean IGNORE_STACK_REFERENCES = Boolean.getBoolean("zendeno.ignoreStackReferences");

	private final HeapAnalysis heap;

	public ObjectGraphWalker(HeapAnalysis heap)
	{
		this.heap = heap;
	}

	/**
	 * Maps array kinds to their classes. If fewer than three were found, default array classes are added.
	 */
	public Map<HeapObjectType, ClassData> classesByType()
	{
		// Array classes are keyed by their array kind, and java.lang.Class by CLASS; any other
		// class is left out.
		Map<HeapObjectType, ClassData> classesByType = new HashMap<HeapObjectType, ClassData>();
		for (ClassData bricklet : heap.getItems().all())
		{
			HeapObjectType type = bricklet.getArrayKind();
			if (type != null)
				classesByType.put(type, bricklet);
			else if (bricklet.getClassName().equals("java.lang.Class"))
				classesByType.put(HeapObjectType.CLASS, bricklet);
		}
		if (classesByType.size() < 3)
		{
			// Example: if only java.lang.Class was found (size 1), an object-array class and eight
			// primitive-array classes are added, giving 10 entries; with size 2 only the eight
			// primitive kinds are added, and put replaces any class already mapped to those kinds.
			if (classesByType.size() == 1)
				addPseudoClass(classesByType, HeapObjectType.OBJECT_ARRAY);
			addPseudoClass(classesByType, HeapObjectType.BOOLEAN_ARRAY);
			addPseudoClass(classesByType, HeapObjectType.BYTE_ARRAY);
			addPseudoClass(classesByType, HeapObjectType.CHAR_ARRAY);
			addPseudoClass(classesByType, HeapObjectType.SHORT_ARRAY);
			addPseudoClass(classesByType, HeapObjectType.INT_ARRAY);
			addPseudoClass(classesByType, HeapObjectType.LONG_ARRAY);
			addPseudoClass(classesByType, HeapObjectType.FLOAT_ARRAY);
			addPseudoClass(classesByType, HeapObjectType.DOUBLE_ARRAY);
		}
		return classesByType;
	}

	public void addPseudoClass(Map<HeapObjectType, ClassData> classesByType, HeapObjectType type)
	{
		ClassData classData = new ClassData(type);
		classesByType.put(type, classData);
		// The pseudo class is also registered in the heap's items under its class id, so later
		// scans of getItems().all() include it.
		heap.getItems().put(classData.getClassId(), classData);
	}

	/**
	 * Objects already set in markedObjects are never queued, so they are neither passed to
	 * visitObject nor discarded below.
	 */
	public HeapObjectSet pruneUnreferenced(IntBitSet markedObjects, IntBlockFile segmentedFile) throws IOException
	{
		final HeapObjectSet result = HeapObjectSet.create(0, false, heap, segmentedFile);
		markReachable(markedObjects, ProgressState.REMOVING_UNREFERENCED, new ReferenceFilter()
		{
			@Override
			public void visitObject(ObjectInfo entry) throws IOException
			{
				// Every object reached gets updateEntry, but only those that shouldKeep accepts
				// are added to the returned set.
				if (heap.shouldKeep(entry, (int) entry.getRetainedSize(), true))
					result.addEntry(entry, (int) entry.getRetainedSize());
				heap.updateEntry(entry, (int) entry.getRetainedSize(), false);
			}

		});

		// Clean up objects that weren't referenced
		HeapObjectSet heapObjectSet = heap.getObjectSet(0);
		IntIterator objects = heapObjectSet.iterateObjects();
		while (objects.hasNext())
		{
			int index = objects.next();
			// Each object of set 0 that the walk did not mark is discarded from the main snapshot;
			// set 0 is reset afterwards.
			if (!markedObjects.contains(index))
				heap.getMainSnapshot().discard(index);
		}
		heapObjectSet.reset();
		return result;
	}

	public IntBitSet markReachable(IntBitSet marked, ProgressState phase, ReferenceFilter filter) throws IOException
	{
		// Used only as the denominator of the progress percentage.
		final int total = heap.getNextId();

		try (IntQueue stack = new IntQueue())
		{
			// Mark all root items
			for (FieldEntry fe : heap.getExtraItems())
			{
				if (filter.acceptRoot(fe))
				{
					// An object id of -1 means the root holds no object; it is skipped.
					int id = (int) fe.getObjectId();
					if (id != -1 && !marked.contains(id))
					{
						marked.add(id);
						stack.add(id);
					}
				}
			}

			final LongKeyIndex staticClasses = new LongKeyIndex();
			final RecordVisitor visitor = new RecordVisitor()
			{
				long processed = 0;

				@Override
				public boolean visitEntry(RecordEntry entry) throws IOException
				{
					if (entry.getObject() != null && staticClasses.contains(entry.getObject().getClassId()))
					{
						ClassRecord cr = heap.getClassMap().get(entry.getObject());
						if (cr != null)
						{
							int index = (int) cr.getIndex();
							if (!marked.contains(index))
							{
								marked.add(index);
								stack.add(index);
							}
						}
					}

					// Progress is the count of visited entries as a percentage of getNextId; for
					// example, 250 visited of 1000 reports 25.
					heap.setProgress(phase, (++processed * 100 / total));
					filter.visitObject(entry);
					return true;
				}

				@Override
				public boolean visitRef(int from, int refIndex, boolean isReturnType) throws IOException
				{
					// References flagged as return types and negative indexes are ignored, and the
					// filter can prune any target before it is marked.
					if (!isReturnType && from >= 0 && filter.acceptReference(refIndex))
					{
						if (!marked.contains(from))
						{
							try
							{
								marked.add(from);
							}
							catch (OutOfMemoryError e)
							{
								e.printStackTrace();
							}
							stack.add(from);
						}
					}
					return true;
				}
			};
			// Each marked index is queued exactly once, so the loop ends after every reachable
			// object has been visited once.
			while (!stack.isEmpty())
			{
				int index = stack.poll();

				heap.visitRecords(index, visitor);
			}
		}
		return marked;
	}

	public long sumShallowSize(IntIterator indices) throws IOException
	{
		final long[] sumShallowSize = new long[1];
		// Marks start indices and discovered references alike, so duplicates in the input and
		// shared objects are each counted once.
		final IntFilter filter = new IntBitSet();
		try (IntQueue stack = new IntQueue())
		{
			while (indices.hasNext())
			{
				int id = indices.next();
				if (filter.addIfAbsent(id))
					stack.add(id);
			}
			while (!stack.isEmpty())
			{
				int index = stack.poll();
				heap.visitRecords(index, new RecordVisitor()
				{
					@Override
					public boolean visitEntry(RecordEntry entry) throws IOException
					{
						sumShallowSize[0] += entry.getShallowSize();
						return true;
					}

					@Override
					public boolean visitRef(int from, int refIndex, boolean isReturnType) throws IOException
					{
						// Unlike markReachable, there is no filter here: every object reachable
						// from the inputs adds its shallow size.
						if (from != -1 && !isReturnType)
						{
							if (filter.addIfAbsent(from))
								stack.add(from);
						}
						return true;
					}
				});
				heap.reportProgress();
			}
		}
		return sumShallowSize[0];
	}

	/**
	 * The caller pre-fills marked; objects already marked, including already marked start ids, are
	 * never visited or passed to the collector. Seeded with the set returned by reachableSet, this
	 * visits only objects that the roots cannot reach while avoiding the start set.
	 */
	private void collectReachable(IntIterator source, BitSet marked, SizeCollector collector) throws IOException
	{
		try (IntQueue toDo = new IntQueue())
		{
			while (source.hasNext())
			{
				int id = source.next();
				if (id != -1)
				{
					if (!marked.get(id))
					{
						marked.set(id);
						toDo.add(id);
					}
				}
			}

			while (!toDo.isEmpty())
			{
				int index = toDo.poll();
				heap.visitRecords(index, new RecordVisitor()
				{
					@Override
					public boolean visitEntry(RecordEntry entry) throws IOException
					{
						collector.add(entry);
						return true;
					}

					@Override
					public boolean visitRef(int from, int refIndex, boolean isReturnType) throws IOException
					{
						if (from != -1 && !isReturnType)
						{
							if (!marked.get(from))
							{
								marked.set(from);
								toDo.add(from);
							}
						}
						return true;
					}
				});
				heap.reportProgress();
			}
		}
	}

	/**
	 * Hooks for markReachable; every method has a default, so subclasses override only what they
	 * need.
	 */
	public abstract static class ReferenceFilter
	{
		public void visitObject(ObjectInfo info) throws IOException
		{
			// empty
		}

		public boolean acceptRoot(FieldEntry from)
		{
			return !IGNORE_STACK_REFERENCES || !from.getType().isStackReference();
		}

		public boolean acceptReference(int to)
		{
			return true;
		}
	}

	public long retainedSize(HeapObjectSet set) throws IOException
	{
		// Mode 1 takes the single object's retained size straight from the heap instead of walking
		// the graph.
		if (set.getMode() == 1)
		{
			int index = set.iterateObjects().next();
			return heap.retainedOf(index);
		}
		else
		{
			BitSet reachable;
			try
			{
				// The walk from roots skips objects in the set's filter, so anything marked here
				// is reachable without passing through the set. Progress runs as 0 + processed *
				// 100 / total.
				reachable = reachableSet(set.getFilter(), ProgressState.CALCULATING_RETAINED_SIZE, 0, 100);
			}
			finally
			{
				// Runs even if the walk throws.
				set.reset();
			}
			// A progress value of -1 is reported once the root walk has finished.
			heap.setProgress(ProgressState.CALCULATING_RETAINED_SIZE, -1);

			SizeCounter counter = new SizeCounter();
			// Counts the shallow size of the set's objects plus every object reachable only
			// through them.
			collectReachable(set.iterateObjects(), reachable, counter);
			return counter.total;
		}
	}

	private interface SizeCollector
	{
		void add(RecordEntry entry);
	}

	private static class SizeCounter implements SizeCollector
	{
		long total;

		@Override
		public void add(RecordEntry entry)
		{
			total += entry.getShallowSize();
		}
	}

	public HeapObjectSet dominatorTree(HeapObjectSet set) throws IOException
	{
		final HeapObjectSet result = heap.newObjectSet(false);

		heap.beginTask(HeapTaskType.DOMINATOR_TREE);

		final DominatorFile tree = heap.getDominatorTree();
		// A single object with a dominator file on disk is answered by reading that tree;
		// otherwise the retained objects are found by the two-walk method used in retainedSize.
		if (set.getCount() == 1 && tree != null)
		{
			visitDominated(tree, result, set.getResult().iterate().next());
		}
		else
		{
			BitSet reachable;
			try
			{
				// With offset 20 and divisor 80, progress moves from 20 to 100; for example, 500
				// of 1000 processed reports 20 + 500 * 80 / 1000 = 60.
				reachable = reachableSet(set.getFilter(), ProgressState.COLLECTING_DATA, 20, 80);
			}
			finally
			{
				set.reset();
			}
			heap.setProgress(ProgressState.COLLECTING_DATA, -1);

			collectReachable(set.getResult().iterate(), reachable, new SizeCollector()
			{
				@Override
				public void add(RecordEntry entry)
				{
					// Each retained entry is added under the value of its offset().
					result.addEntry(entry, entry.offset());
				}
			});
		}
		return result;
	}

	/**
	 * Adds the root and every object it dominates, directly or transitively, to result.
	 */
	private void visitDominated(DominatorFile tree, HeapObjectSet result, int root) throws IOException
	{
		try (IntQueue toDo = new IntQueue())
		{
			RecordEntry entry = heap.getEntryAt(root);
			heap.onEntry(entry);
			result.addEntry(entry, root);
			toDo.add(root);
			while (!toDo.isEmpty())
			{
				int next = toDo.poll();
				for (int dominated : tree.readDominated(next))
				{
					ObjectInfo info = heap.getEntryAt(dominated);
					heap.onObject(info);
					result.addEntry(info, dominated);
					// Leaf kinds are added but not queued, so their dominated lists are never
					// read.
					if (!info.getKind().isLeaf())
						toDo.add(dominated);
				}
			}
		}
	}

	/**
	 * Marks everything reachable from origin; a null filter and null phase mean nothing is
	 * excluded and no progress is reported.
	 */
	public void markFromObject(BitSet reachable, int origin) throws IOException
	{
		try (IntQueue queue = new IntQueue())
		{
			reachable.set(origin);
			queue.add(origin);
			walkReachable(null, queue, reachable, null, 0, 0);
		}
	}

	public BitSet reachableSet(final IntFilter filter, ProgressState phase, long offset, long divisor) throws IOException
	{
		// Sized one past the item count so the highest index fits without growing.
		final BitSet reachable = new BitSet(heap.getItemCount() + 1);
		try (IntQueue queue = new IntQueue())
		{
			for (FieldEntry fe : heap.getExtraItems())
			{
				int index = (int) fe.getObjectId();
				// Roots inside the filter are left unmarked, so the walk can never enter the graph
				// through a filtered object.
				if (index != -1 && (filter == null || !filter.contains(index)) && !reachable.get(index))
				{
					reachable.set(index);
					queue.add(index);
				}
			}
			walkReachable(filter, queue, reachable, phase, offset, divisor);
		}
		return reachable;
	}

	private void walkReachable(final IntFilter filter, final IntQueue queue, final BitSet reachable, ProgressState phase, long offset, long divisor) throws IOException
	{
		// One-element array so the anonymous visitor can hand the current record's entry back to
		// the loop.
		final ObjectInfo[] lastEntry = new ObjectInfo[1];

		RecordVisitor visitor = new RecordVisitor()
		{
			@Override
			public boolean visitEntry(RecordEntry entry) throws IOException
			{
				lastEntry[0] = entry;
				return true;
			}

			@Override
			public boolean visitRef(int from, int refIndex, boolean isReturnType) throws IOException
			{
				// The filter applies to references as it does to roots: filtered objects are never
				// marked, so nothing beyond them is reached through them.
				if (from != -1 && !isReturnType && (filter == null || !filter.contains(from)))
				{
					if (!reachable.get(from))
					{
						reachable.set(from);
						queue.add(from);
					}
				}
				return true;
			}
		};

		// Each object's class record is fed to the visitor the first time its ClassData is seen,
		// so class objects used by reached instances are marked too, at most once per class per
		// walk.
		Set<ClassData> visitedNodes = new HashSet<ClassData>();
		int total = heap.getNextId();
		long processed = 0;
		while (!queue.isEmpty())
		{
			int next = queue.poll();

			heap.visitRecords(next, visitor);

			if (lastEntry[0] != null && lastEntry[0].getKind() != HeapObjectType.CLASS && lastEntry[0].getObject() != null && visitedNodes.add(lastEntry[0].getObject()))
			{
				ClassRecord cr = heap.getClassMap().get(lastEntry[0].getObject());
				if (cr != null)
					visitor.visitRef((int) cr.getIndex(), -1, false);
			}
			if (phase != null)
				heap.setProgress(phase, offset + ++processed * divisor / total);
		}
	}

	private boolean matchesClassName(ClassData classData, String lower)
	{
		// Recursion along the superclass chain ends here when the chain runs out.
		if (classData == null)
			return false;

		// A class matches if it, any superclass, or a class whose record is listed among its
		// placeholders has exactly this name.
		if (lower.equals(classData.getClassName()))
			return true;

		if (matchesClassName(classData.getSuperClass(), lower))
			return true;

		ClassRecord cr = heap.getClassMap().get(classData);
		if (cr != null)
		{
			for (PlaceholderNode placeholder : cr.getPlaceholders())
			{
				// A placeholder pointing back at the class's own record is skipped, which keeps
				// the recursion from re-entering the same class.
				if (placeholder.getIndex() != cr.getIndex())
				{
					ClassRecord record = (ClassRecord) heap.getIdIndex().lookup((int) placeholder.getIndex());
					if (record != null && matchesClassName(record.getClassData(), lower))
						return true;
				}
			}
		}
		return false;
	}

	public Set<ClassData> findClassesByName(Set<ClassData> result, String search, boolean regex)
	{
		// A two-character array name such as "[I" is resolved by its kind code; if no class is
		// registered for that kind, it falls back to a name search.
		if (search.startsWith("["))
		{
			if (search.length() == 2)
			{
				ClassData classData = heap.getClassItem(HeapObjectType.fromCode(search.charAt(1)));
				if (classData != null)
				{
					result.add(classData);
					return result;
				}
				else
				{
					collectByName(result, search, regex);
				}
			}
			else
			{
				// Array class
				if (regex)
				{
					if (search.equals("[Ljava.lang.Object"))
					{
						for (ClassData classData : heap.getItems().all())
						{
							if (classData.getInstanceKind() == HeapObjectType.OBJECT_ARRAY)
								result.add(classData);
						}
					}
					else
					{
						// Find array classes that have the number of leading [ characters and the same oop array element class
						int dims = countArrayDims(search);
						if (search.length() > dims + 1)
						{
							Set<String> classNames = new HashSet<String>();
							// The element name goes through collectMatching, so element classes
							// named after a subclass's superclass also count.
							collectMatching(new HashSet<ClassData>(), search.substring(dims + 1)).forEach(classData -> classNames.add(classData.getClassName()));
							for (ClassData classData : heap.getItems().all())
							{
								// An object-array class is added only when it has the same number
								// of dimensions and its element part is among the matched names.
								if (classData.getInstanceKind() == HeapObjectType.OBJECT_ARRAY && dims == countArrayDims(classData.getClassName()) && classData.getClassName().length() > dims + 1 && classNames.contains(classData.getClassName().substring(dims + 1)))
									result.add(classData);
							}
						}
						else
						{
							// A search made only of brackets plus at most one character has no
							// element part, so it falls back to collectMatching on the whole
							// string.
							collectByName(result, search, true);
						}
					}
				}
				else
				{
					collectByName(result, search, false);
				}
			}
		}
		else
		{
			collectByName(result, search, regex);
		}

		return result;
	}

	private void collectByName(Set<ClassData> result, String search, boolean regex)
	{
		// With regex set, matching goes through matchesClassName and includes the class hierarchy;
		// otherwise only an exact class name matches.
		if (regex)
			collectMatching(result, search);
		else
		{
			Iterator<ClassData> itr = heap.getItems().all().iterator();
			while (itr.hasNext())
			{
				ClassData clz = itr.next();
				if (search.equals(clz.getClassName()))
				{
					result.add(clz);
				}
			}
		}
	}

	private static int countArrayDims(String className)
	{
		int dims;
		// Counts leading '[' characters: "[[I" gives 2, and a string with none, or an empty one,
		// gives 0.
		for (dims = 0; className.length() > dims; dims++)
		{
			if (className.charAt(dims) != '[')
				break;
		}
		return dims;
	}

	private Set<ClassData> collectMatching(Set<ClassData> result, String lower)
	{
		Iterator<ClassData> itr = heap.getItems().all().iterator();
		while (itr.hasNext())
		{
			ClassData clz = itr.next();
			if (matchesClassName(clz, lower))
			{
				result.add(clz);
			}
		}
		return result;
	}

	public void visitClassReferences(ClassData classData, RecordVisitor visitor) throws IOException
	{
		ClassRecord classRecord = heap.getClassMap().get(classData);
		// Classes without a record in the class map produce no visits.
		if (classRecord != null)
			visitInstanceReferences(classRecord, visitor);
	}

	public void visitInstanceReferences(ClassRecord cr, RecordVisitor visitor) throws IOException
	{
		ClassData classData = cr.getClassData();
		ArrayList<FieldDescriptor> staticFields = classData.getStaticFields();
		ArrayList<Long> values = cr.getValues();
		// Without a static field list, values are treated as array elements and each non-null one
		// is reported with reference index -1.
		if (staticFields == null)
		{
			// ordinary oop array
			for (int i = 0; i < values.size(); i++)
			{
				Long val = values.get(i);
				if (val != null)
				{
					if (!visitor.visitRef(val.intValue(), -1, false))
						return;
				}
			}
		}
		else
		{
			// instance references
			for (int i = 0; i < staticFields.size(); i++)
			{
				FieldDescriptor field = staticFields.get(i);
				if (field.isObjectType())
				{
					// Values line up with staticFields by position, and the field index is passed
					// as the reference index.
					Long val = values.get(i);
					if (val != null)
					{
						// A false return from the visitor stops the traversal at once, and no
						// later group of references is reported.
						if (!visitor.visitRef(val.intValue(), i, false))
							return;
					}
				}
			}
			// constants
			for (Iterator<ConstantEntry> i = cr.getConstants().iterator(); i.hasNext();)
			{
				ConstantEntry constantEntry = i.next();
				if (!visitor.visitRef((int) constantEntry.getIndex(), -1, false))
					return;
			}
			// static nodes
			for (Iterator<PlaceholderNode> i = cr.getPlaceholders().iterator(); i.hasNext();)
			{
				PlaceholderNode staticNode = i.next();
				if (!visitor.visitRef((int) staticNode.getIndex(), -1, false))
					return;
			}
			// The super reference is always reported, before the superclass's own class record,
			// which is looked up in the class map.
			if (!visitor.visitRef((int) cr.getSuperRef().getIndex(), -1, false))
				return;
			// superclass reference at index -1
			if (classData.getSuperClass() != null)
			{
				ClassRecord superClass = heap.getClassMap().get(classData.getSuperClass());
				if (superClass != null)
				{
					visitor.visitRef((int) superClass.getIndex(), -1, false);
				}
			}
		}
	}

}
