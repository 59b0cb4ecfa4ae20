/*
 * Grows a tree of reference chains that lead into one start object. search walks referrers from
 * the start, always taking the deepest pending node next. It records a chain when the referrer
 * iterator yields -2, or, with throughClasses, when it meets a class referrer. extendPath turns
 * each chain into field steps and merges it into the shared TreeNode2 root, so chains with a
 * common prefix share tree nodes. The search stops when the queue empties or maxResults chains are
 * recorded; 0 means no limit.
 */
package com.zendeno.core.graph;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.core.util.collect.ClassIdIterator;
import com.zendeno.core.util.collect.set.LongSet;
import com.zendeno.core.util.impl.ClassIdSetFactory;
import com.zendeno.core.comm.request.heap.ShapeBase;
import com.zendeno.core.comm.response.ProgressMessage;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.model.TreeNode2;
import com.zendeno.core.heap.HeapAccess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Finds paths from an object along its referrers up to dead ends or classes.
 */
public class PathFinder
{
	/**
	 * A parent-linked search node; compareTo puts larger depths first, so a node at depth 3 leaves
	 * the queue before one at depth 2.
	 */
	private static abstract class PathNode implements Comparable<PathNode>
	{
		private PathNode parent;
		private int depth;

		PathNode(PathNode parent)
		{
			this.parent = parent;
			if (parent != null)
				depth = parent.depth + 1;
		}

		public abstract long nodeKey();

		@Override
		public int compareTo(PathNode o)
		{
			return o.depth - depth;
		}

		public PathNode getParent()
		{
			return parent;
		}
	}
	
	private static class LongPathNode extends PathNode
	{
		private long value;
		
		LongPathNode(long value, PathNode parent)
		{
			super(parent);
			this.value = value;
		}
		
		@Override
		public long nodeKey()
		{
			return value;
		}
	}

	private static class IntPathNode extends PathNode
	{
		private int value;
		
		/**
		 * The long key is narrowed to int on entry and widened again by nodeKey.
		 */
		IntPathNode(long value, PathNode parent)
		{
			super(parent);
			this.value = (int) value;
		}
		
		@Override
		public long nodeKey()
		{
			return value;
		}
	}

	public static ProgressMessage search(HeapAccess access, ShapeBase query) throws IOException
	{
		try
		{
			TreeNode2 root = new TreeNode2(new ContextualPath());
			boolean canceled = false;
			boolean throughClasses = query.isThroughClasses();
			boolean followWeak = query.isFollowWeak();

			PriorityQueue<PathNode> priorityQueue = new PriorityQueue<PathNode>();
			LongSet visitedNodes = ClassIdSetFactory.create(4);
			LongKeyedMap<ClassInfo> classMap = access.getClassMap();

			// Holds the ids whose dead-end chain has already been recorded, so each such node is
			// stored once.
			LongSet visitedContextualNodes = ClassIdSetFactory.create(access.getObjectCount());

			// Create initial path node

			priorityQueue.add(new IntPathNode(query.getStart().intValue(), null));

			int count = 0;		// how many contextual nodes do we have?

			while (!priorityQueue.isEmpty() && (query.getMaxResults() == 0 || count < query.getMaxResults()))
			{
				PathNode node = priorityQueue.remove();

				access.checkCancelled();

				// Look for referrers

				long id = node.nodeKey();
				ClassIdIterator ids = access.referrers((int) id, followWeak);
				while (ids.hasNext())
				{
					int referrerId = (int) ids.next();
					// -2 marks a dead end: the chain to this node is recorded, and the paths
					// collectPaths reports for the node are added below it.
					if (referrerId == -2)
					{
						// Dead end

						if (visitedContextualNodes.add(id))
						{
							TreeNode2 curr = extendPath(root, node, access, query.isFollowWeak());
							if (curr != null)
							{
								List<ContextualPath> paths = new ArrayList<ContextualPath>();
								access.collectPaths((int) id, paths);
								for (ContextualPath path : paths)
									curr.findOrAddChild(path);

								count++;

								// count grows only when extendPath keeps the chain. The break
								// leaves only the referrer loop, and the outer loop condition then
								// ends the search.
								if (count == query.getMaxResults() && query.getMaxResults() > 0)
									break;
							}
						}
					}
					else if (throughClasses && classMap.get((int) referrerId) != null)
					{
						// Dead end

						TreeNode2 curr = extendPath(root, node, access, query.isFollowWeak());
						if (curr != null)
						{
							List<ContextualPath> paths = new ArrayList<ContextualPath>();
							// A class referrer also ends the chain, with the class-to-node paths
							// added below it. The class is marked visited but never queued.
							// visitedContextualNodes is not consulted here, so one node can be
							// recorded once per class referrer.
							access.collectPathsBetween(paths, (int) referrerId, (int) id);						
							for (ContextualPath path : paths)
								curr.findOrAddChild(path);
							visitedNodes.add(referrerId);

							count++;

							if (count == query.getMaxResults() && query.getMaxResults() > 0)
								break;
						}
					}
					else if (!visitedNodes.contains(referrerId))
					{
						// Other referrers are queued once each; the start id is never put in
						// visitedNodes.
						visitedNodes.add(referrerId);
						priorityQueue.add(new IntPathNode(referrerId, node));
					}
				}
			}

			// canceled is never set to true in this method.
			return new ProgressMessage(root, canceled);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			return new ProgressMessage(true);
		}
	}

	/**
	 * Collects the chain from finalNode back to the start, then walks it outward from the start.
	 * Each step takes the first path from the later node, a referrer, to the earlier node it
	 * refers to. If weak references are not followed, the chain is dropped with null as soon as a
	 * step is a weak-reference instance field. Otherwise the steps are added below root one level
	 * each, and the deepest tree node is returned; a chain of n nodes adds n - 1 levels.
	 */
	private static TreeNode2 extendPath(TreeNode2 root, PathNode finalNode, HeapAccess access, boolean followWeak) throws IOException
	{
		// Reconstruct path to root

		ArrayList<PathNode> nodePath = new ArrayList<PathNode>();

		PathNode curr = finalNode;
		while (curr != null)
		{
			nodePath.add(curr);
			curr = curr.getParent();
		}

		// Reverse and expand with fields

		List<ContextualPath> fields = new ArrayList<ContextualPath>();

		PathNode next = nodePath.get(nodePath.size() - 1);
		for (int i = nodePath.size() - 2; i >= 0; i--)
		{
			curr = nodePath.get(i);
			List<ContextualPath> pathList = new ArrayList<ContextualPath>();
			access.collectPathsBetween(pathList, (int) curr.nodeKey(), (int) next.nodeKey());
			// An empty path list would make get(0) throw IndexOutOfBoundsException.
			ContextualPath simpleTemplate = pathList.get(0);

			if (!followWeak && simpleTemplate.getRefType() == ReferenceKind.INSTANCE_FIELD)
			{
				CallNodeData callNode = access.getCallNodeMap().get(simpleTemplate.getClassId());
				FieldInfo fi = callNode.getAllInstanceFields().get(simpleTemplate.getFieldIndex());
				if (fi.isWeakReference())
					return null;
			}

			fields.add(simpleTemplate);

			next = curr;
		}

		TreeNode2 root2 = root;
		for (ContextualPath simpleTemplate : fields)
			root2 = root2.findOrAddChild(simpleTemplate);

		return root2;
	}
}
