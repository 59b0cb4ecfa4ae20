/*
 * Listens to the source model, mirrors each change into SortedTreeModel's caches, and emits the
 * matching Swing tree events. Events 10 and 11 open and close a batch; while depth is above zero,
 * events are queued as PendingTreeEvent objects instead of fired. When the outermost batch closes,
 * the queue is replayed as is, reduced to one structure change, or collapsed to the root depending
 * on its size, and queued selections are restored.
 */
package app.tree;

import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

class TreeEventBatcher
   implements ChangeEvent2
{
   /**
    * Events held back while depth is above zero, in arrival order.
    */
   private List pending;

   /**
    * Nesting level of open batches, raised by event type 10 and lowered by type 11.
    */
   private int depth;

   private final SortedTreeModel owner;

   TreeEventBatcher(SortedTreeModel owner)
   {
      this.owner = owner;
      pending = new ArrayList();
   }

   public void handleEvent(TemplateInfo evt)
   {
      switch(evt.getType())
      {
      // The cache is updated before the event is built, so the index reported is the node's new
      // position, sorted if a comparator is set.
      case 0:
      {
         Node3 node = (Node3) evt.getTarget();
         Object[] path = owner.source.getPath(node);
         int[] indices = new int[] {owner.insertChild(node)};
         Object[] kids = new Object[] {node};
         TreeModelEvent tme = new TreeModelEvent(this, path, indices, kids);
         if(depth == 0)
            fireInserted(tme);
         else
            pending.add(new PendingTreeEvent(tme, (byte) 1));
         return;
      }

      case 1:
      {
         Node3 node = (Node3) evt.getTarget();
         Object[] path = owner.source.getPath(node);
         Object[] kids = new Object[] {node};
         // The node's own child list is dropped too, so childrenOf would start a fresh empty list
         // for it later.
         int[] indices = new int[] {owner.removeChild(node)};
         owner.childrenCache.remove(node);
         TreeModelEvent tme = new TreeModelEvent(this, path, indices, kids);
         if(depth == 0)
            fireRemoved(tme);
         else
            pending.add(new PendingTreeEvent(tme, (byte) 0));
         return;
      }

      // Type 4 matters only in a sorted tree, where it takes the remove-and-reinsert branch of
      // type 2; unsorted, it is ignored.
      case 4:
         if(!owner.hasComparator())
            return;
         // fall through
      case 2:
      {
         Node3 node = (Node3) evt.getTarget();
         Object[] path = owner.source.getPath(node);
         int[] indices = new int[1];
         Object[] kids = new Object[1];
         // Unsorted, the node keeps its place, so one change event at its current index is enough.
         if(!owner.hasComparator())
         {
            indices[0] = owner.indexInParent(node);
            kids[0] = node;
            TreeModelEvent tme = new TreeModelEvent(this, path, indices, kids);
            if(depth == 0)
               fireChanged(tme);
            else
               pending.add(new PendingTreeEvent(tme, (byte) 2));
            return;
         }
         // in a sorted tree the node may have to move, so remove and reinsert it
         owner.queuePending(node);
         // Removal follows queuePending because a node must still be selected to be queued; it is
         // re-selected right after fireInserted at depth zero, or when the batch closes.
         indices[0] = owner.removeChild(node);
         kids[0] = node;
         TreeModelEvent tme = new TreeModelEvent(this, path, indices, kids);
         if(depth == 0)
            fireRemoved(tme);
         else
            pending.add(new PendingTreeEvent(tme, (byte) 0));
         indices = new int[1];
         kids = new Object[1];
         indices[0] = owner.insertChild(node);
         kids[0] = node;
         tme = new TreeModelEvent(this, path, indices, kids);
         if(depth == 0)
         {
            fireInserted(tme);
            owner.flushPending();
         }
         else
            pending.add(new PendingTreeEvent(tme, (byte) 1));
         return;
      }

      // Moves a list of nodes: each is first removed under the path built from the event's origin,
      // then all are inserted under the path of the list's first node, one event per node, and
      // descendants in inner graphs are announced recursively.
      case 3:
      case 8:
      {
         ElementList sel = (ElementList) evt.getTarget();
         Object[] path = owner.source.buildPath(evt.getOrigin(), true);
         // remove all moved nodes from their old parent ...
         for(NodeCursor nc = sel.cursor(); nc.ok(); nc.next())
         {
            Node3 node = nc.node();
            owner.queuePending(node);
            int[] indices = new int[] {owner.removeChild(node)};
            Object[] kids = new Object[] {node};
            TreeModelEvent tme = new TreeModelEvent(this, path, indices, kids);
            if(depth == 0)
               fireRemoved(tme);
            else
               pending.add(new PendingTreeEvent(tme, (byte) 0));
         }

         // ... and insert them under the new one
         path = owner.source.getPath(sel.first());
         for(NodeCursor nc = sel.cursor(); nc.ok(); nc.next())
         {
            Node3 node = nc.node();
            int[] indices = new int[] {owner.insertChild(node)};
            Object[] kids = new Object[] {node};
            TreeModelEvent tme = new TreeModelEvent(this, path, indices, kids);
            if(depth == 0)
            {
               fireInserted(tme);
               owner.flushPending();
            }
            else
               pending.add(new PendingTreeEvent(tme, (byte) 1));
            if(owner.source.hasInnerGraph(node))
               fireChildrenInserted(node);
         }
         return;
      }

      case 10:
         depth++;
         return;

      // Only the decrement that brings depth back to zero flushes, so nested 10/11 pairs collapse
      // into one flush; a single queued event is replayed unchanged.
      case 11:
         if(--depth == 0)
         {
            if(pending.size() <= 1)
            {
               for(int i = 0, n = pending.size(); i < n; i++)
                  ((PendingTreeEvent) pending.get(i)).fire(owner.listeners);
            }
            else
            {
               // Above 500 queued events the whole tree is declared changed from the root instead
               // of computing an ancestor.
               if(pending.size() > 500)
                  fireStructureChanged(new TreeModelEvent(this, new Object[] {owner.getRoot()}));
               else
               {
                  // report a single structure change below the common ancestor of all changes
                  Graph lca = null;
                  // Folds the graphs of the events' last path components through
                  // getCommonAncestor, so graphs A, B, C give ancestor(ancestor(A, B), C); any
                  // non-node last component forces the root, and if no graph is found the root is
                  // used.
                  for(int i = 0, n = pending.size(); i < n; i++)
                  {
                     TreeModelEvent tme = ((PendingTreeEvent) pending.get(i)).event;
                     Object obj = tme.getTreePath().getLastPathComponent();
                     if(obj instanceof Node3)
                     {
                        Node3 node = (Node3) obj;
                        Graph g = node.getGraph();
                        if(lca == null)
                           lca = g;
                        else if(g != null)
                           lca = owner.source.getCommonAncestor(lca, g);
                     }
                     else
                     {
                        lca = owner.source.getRootGraph();
                        break;
                     }
                  }
                  if(lca != null)
                  {
                     Object[] path = owner.source.getPath(lca);
                     TreePath tp = new TreePath(path);
                     fireStructureChanged(new TreeModelEvent(this, tp));
                  }
                  else
                     fireStructureChanged(new TreeModelEvent(this, new Object[] {owner.getRoot()}));
               }
            }
            // Cleared only after dispatch; queued selections are then restored once for the whole
            // batch.
            pending.clear();
            owner.flushPending();
         }
         return;

      default:
         return;
      }
   }

   /**
    * Announces every node of the inner graph, depth-first, as inserted under that graph's path at
    * the index already held in the cache; in a batch these are queued like other events.
    */
   private void fireChildrenInserted(Node3 node)
   {
      Graph g = owner.source.getInnerGraph(node);
      Object[] path = owner.source.getPath(g);
      int[] indices = new int[1];
      Object[] kids = new Object[1];
      for(NodeCursor c = g.nodes(); c.ok(); c.next())
      {
         Node3 child = c.node();
         indices[0] = owner.indexInParent(child);
         kids[0] = child;
         TreeModelEvent tme = new TreeModelEvent(this, path, indices, kids);
         if(depth == 0)
            fireInserted(tme);
         else
            pending.add(new PendingTreeEvent(tme, (byte) 1));
         if(owner.source.hasInnerGraph(child))
            fireChildrenInserted(child);
      }
   }

   /**
    * The four fire methods copy the listener list before dispatch and do nothing when the owner's
    * list is null, as after dispose, or empty.
    */
   private void fireInserted(TreeModelEvent e)
   {
      if(owner.listeners != null && !owner.listeners.isEmpty())
      {
         TreeModelListener[] tmp = new TreeModelListener[owner.listeners.size()];
         owner.listeners.toArray(tmp);
         for(int i = 0; i < tmp.length; i++)
            tmp[i].treeNodesInserted(e);
      }
   }

   private void fireChanged(TreeModelEvent e)
   {
      if(owner.listeners != null && !owner.listeners.isEmpty())
      {
         TreeModelListener[] tmp = new TreeModelListener[owner.listeners.size()];
         owner.listeners.toArray(tmp);
         for(int i = 0; i < tmp.length; i++)
            tmp[i].treeNodesChanged(e);
      }
   }

   private void fireStructureChanged(TreeModelEvent e)
   {
      if(owner.listeners != null && !owner.listeners.isEmpty())
      {
         TreeModelListener[] tmp = new TreeModelListener[owner.listeners.size()];
         owner.listeners.toArray(tmp);
         for(int i = 0; i < tmp.length; i++)
            tmp[i].treeStructureChanged(e);
      }
   }

   private void fireRemoved(TreeModelEvent e)
   {
      if(owner.listeners != null && !owner.listeners.isEmpty())
      {
         TreeModelListener[] tmp = new TreeModelListener[owner.listeners.size()];
         owner.listeners.toArray(tmp);
         for(int i = 0; i < tmp.length; i++)
            tmp[i].treeNodesRemoved(e);
      }
   }
}
