/*
 * Searches the heap from a start object for chains that lead to a stopping point, and merges every
 * chain it finds into one tree of references under an empty root node. findPaths pops search nodes
 * from a priority queue and asks the reader for the ids linked to each one. For each id it either
 * records a finished path through buildPath or queues the id with the popped node as parent.
 * buildPath follows the parent links back to the start and turns each step into a reference taken
 * from the object records, so paths with a common beginning share tree nodes. The search stops
 * when the queue empties or the path limit is reached.
 */
package com.zendeno.core.heap.walk;

import com.zendeno.core.util.primitive.sets.LongSetView;
import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.comm.message.PathRequest;
import com.zendeno.core.comm.reply.FlaggedResponse2;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.ClassDump;
import com.zendeno.core.data.ExtendedHeapRef;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.data.ReferenceKind;
import com.zendeno.core.data.TreeNode2;
import com.zendeno.core.data2.AbstractHeapReader;

import edu.emory.mathcs.backport.java.util.PriorityQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PathFinder
{
   public static FlaggedResponse2 findPaths(AbstractHeapReader reader,
                         PathRequest message) throws IOException
   {
      TreeNode2 root = new TreeNode2(new ExtendedHeapRef());
      boolean abort = false;
      // With the index option on, reaching any id that the index lookup knows ends a path at that
      // id instead of searching past it.
      boolean directed = message.isUseIndex();
      boolean includeFields = message.isIncludeFieldRefs();
      PriorityQueue pq = new PriorityQueue();
      // visited holds ids already queued or already ending a path, so each id is queued at most
      // once; targets holds popped ids already reported as path ends.
      LongSetView visited = StoreFactory.create(reader.getIdSize());
      HeapIndex<ClassDump> objectsById = reader.getObjectsById();
      LongSetView targets = StoreFactory.create(reader.getIdSize());
      pq.add(newPathNode(message.getStartId(), null, reader));

      int pathCount = 0;
      // A limit of 0 means no limit.
      while (!pq.isEmpty() && (message.getLimit() == 0 || pathCount < message.getLimit()))
      {
         PathNodeBase node = (PathNodeBase) pq.remove();
         reader.flushOutput();
         long popped = node.getNodeId();
         // The cursor lists the ids linked to the popped object; includeFields decides whether
         // field links are part of that list.
         LongIterator enumeration = reader.getCursor(popped, includeFields);
         while (enumeration.hasNext())
         {
            long id = enumeration.next();
            // When the cursor yields the value 1, the popped node itself ends a path; adding to
            // targets fails for a node already reported, so each popped id gives at most one path
            // of this kind.
            if (id == 1)
            {
               if (targets.add(popped))
                  {
                     TreeNode2 n = buildPath(root, node, reader, message.isIncludeFieldRefs());
                     // A null result means buildPath dropped the chain; it then adds no children
                     // and does not count toward the limit.
                     if (n != null)
                     {
                        List<ExtendedHeapRef> records = new ArrayList<ExtendedHeapRef>();
                        reader.collectRecords(popped, records);
                        for (ExtendedHeapRef ref : records)
                           n.findOrAddChild(ref);

                        pathCount++;
                        // This break only leaves the inner loop; the outer loop condition then
                        // ends the search because pathCount has reached the limit.
                        if (pathCount == message.getLimit() && message.getLimit() > 0)
                           break;
                     }
                  }
            }
            else if (directed && objectsById.lookup(id) != null)
            {
               TreeNode2 n = buildPath(root, node, reader, message.isIncludeFieldRefs());
               if (n != null)
               {
                  List<ExtendedHeapRef> records = new ArrayList<ExtendedHeapRef>();
                  // The references that the found object's record holds toward the popped object
                  // become children of the path end; the found id is marked visited so it is not
                  // queued later.
                  reader.describeObject(id).collectRefs(popped, records);
                  for (ExtendedHeapRef ref : records)
                     n.findOrAddChild(ref);
                  visited.add(id);
                  pathCount++;
                  if (pathCount == message.getLimit() && message.getLimit() > 0)
                     break;
               }
            }
            else if (!visited.contains(id))
            {
               // Marking at queue time rather than at pop time keeps a second route to the same id
               // out of the queue.
               visited.add(id);
               pq.add(newPathNode(id, node, reader));
            }
         }
      }

      return new FlaggedResponse2(root, abort);
   }

   private static TreeNode2 buildPath(TreeNode2 root, PathNodeBase n, AbstractHeapReader reader, boolean includeFields) throws IOException
   {
      // Collected from the given node back to the start, so the start node is last in the list.
      ArrayList<PathNodeBase> nodes = new ArrayList<PathNodeBase>();
      while (n != null)
      {
         nodes.add(n);
         n = n.getParent();
      }

      List<ExtendedHeapRef> records = new ArrayList<ExtendedHeapRef>();
      PathNodeBase child = nodes.get(nodes.size() - 1);
      // Walks from the start toward the given node; each step takes the first reference that the
      // later node's record holds to the earlier one. For start S, then A, then B, the list is [B,
      // A, S] and the steps give A to S, then B to A.
      for (int i = nodes.size() - 2; i >= 0; i--)
      {
         PathNodeBase parent = nodes.get(i);
         HeapItemDump info = reader.describeObject(parent.getNodeId());
         List<ExtendedHeapRef> items = new ArrayList<ExtendedHeapRef>();
         info.collectRefs(child.getNodeId(), items);
         ExtendedHeapRef ref = items.get(0);

         // Without field links, a step through an instance field marked as a referent drops the
         // whole path by returning null before the tree is touched.
         if (!includeFields && ref.getKind() == ReferenceKind.INSTANCE_FIELD)
         {
            ClassData classDesc = reader.getClasses().lookup(ref.getTargetId());
            FieldInfo fi = classDesc.getAllInstanceFields().get(ref.getIndex());
            if (fi.isReferent())
               return null;
         }
         records.add(ref);
         child = parent;
      }

      // Each step reuses an existing child when one matches, so the returned node is the deepest
      // tree node of this path, under which callers hang the final references.
      for (ExtendedHeapRef r : records)
         root = root.findOrAddChild(r);
      return root;
   }

   private static abstract class PathNodeBase implements Comparable
   {
      private PathNodeBase parent;
      /**
       * Zero for the start node and one more than the parent's otherwise.
       */
      private int depth;

      PathNodeBase(PathNodeBase parent)
      {
         this.parent = parent;
         if (parent != null)
            depth = parent.depth + 1;
      }

      public abstract long getNodeId();

      /**
       * Positive when this node is shallower, so the queue, whose head is its least element,
       * serves the deepest node first: for this at depth 3 and other at depth 1 the result is 1 -
       * 3 = -2.
       */
      public int compareDepth(PathNodeBase other)
      {
         return other.depth - depth;
      }

      public PathNodeBase getParent()
      {
         return parent;
      }

      public int compareTo(Object o)
      {
         return compareDepth(((PathNodeBase) o));
      }
   }

   private static PathNodeBase newPathNode(long i, PathNodeBase parent, AbstractHeapReader reader)
   {
      // An 8-byte id size needs the long-backed node; any other size uses the int-backed node,
      // which stores the id cast to int.
      if (reader.getIdSize() == 8)
         return new LongPathNode(i, parent);
      else
         return new IntPathNode(i, parent);
   }

   private static class IntPathNode extends PathNodeBase
   {
      private int nodeId;

      IntPathNode(long nodeId, PathNodeBase parent)
      {
         super(parent);
         this.nodeId = (int) nodeId;
      }

      public long getNodeId()
      {
         return nodeId;
      }
   }

   private static class LongPathNode extends PathNodeBase
   {
      private long nodeId;

      LongPathNode(long nodeId, PathNodeBase parent)
      {
         super(parent);
         this.nodeId = nodeId;
      }

      public long getNodeId()
      {
         return nodeId;
      }
   }
}
