/*
 * Builds filtered object sets from a heap snapshot and supplies shared helpers for inspections
 * that extend this class. filterObjects walks an initial page and keeps or drops each id according
 * to a membership set, reporting progress as it goes. DifferenceSet gives a lazy membership view
 * over two sets without copying them. The static helpers pick localized messages for empty
 * results. expandSelection walks outgoing references from a start object through members of a
 * given set.
 */
package com.zendeno.core.dataset;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.common.request.heap.params.ReferenceScope;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.engine.collections.IntStack;
import com.zendeno.core.e.heapquery.ObjectGraphWalker;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.util.primitives.AbstractIntSet;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.sets.IntSet;

import java.io.IOException;

/**
 * Base class for extensible inspections.
 */
public class BaseInspection
{
	protected final HeapAnalysis heapSnapshot;
	/**
	 * Created once per inspection over the same snapshot as heapSnapshot, so both read the same
	 * heap.
	 */
	protected final ObjectGraphWalker referrerFinder;

	public BaseInspection(HeapAnalysis snapshot)
	{
		this.heapSnapshot = snapshot;
		this.referrerFinder = new ObjectGraphWalker(snapshot);
	}

	/**
	 * Membership-only view of "from minus subtract": contains is answered by querying both sets on
	 * each call, and add, iterator and size throw UnsupportedOperationException, so it can only be
	 * passed where just contains is used.
	 */
	protected static class DifferenceSet extends AbstractIntSet implements IntSet
	{
		private final IntSet excluded;
		private final IntSet included;

		public DifferenceSet(IntSet subtract, IntSet from)
		{
			excluded = subtract;
			included = from;
		}

		@Override
		public boolean contains(int index)
		{
			return included.contains(index) && !excluded.contains(index);
		}

		@Override
		public void add(int index)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public IntIterator iterator()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int size()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Keeps an id exactly when its membership in selected equals negated: with negated true the
	 * selected ids survive, with negated false the unselected ones do. For example, ids 4 and 7
	 * with selected = {4} give {4} when negated and {7} otherwise.
	 */
	protected ProfilingData filterObjects(ObjectPage initial, IntSet selected,
			boolean negated, String emptyMessage) throws IOException
	{
		ObjectPage filteredObjects = heapSnapshot.createResultSet(false);
		int totalWork = initial.size();
		long objectNr = 0;
		IntIterator it = initial.iterator();
		while (it.hasNext())
		{
			// objectNr is a long so that objectNr * 100 cannot overflow on large pages; the
			// division only runs once the iterator yields an id.
			heapSnapshot.reportProgress(ProgressState.CREATING_DATA_SET,
					++objectNr * 100 / totalWork);
			int id = it.nextInt();
			// An id of -1 is skipped and never tested against selected.
			if (id != -1)
			{
				boolean isSelected = selected.contains(id);
				if (negated && isSelected || !negated && !isSelected)
				{
					HeapEntry item = heapSnapshot.readHeapItem(id);
					filteredObjects.addPageFrom(item, id);
				}
			}
		}

		// An empty page becomes a message-only collection carrying the caller's emptyMessage
		// instead of an empty data set.
		if (filteredObjects.isEmpty())
		{
			return new HeapDumpSetCollection(emptyMessage);
		}

		return new HeapDumpSetData(filteredObjects);
	}

	/**
	 * Only the three listed scopes have a message; any other constant throws
	 * IllegalArgumentException, and a null scope fails in the switch itself.
	 */
	static String emptyMessageFor(ReferenceScope scope, String heapName)
	{
		switch (scope)
		{
			case DIRECT_ALL:
				return CoreMessages.getString("heap.dump.set.empty.no.objects.directly.referenced.by.0",
						new Object[]{heapName});

			case DIRECT_RETAINED:
				return CoreMessages.getString("heap.dump.set.empty.no.objects.directly.retained.by.0",
						new Object[]{heapName});

			case TRANSITIVE_RETAINED:
				return CoreMessages.getString("heap.dump.set.empty.no.objects.retained.by.0",
						new Object[]{heapName});

			default:
				throw new IllegalArgumentException(scope.toString());
		}
	}

	static String allRetainedMessage(String heapName)
	{
		return CoreMessages.getString("heap.dump.set.empty.all.objects.retained.by.0",
				new Object[]{heapName});
	}

	/**
	 * Yields the hint only for an inverted result on an indexed snapshot with retained sizes
	 * disabled; every other combination returns null, so callers must handle null.
	 */
	static String unreferencedMessage(HeapAnalysis inspect, boolean resultInverted)
	{
		if (resultInverted && !inspect.isRetainedEnabled() && inspect.isIndexed())
		{
			return CoreMessages.getString("heap.dump.set.empty.remove.unreferenced.not.selected");
		}
		return null;
	}

	/**
	 * Does nothing unless currentObject is in filteredSet; otherwise it pops ids from a stack and
	 * pushes each referenced object that is also a member, visiting referents depth-first.
	 */
	protected void expandSelection(final IntSet filteredSet, int currentObject)
			throws IOException
	{
		if (filteredSet.isMember(currentObject))
		{
			final IntStack stack = new IntStack();
			stack.push(currentObject);
			EdgeVisitor visitor = new EdgeVisitor()
			{
				@Override
				public boolean onEdge(int referencedObject, int fieldIndex,
						boolean weakRef) throws IOException
				{
					// Negative referents are ignored before the membership test.
					if (referencedObject >= 0 && filteredSet.isMember(referencedObject))
					{
						stack.push(referencedObject);
					}
					return true;
				}
			};
			while (!stack.isEmpty())
			{
				int id = stack.pop();
				heapSnapshot.forEachReference(id, visitor);
			}
		}
	}
}
