/*
 * Finds object-typed instance fields that are mostly unset across a page of objects and groups the
 * owning objects by field. A first pass resets and then feeds the counters kept on each field
 * descriptor, recording for every instance which reference fields had no referent.
 * hasHighNullRatio then checks whether any field reached the cut-off, and only then a second pass
 * adds each owner to a group keyed by every such field it leaves unset. The groups are sorted by
 * null percentage and then by group size.
 */
package com.zendeno.core.dataset;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.primitives.sets.ResultSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Invokes field usage analysis on the data set, then creates the result,
 * grouping all object fields with high null ratio by field.
 */
public class NullFieldsInspection
{
	private HeapAnalysis snapshot;

	public NullFieldsInspection(HeapAnalysis inspect)
	{
		this.snapshot = inspect;
	}

	public ProfilingData findNullFields(ObjectPage initial)
			throws IOException
	{
		// The counters live on the class store's shared field descriptors, so they must be cleared
		// first or counts from an earlier run would mix into this one.
		for (ClassInfo clazz : snapshot.getClassStore().getClasses())
		{
			for (FieldDescriptor field : clazz.getInstanceFields())
			{
				field.resetCounts();
			}
		}

		// One set serves both passes; onObject clears it for each instance before that instance's
		// edges are recorded.
		final ResultSet visited = new ResultSet();
		int totalWork = initial.size();
		long objectNr = 0;

		IntIterator it = initial.iterator();
		while (it.hasNext())
		{
			// The first pass covers progress 0 to 50, the second pass 50 to 100.
			snapshot.reportProgress(ProgressState.CREATING_DATA_SET, ++objectNr * 50 / totalWork);
			int id = it.next();
			snapshot.forEachReference(id, new EdgeVisitor()
			{
				ArrayList<FieldDescriptor> fields;

				@Override
				public boolean onObject(HeapEntry source) throws IOException
				{
					// Only instances with a known class set up the field list; other objects make
					// onObject return false.
					if ((source.getType() == HeapObjectType.INSTANCE)
							&& (source.getObject() != null))
					{
						visited.clear();
						fields = source.getObject().getAllFields();
						return true;
					}
					return false;
				}

				@Override
				public boolean onEdge(int referencedObject, int fieldIndex,
						boolean weakRef)
				{
					// An edge whose referent is -1 is not recorded, so its field later counts as
					// unset.
					if (referencedObject != -1)
					{
						visited.add(fieldIndex);
					}
					return true;
				}

				@Override
				public void onEnd()
				{
					// The field position i is matched against the recorded field indexes, so the
					// indexes reported to onEdge must line up with getAllFields.
					for (int i = 0; i < fields.size(); i++)
					{
						FieldDescriptor field = fields.get(i);
						if (field.isObjectType())
						{
							field.recordSample(!visited.contains(i));
						}
					}
				}
			});
		}

		// A HashMap has no useful order, so the final order comes entirely from the comparator
		// passed to toSortedResult.
		final GroupedResults<FieldDescriptor> results = new GroupedResults<FieldDescriptor>(snapshot,
				new HashMap<FieldDescriptor, ObjectPage>());
		// Skips the second pass when no field reached the cut-off, leaving the groups empty.
		if (hasHighNullRatio())
		{
			objectNr = 0;
			IntIterator secondPass = initial.iterator();
			while (secondPass.hasNext())
			{
				snapshot.reportProgress(ProgressState.CREATING_DATA_SET, ++objectNr * 50 / totalWork + 50);
				int id = secondPass.next();
				snapshot.forEachReference(id, new EdgeVisitor()
				{
					ArrayList<FieldDescriptor> fields;
					HeapEntry owner;

					@Override
					public boolean onObject(HeapEntry source)
							throws IOException
					{
						if ((source.getType() == HeapObjectType.INSTANCE)
								&& (source.getObject() != null))
						{
							visited.clear();
							fields = source.getObject().getAllFields();
							this.owner = source;
							return true;
						}
						return false;
					}

					@Override
					public boolean onEdge(int referencedObject,
							int fieldIndex, boolean weakRef)
					{
						if (referencedObject != -1)
						{
							visited.add(fieldIndex);
						}
						return true;
					}

					@Override
					public void onEnd()
					{
						for (int i = 0; i < fields.size(); i++)
						{
							FieldDescriptor field = fields.get(i);
							// Only fields whose hit percent is above 49 group their unset owners,
							// matching the cut-off used by hasHighNullRatio.
							if (field.getHitPercent() > 49)
							{
								if (!visited.contains(i))
								{
									results.addEntry(owner, owner.index(), field);
								}
							}
						}
					}
				});
			}
		}

		// No threshold is set, so this is true only when no object was grouped.
		if (results.isBelowThreshold())
		{
			return new HeapDumpSetCollection(CoreMessages.getString("heap.dump.set.empty.no.null.fields"));
		}

		return results.toSortedResult(new GroupedResults.Labeler<FieldDescriptor>()
		{
			@Override
			public String label(FieldDescriptor descriptor)
			{
				return descriptor.getHitPercent() + "% null values in field " + descriptor.getName() + " of "
						+ descriptor.getDeclaringClass().getClassName();
			}
		},
				(o1, o2) ->
		{
			// Higher null percentages come first; equal percentages are ordered by the larger
			// group first.
			int result = Integer.compare(o2.getKey().getHitPercent(), o1.getKey().getHitPercent());
			return result == 0 ? Integer.compare(o2.getValue().getCount(), o1.getValue().getCount()) : result;
		},
		CoreMessages.getString("null.fields.column"));
	}

	/**
	 * True as soon as any instance field of any class in the store has a hit percent above 49.
	 */
	private boolean hasHighNullRatio()
	{
		for (ClassInfo clazz : snapshot.getClassStore().getClasses())
		{
			for (FieldDescriptor field : clazz.getInstanceFields())
			{
				if (field.getHitPercent() > 49)
				{
					return true;
				}
			}
		}

		return false;
	}
}
