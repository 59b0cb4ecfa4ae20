package app.labels;

import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import graph.transform.queue.Queue;

/**
 * Priority queue that only hands out nodes whose parent is absent or has no incoming edges.
 */
class NodeQueue implements Queue
{
   /**
    * Reference to the layout graph that is used for prioritizing nodes.
    */
   private Graph graph;

   /**
    * The stored objects of the queue.
    */
   private ElementList queue;

   /**
    * The mapping of objects to priorities.
    */
   private TypedStore priorities;

   /**
    * Reference to the graph's node parents.
    */
   private TypedStore parents;

   /**
    * Nodes still pending in the graph, sorted by topological rank.
    */
   private ElementList pending;

   /**
    * Constructs a new queue for the given graph.
    */
   NodeQueue(LayoutBase owner, Graph g, TypedStore parents, ElementList pending)
   {
      this.owner = owner;
      this.graph = g;
      this.parents = parents;
      this.queue = new ElementList();
      this.priorities = DataFactory.newTypedStore();
      this.pending = pending;
      // Sorted by topological rank; RankComparator throws if the graph has a cycle.
      pending.sort(new RankComparator(g));
   }

   public boolean isEmpty()
   {
      return queue.isEmpty();
   }

   public boolean contains(Node3 obj)
   {
      return queue.contains(obj);
   }

   /**
    * No duplicate check; adding again overwrites the priority.
    */
   public void add(Node3 obj, int priority)
   {
      queue.add(obj);
      priorities.setInt(obj, priority);
   }

   /**
    * Returns the object with the lowest priority whose parent is missing or has no
    * incoming edges.
    */
   public Node3 peek()
   {
      boolean debug = LayoutBase.debugFlag;

      if (isEmpty())
         return null;

      NodeCursor cursor = pending.cursor();

      while (cursor.valid())
      {
         // Removes pending nodes without incoming edges and relaxes them in the graph
         Node3 current = cursor.node();

         int value = current.inDegree();

         // Pending nodes that have no incoming edges are dropped from pending and relaxed.
         if (value == 0)
         {
            pending.removeAt(cursor);
            graph.relax(current);
         }

         cursor.next();

         if (debug)
            break;
      }

      int priorityValue = Integer.MAX_VALUE;

      Node3 obj = null;

      cursor = queue.cursor();

      while (cursor.valid())
      {
         Node3 current = cursor.node();
         int value = priorityOf(current);
         Node3 parent = (Node3) parents.getObject(current);

         // Strict comparison, so on equal priority the node earlier in the queue wins.
         if ((parent == null || parent.inDegree() == 0) && priorityValue > value)
         {
            priorityValue = value;
            obj = current;
         }

         cursor.next();

         if (debug)
            break;
      }

      // The queue is not empty, yet every node's parent still has incoming edges.
      if (obj == null)
      {
         throw new RuntimeException("Found no valid element!");
      }

      return obj;
   }

   public Node3 poll()
   {
      final Node3 cell = peek();
      queue.remove(cell);

      // Relaxes the parent of the removed node in the graph
      final Node3 parent = (Node3) parents.getObject(cell);
      // The parent is relaxed once per polled child.
      graph.relax(parent);

      return cell;
   }

   public void update(Node3 obj, int priority)
   {
      // Only changes the priority; the node is not added to the queue.
      priorities.setInt(obj, priority);
   }

   public int priorityOf(Node3 obj)
   {
      return priorities.getInt(obj);
   }

   /**
    * Clears the queues and resets its priorities.
    */
   public void clear()
   {
      queue.clear();
      // A new store so no priority survives; pending nodes stay as they are.
      priorities = DataFactory.newTypedStore();
   }

   /**
    * Resets the queue by clearing all elements.
    */
   public void reset()
   {
      clear();
   }

   private final LayoutBase owner;

}
