/*
 * Runs inspections that look at references between heap objects. findIncomingReferences counts
 * each object's referrers and keeps the most referenced ones. findInnerClassRetainers uses the
 * dominator tree to find objects whose immediate dominator is an instance of a nested class
 * holding them through a field named this$0. findSelfReferencing counts edges from an object back
 * to itself and groups objects by that count. Each returns a message-only collection when nothing
 * matches.
 */
package com.zendeno.core.dataset;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.engine.Analyses;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.io.tree.DominatorTree;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.util.collections2.IntIterator;

import java.io.IOException;

/**
 * Executes built-in inspections based on object references.
 */
public class ReferenceInspections
{
	private HeapAnalysis snapshot;

	public ReferenceInspections(HeapAnalysis inspect)
	{
		this.snapshot = inspect;
	}

	public HeapDumpSetCollection findIncomingReferences(ObjectPage initial)
			throws IOException
	{
		TopReferencedObjects highlyReferenced = new TopReferencedObjects(9,
				snapshot);
		int totalWork = initial.size();
		long objectNr = 0;

		IntIterator it = initial.iterator();
		while (it.hasNext())
		{
			snapshot.reportProgress(ProgressState.CREATING_DATA_SET, ++objectNr * 100 / totalWork);
			int id = it.next();
			// A null referrer iterator counts as zero referrers.
			IntIterator referrers = snapshot.getReferrers(id, true);
			int count = 0;
			while (referrers != null && referrers.hasNext())
			{
				referrers.next();
				count++;
			}
			// Every object is recorded, including those with no referrers; TopReferencedObjects
			// decides which counts are kept.
			highlyReferenced.record(id, count);
		}

		if (highlyReferenced.isEmpty())
		{
			return new HeapDumpSetCollection(CoreMessages.getString("heap.dump.set.empty.no.objects.with.incoming.references"));
		}

		return highlyReferenced.toResult("incoming reference",
				CoreMessages.getString("highly.referenced.objects.column"));
	}

	public ProfilingData findInnerClassRetainers(ObjectPage initial)
			throws IOException
	{
		final ObjectPage retained = snapshot.createResultSet(false);

		// The task state is set before the dominator tree is requested; when no tree is available,
		// no object is checked and the empty message is returned.
		snapshot.setTaskState(Analyses.Analysis.DOMINATOR_TREE);
		final DominatorTree dominatorTree = snapshot.getDominatorTree();
		if (dominatorTree != null)
		{
			int totalWork = initial.size();
			long objectNr = 0;

			IntIterator it = initial.iterator();
			while (it.hasNext())
			{
				snapshot.reportProgress(ProgressState.CREATING_DATA_SET, ++objectNr * 100 / totalWork);
				final int objectId = it.next();
				ObjectInfo item = snapshot.readHeapItem(objectId);
				if (item.getType() == HeapObjectType.INSTANCE)
				{
					final ClassInfo outerClass = item.getObject();
					if (outerClass != null)
					{
						int dominatorId = dominatorTree.getDominator(objectId);
						// A negative dominator id is skipped, so no dominator object is read for
						// it.
						if (dominatorId >= 0)
						{
							ObjectInfo dominatorItem = snapshot.readHeapItem(dominatorId);
							final ClassInfo innerClass = dominatorItem.getObject();
							// Nesting is judged by name: an object of class a.B whose dominator is
							// of class a.B$1 or a.B$Inner qualifies.
							if (dominatorItem.getType() == HeapObjectType.INSTANCE
									&& innerClass != null
									&& innerClass.getClassName().startsWith(outerClass.getClassName() + "$"))
							{
								snapshot.forEachReference(dominatorId,
										new EdgeVisitor()
								{
									@Override
									public boolean onEdge(int referencedObject,
											int fieldIndex, boolean weakRef) throws IOException
									{
										// Any error raised while looking up the field, such as an
										// index outside the field list, is treated as a
										// non-matching edge.
										try
										{
											// the dominating inner class instance holds the object through its outer reference
											if ((referencedObject == objectId)
													&& (innerClass.getAllFields().get(fieldIndex).getName().equals("this$0")))
											{
												retained.addPageFrom(snapshot.readHeapItem(objectId),
														objectId);
												return false;
											}
										}
										catch (Throwable e)
										{
											return true;
										}
										return true;
									}
								});
							}
						}
					}
				}
			}
		}

		if (retained.getCount() == 0)
		{
			return new HeapDumpSetCollection(CoreMessages.getString("heap.dump.set.empty.no.objects.retained.by.inner.classes"));
		}

		return new HeapDumpSetData(retained);
	}

	public HeapDumpSetCollection findSelfReferencing(ObjectPage initial)
			throws IOException
	{
		// No threshold is given, so isBelowThreshold only checks for an empty result, and toResult
		// reverses the TreeMap order so the highest self-reference count comes first.
		final GroupedResults<Integer> results = new GroupedResults<Integer>(snapshot);
		// A one-element array lets the anonymous visitor increment the count for the current
		// object.
		final int[] selfCount = new int[1];
		int totalWork = initial.size();
		long objectNr = 0;

		IntIterator it = initial.iterator();
		while (it.hasNext())
		{
			snapshot.reportProgress(ProgressState.CREATING_DATA_SET, ++objectNr * 100 / totalWork);
			final int id = it.next();
			// Reset for each object, because the counter is shared across iterations.
			selfCount[0] = 0;
			snapshot.forEachReference(id, new EdgeVisitor()
			{
				@Override
				public boolean onEdge(int referencedObject, int fieldIndex,
						boolean weakRef) throws IOException
				{
					if (referencedObject == id)
					{
						selfCount[0]++;
					}
					return true;
				}
			});
			// Objects without a self edge are not added, so every group key is at least 1.
			if (selfCount[0] > 0)
			{
				results.addObject(id, selfCount[0]);
			}
		}

		if (results.isBelowThreshold())
		{
			return new HeapDumpSetCollection(CoreMessages.getString("heap.dump.set.empty.no.self.referencing.objects"));
		}

		return results.toResult(new GroupedResults.Labeler<Integer>()
		{
			@Override
			public String label(Integer fieldNumber)
			{
				// A count of 1 gives "1 self-referencing field" and 3 gives "3 self-referencing
				// fields".
				return fieldNumber.toString() + " self-referencing field" + (fieldNumber == 1 ? "" : "s");
			}
		}, CoreMessages.getString("self.referenced.objects.column"));
	}
}
