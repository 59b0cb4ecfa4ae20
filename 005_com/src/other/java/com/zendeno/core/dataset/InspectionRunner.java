/*
 * Dispatches a requested heap inspection to the matching implementation and returns its result.
 * inspect loads the page named by the set number, picks a branch by inspection type, casts the
 * parameters to the subtype that branch expects, and delegates either to a helper class or to one
 * of three private scans. The private scans each walk the page once, reporting progress, and
 * return a message-only collection when nothing is found. An OutOfMemoryError raised during any
 * branch is turned into a special collection instead of propagating.
 */
package com.zendeno.core.dataset;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.request.params.heap.ClassFilterParameters;
import com.zendeno.core.request.params.heap.ClassFilterWithIndexParameters;
import com.zendeno.core.common.request.heap.params.ClassLoaderParameters;
import com.zendeno.core.common.request.heap.params.CustomGroupingParameters;
import com.zendeno.core.common.request.heap.params.DerivedInstancesParameters;
import com.zendeno.core.request.params.heap.HeapUsageParameters;
import com.zendeno.core.request.params.heap.InspectionParameters;
import com.zendeno.core.common.request.heap.params.ThreadLocalParameters;
import com.zendeno.core.request.params.heap.ThreadSetInspectionParameters;
import com.zendeno.core.request.params.heap.ThreadSetWeakRefParameters;
import com.zendeno.core.common.request.heap.params.ThresholdParameters;
import com.zendeno.core.request.params.heap.WeakRefParameters;
import com.zendeno.core.request.params.heap.WeakRefRemovalParameters;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.PrimitiveType;
import com.zendeno.core.util.collections2.IntIterator;

import java.io.IOException;

public class InspectionRunner
{
	/**
	 * The single snapshot used to build every helper inspection and read all objects.
	 */
	private HeapAnalysis inspect;

	/** Creates an inspection runner for the given heap snapshot. */
	public InspectionRunner(HeapAnalysis heapSnapshot)
	{
		inspect = heapSnapshot;
	}

	/**
	 * Creates the final result given inspection parameters.
	 * 
	 * @param params
	 *            the input parameters.
	 * @return the result.
	 * @throws IOException
	 */
	public ProfilingData inspect(InspectionParameters params) throws IOException
	{
		// Only OutOfMemoryError is caught here; IOException and other runtime exceptions from the
		// branches reach the caller.
		try
		{
			ObjectPage initial = inspect.getResultSet(params.getSetNumber());
			// Each branch casts params to the parameter subtype it needs, so parameters whose
			// class does not match the type cause a ClassCastException.
			switch (params.getType())
			{
			case MANY_INCOMING_REFERENCES:
				return new ReferenceInspections(inspect).findIncomingReferences(initial);

			case HASH_MAP_DISTRIBUTION:
				return new HashDistribution(inspect).execute(initial, ((ThresholdParameters) params).getThreshold());

			case DUPLICATE_CLASSES:
				return new HeapQueryBuilder(inspect).duplicateClasses(initial);

			case RETAINED_BY_INNER_CLASS:
				return new ReferenceInspections(inspect).findInnerClassRetainers(initial);

			case GROUP_INSTANCES_BY_LOADER:
				return new HeapQueryBuilder(inspect).groupByLoader(initial);

			case GROUP_CLASSES_BY_LOADER:
				return new HeapQueryBuilder(inspect).groupByCategory(initial,
						((ClassLoaderParameters) params)
								.getLoaderType());

			case DUPLICATE_PRIMITIVE_WRAPPERS:
				return findDuplicateWrappers(initial,
						((HeapUsageParameters) params)
								.getUsage());

			case DUPLICATE_STRINGS:
				return new DuplicateStringInspection(inspect).execute(initial,
						((ThresholdParameters) params).getThreshold());

			case ZERO_LENGTH_ARRAYS:
				return collectByKind(initial,
						((ClassFilterParameters) params).getObjectType());

			case SPARSE_ARRAYS:
				return findSparseArrays(initial,
						((ThresholdParameters) params).getThreshold());

			case DUPLICATE_ARRAYS:
				return new DuplicateArrayInspection(inspect).execute(initial,
						(ClassFilterWithIndexParameters) params);

			case DERIVED_INSTANCES:
				return new HeapQueryBuilder(inspect).selectByInstanceOf(initial,
						((DerivedInstancesParameters) params)
								.getInstanceClassName());

			case SELF_REFERENCING_OBJECTS:
				return new ReferenceInspections(inspect).findSelfReferencing(initial);

			case WEAKLY_REFERENCED:
				return new FilteredReferenceQuery(inspect).execute(initial,
						(WeakRefParameters) params);

			case REMOVE_WEAKLY_REFERENCED:
				return new FilteredReferenceQuery(inspect).execute(initial,
						(WeakRefRemovalParameters) params);

			case NULL_FIELDS:
				return new NullFieldsInspection(inspect).findNullFields(initial);

			case THREAD_LOCAL:
				return new ThreadLocalReferenceQuery(inspect).execute(initial,
						(ThreadLocalParameters) params);

			case STACK_REFERENCED:
				return new StackReferenceQuery(inspect).execute(initial,
						(ThreadSetWeakRefParameters) params);

			case REMOVE_STACK_REFERENCED:
				return new StackReferenceQuery(inspect).execute(initial,
						(ThreadSetInspectionParameters) params);

			case CUSTOM_GROUPING:
				return new ScriptGrouper(inspect).groupByScript(initial,
						(CustomGroupingParameters) params);

			// Unhandled types print to standard output and return a message-only collection naming
			// the type.
			default:
				System.out.println("inspection " + params.getType() + " not implemented yet.");
				return new HeapDumpSetCollection("inspection " + params.getType() + " not implemented yet.");
			}
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			return new HeapDumpSetCollection(true);
		}
	}

	/**
	 * Collects objects of the requested kind whose shallow size is at most 64 and whose array
	 * length is zero, or whose readItem result is null; the size check avoids reading larger
	 * objects at all.
	 */
	private ProfilingData collectByKind(ObjectPage initial, HeapObjectType kind)
			throws IOException
	{
		ObjectPage emptyArrays = inspect.createResultSet(false);
		int totalWork = initial.size();
		long objectNr = 0;

		IntIterator it = initial.iterator();
		while (it.hasNext())
		{
			inspect.reportProgress(ProgressState.CREATING_DATA_SET, ++objectNr * 100 / totalWork);
			// Reads each id with readHeapItem; unlike filterObjects, there is no check for -1.
			int id = it.next();
			ObjectInfo item = inspect.readHeapItem(id);
			if (item.getType() == kind && item.getShallowSize() <= 64)
			{
				ArrayElement obj = (ArrayElement) inspect.readItem(item, null);
				if ((obj == null) || (obj.getArrayLength() == 0))
				{
					emptyArrays.addPageFrom(item, id);
				}
			}
		}

		// With no matches the message names the kind through its Java name.
		if (emptyArrays.getCount() == 0)
		{
			return new HeapDumpSetCollection(CoreMessages.getString("heap.dump.set.empty.no.zero.length.0",
					new Object[]{kind.getJavaName()}));
		}

		return new HeapDumpSetData(emptyArrays);
	}

	/**
	 * Groups object arrays with shallow size of at least minSize by the percentage of their slots
	 * that are zero.
	 */
	private ProfilingData findSparseArrays(ObjectPage initial, int minSize)
			throws IOException
	{
		SizeGrouping grouping = new SizeGrouping(29, inspect, true);
		int totalWork = initial.size();
		long objectNr = 0;
		// A one-element array lets the anonymous writer change the counter, which a captured local
		// could not.
		final int[] nonNullCount = new int[1];

		IntIterator it = initial.iterator();
		while (it.hasNext())
		{
			inspect.reportProgress(ProgressState.CREATING_DATA_SET, ++objectNr * 100 / totalWork);
			int id = it.next();
			HeapEntry item = inspect.readHeapItem(id);
			if (item.getType() == HeapObjectType.OBJECT_ARRAY && item.getShallowSize() >= minSize)
			{
				// Reset before each array, because the same counter is reused for every array.
				nonNullCount[0] = 0;
				HeapItem array = inspect.readItem(item,
						new FieldWriter()
				{
					@Override
					public boolean accepts(HeapObjectType type)
					{
						return true;
					}

					@Override
					public void writeCount(HeapItem parent, int count)
							throws IOException
					{
					}

					@Override
					public void writeValue(HeapItem parent, long value,
							boolean isPrimitive, int pos) throws IOException
					{
						// Any non-zero slot value counts as filled; only zero values are treated
						// as empty.
						if (value != 0)
						{
							nonNullCount[0]++;
						}
					}
				});
				if (array != null)
				{
					int length = ((ArrayElement) array).getArrayLength();
					// Zero-length arrays are skipped, which also keeps the percentage from
					// dividing by zero.
					if (length > 0)
					{
						// Percentage of empty slots, in integer arithmetic: length 10 with 3
						// non-zero values gives (10 - 3) * 100 / 10 = 70.
						int percent = (length - nonNullCount[0]) * 100 / length;
						grouping.addObject(item, id, percent);
					}
				}
			}
		}

		if (grouping.isEmpty())
		{
			return new HeapDumpSetCollection(CoreMessages.getString("heap.dump.set.empty.no.arrays.with.null.entries"));
		}

		return grouping.toResult("null entries",
				CoreMessages.getString("sparse.arrays.column"));
	}

	private ProfilingData findDuplicateWrappers(ObjectPage initial, PrimitiveType type)
			throws IOException
	{
		// Wrapper values are only read when the snapshot's cache is enabled; otherwise the result
		// is just an explanatory message.
		if (!inspect.isCacheEnabled())
		{
			return new HeapDumpSetCollection(CoreMessages.getString("heap.dump.set.empty.primitive.data.not.available"));
		}
		// The class is matched by the exact name formed from the display name, so only instances
		// of that class are counted, not subclasses.
		String className = "java.lang." + type.getDisplayName();
		// A threshold of 2 means a value counts as duplicated only when at least two instances
		// hold it.
		GroupedResults<Object> wrappers = new GroupedResults<Object>(inspect, 2);
		int totalWork = initial.size();
		long objectNr = 0;

		IntIterator it = initial.iterator();
		while (it.hasNext())
		{
			inspect.reportProgress(ProgressState.CREATING_DATA_SET, ++objectNr * 100 / totalWork);
			int id = it.next();
			HeapEntry item = inspect.readHeapItem(id);
			if (item.getObject() != null)
			{
				if (item.getType() == HeapObjectType.INSTANCE && item.getObject().getClassName().equals(className))
				{
					HeapItem wrapper = inspect.readItemFrom(item);
					if (wrapper != null)
					{
						// The first value read from the wrapper is used as its content and as the
						// grouping key; null contents are skipped.
						Object content = wrapper.getValues().get(0);
						if (content != null)
						{
							wrappers.addEntry(item, id, content);
						}
					}
				}
			}
		}

		if (wrappers.isBelowThreshold())
		{
			return new HeapDumpSetCollection(CoreMessages.getString("heap.dump.set.empty.no.duplicate.0.wrappers",
					new Object[]{type.getTypeName()}));
		}

		// With an empty prefix each group label is the wrapper value itself.
		return wrappers.toPrefixedResult("",
				CoreMessages.getString("wrapper.values.column"));
	}
}
