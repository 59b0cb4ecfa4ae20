/*
 * Looks for a chain of references linking two heap objects and returns it as a list of steps.
 * findPath runs up to three searches in a fixed order: first to second, then second to first, then
 * undirected. It stops at the first search that yields a path. breadthFirst pulls nodes from a
 * priority queue and enqueues the objects each node refers to; in undirected mode it also enqueues
 * the objects that refer to it, recording each node's parent. reconstructPath then walks that
 * parent chain back and asks the heap for the field or slot behind each edge.
 */
package com.zendeno.core.graph;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.core.util.collect.ClassIdIterator;
import com.zendeno.core.util.collect.set.LongSet;
import com.zendeno.core.util.impl.ClassIdSetFactory;
import com.zendeno.core.comm.event.CommEventKind;
import com.zendeno.core.comm.request.heap.ObjectQuery;
import com.zendeno.core.comm.response.ObjectSetMessage;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.NodeWithParent;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.heap.ArrayElementVisitor;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.ObjectHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Searches a reference path between two objects of the heap.
 */
public class GraphSearch
{
	public static ObjectSetMessage findPath(HeapAccess access, ObjectQuery query) throws IOException
	{
		try
		{
			List<NodeWithParent> path = null;

			// Progress is first reported for the first-to-second kind with 0, even when that phase
			// is skipped; each phase that runs then reports its own kind with -1.
			access.reportProgress(CommEventKind.SEARCHING_FIRST_TO_SECOND, 0);
			if (query.searchFirstToSecond())
			{
				access.reportProgress(CommEventKind.SEARCHING_FIRST_TO_SECOND, -1);
				path = breadthFirst(access, (int) query.getFirstId(), (int) query.getSecondId(), true, query.isFollowWeak(),
						query.isThroughClasses());
			}

			// The null checks make the later searches fallbacks, so once one search finds a path
			// no further search runs.
			if (query.searchSecondToFirst() && path == null)
			{
				access.reportProgress(CommEventKind.SEARCHING_SECOND_TO_FIRST, -1);
				path = breadthFirst(access, (int) query.getSecondId(), (int) query.getFirstId(), true, query.isFollowWeak(),
						query.isThroughClasses());
			}

			if (query.searchUndirected() && path == null)
			{
				access.reportProgress(CommEventKind.SEARCHING_UNDIRECTED, -1);
				// Only this call passes false for directed, so referrers are followed as well as
				// outgoing references.
				path = breadthFirst(access, (int) query.getFirstId(), (int) query.getSecondId(), false,
						query.isFollowWeak(), query.isThroughClasses());
			}

			return new ObjectSetMessage(path);
		}
		catch (OutOfMemoryError e)
		{
			// Running out of memory is turned into the boolean form of the message rather than
			// propagated to the caller.
			e.printStackTrace();
			return new ObjectSetMessage(true);
		}
	}

	/**
	 * Holds the search state for one heap node: its id, the node it was reached from and its depth
	 * in edges. compareTo orders larger depths first, so the queue hands out the deepest pending
	 * node: a child at depth 1 sorts before the start at depth 0.
	 */
	private static class SearchNode implements Comparable<SearchNode>
	{
		private SearchNode parent;
		private int depth;
		private int nodeId;

		SearchNode(int nodeId, SearchNode parent)
		{
			this.nodeId = nodeId;
			this.parent = parent;
			if (parent != null) depth = parent.depth + 1;
		}

		@Override
		public int compareTo(SearchNode o) { return o.depth - depth; }
	}

	/**
	 * Marks an edge taken backwards, meaning this node refers to its parent; reconstructPath swaps
	 * the pair it asks about for these edges.
	 */
	private static class FieldPathNode extends SearchNode
	{
		FieldPathNode(int nodeId, SearchNode parent)
		{
			super(nodeId, parent);
		}
	}

	/* Searches a path from start to end, in undirected mode also along referrers. */
	private static List<NodeWithParent> breadthFirst(HeapAccess access, int start,
		final int end, boolean directed, boolean followWeak, boolean throughClasses) throws IOException
	{
		PriorityQueue<SearchNode> priorityQueue = new PriorityQueue<SearchNode>();
		// visitedNodes gains every id when it is enqueued, so each node is queued at most once;
		// the start id itself is never added.
		LongSet visitedNodes = ClassIdSetFactory.create(4);
		LongKeyedMap<ClassInfo> classMap = access.getClassMap();

		// Create initial path node

		priorityQueue.add(new SearchNode(start, null));

		// A one-element array lets the anonymous visitor set the flag, since captured locals must
		// be effectively final; the flag is cleared before each node is visited.
		final boolean[] reached = new boolean[1];

		while (!priorityQueue.isEmpty())
		{
			final SearchNode node = priorityQueue.remove();

			access.checkCancelled();

			// Look into the current implicit node

			final long id = node.nodeId;

			reached[0] = false;
			access.visitElements((int) id, new ArrayElementVisitor() {
				@Override
				public boolean visitObject(ObjectHandle objectHandle) throws IOException
				{
					// With throughClasses, a class object contributes only its reference-typed
					// static fields. Each stored value at the matching index is a Long holding an
					// object id.
					if (throughClasses && objectHandle.getKind() == TypeTag.CONCRETE_CLASS)
					{
						// If we're a class, we want to use the static fields
						ArrayList<Object> values = classMap.get(objectHandle.getPosition()).getData();
						for (int i = 0; i < objectHandle.getClassRef().getStaticFields().size(); i++)
						{
							if (objectHandle.getClassRef().getStaticFields().get(i).isReference())
								if (tryVisit((int) ((Long) values.get(i)).longValue()))
									return false;
						}
						return false;
					}
					else
						return true;
				}

				@Override
				public boolean visitElement(int referred, int index, boolean weak) throws IOException
				{
					if (followWeak || !weak)
						return !tryVisit(referred);
					else
						return true;
				}

				private boolean tryVisit(int referred)
				{
					if (referred != -1)
					{
						if (referred == end)
						{
							reached[0] = true;
							return true;
						}

						// When searching through classes, a class id other than end is never
						// enqueued here.
						if (!throughClasses || classMap.get(referred) == null)
						{
							if (!visitedNodes.contains(referred))
							{
								visitedNodes.add(referred);
								SearchNode succ = new SearchNode(referred, node);
								priorityQueue.add(succ);
							}
						}
					}
					return false;
				}
			});

			// The target is never enqueued; a fresh node for it is hung under the current node so
			// the path ends with that forward edge.
			if (reached[0])
				return reconstructPath(access, new SearchNode(end, node));

			if (!directed)
			{
				// Referrers of a class node are skipped when throughClasses is set. A referrer
				// equal to end finishes at once as a FieldPathNode, because that edge runs from
				// end to this node.
				if (!throughClasses || classMap.get((int) id) == null)
				{
					ClassIdIterator ids = access.referrers((int) id, followWeak);
					while (ids.hasNext())
					{
						int referrerId = (int) ids.next();

						if (referrerId == end)
							return reconstructPath(access, new FieldPathNode(end, node));

						// Ids of -2 are skipped. A non-class referrer is always taken, but a class
						// referrer is taken only if one of its reference static fields holds
						// exactly this node's id.
						if (referrerId != -2 && !visitedNodes.contains(referrerId))
						{
							boolean forward = false;

							ClassInfo ci = classMap.get(referrerId);
							if (ci == null)
								forward = true;
							else
							{
								// For classes, follow only static fields
								ArrayList<Object> values = ((ClassInfo) ci).getData();
								for (int i = 0; !forward && i < ((ClassInfo) ci).getClassDesc().getStaticFields().size(); i++)
									if (((ClassInfo) ci).getClassDesc().getStaticFields().get(i).isReference())
									{
										int v = ((Long) values.get(i)).intValue();
										if (v == id)
											forward = true;
									}
							}

							if (forward)
							{
								visitedNodes.add(referrerId);
								priorityQueue.add(new FieldPathNode(referrerId, node));
							}
						}
					}
				}
			}
		}

		// null means the queue drained without meeting end, and findPath then tries its next
		// search mode.
		return null;
	}

	/**
	 * Builds the result from the target back toward the start, so the first element describes the
	 * last edge. For each pair it takes the first referrer-to-referent path and pairs it with the
	 * dump of the referred-to object.
	 */
	private static List<NodeWithParent> reconstructPath(HeapAccess access, SearchNode last) throws IOException
	{
		List<NodeWithParent> path = new ArrayList<NodeWithParent>();
		SearchNode curr = last;
		SearchNode pred = curr.parent;
		HeapItemDump prevItem = null;

		while (pred != null)
		{
			List<ContextualPath> paths = new ArrayList<ContextualPath>();
			if (curr instanceof FieldPathNode)
			{
				access.collectPathsBetween(paths, curr.nodeId, pred.nodeId);
				// The referent's dump is reused when it matches the context kept from the previous
				// step; otherwise it is loaded with getItem.
				if (prevItem == null || (int) prevItem.getObjectId() != pred.nodeId)
					prevItem = access.getItem(pred.nodeId, false);
			}
			else
			{
				access.collectPathsBetween(paths, pred.nodeId, curr.nodeId);
				if (prevItem == null || (int) prevItem.getObjectId() != curr.nodeId)
					prevItem = access.getItem(curr.nodeId, false);
			}

			// An empty path list would make get(0) throw IndexOutOfBoundsException.
			ContextualPath simpleTemplate = paths.get(0);

			path.add(new NodeWithParent(simpleTemplate, prevItem));

			// This context is compared against the next edge's referent in the step above.
			prevItem = simpleTemplate.getContext();
			curr = pred;
			pred = curr.parent;
		}

		return path;
	}
}
