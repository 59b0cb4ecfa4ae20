/*
 * Adapts the source model's nested graphs to a Swing TreeModel: the root graph is the root, each
 * graph's nodes are its children, and inner graphs continue the hierarchy. Child lists and parent
 * lookups live in lazily filled maps; the constructor fills them once, then the TreeEventBatcher
 * registered on the source keeps them current and emits tree events. An optional comparator keeps
 * each child list sorted.
 */
package app.tree;

import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import graph.transform.NumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class SortedTreeModel
   implements TreeModel
{
   ChangeListener2 source;

   ArrayList listeners;

   /**
    * Maps each parent to its ordered child list; this list order is exactly what Swing sees.
    */
   Map childrenCache;

   Map parentCache;

   /**
    * Selected nodes taken out and reinserted during a re-sort or move, to be re-selected by
    * flushPending.
    */
   Set pendingNodes;

   TreeEventBatcher eventBatcher;


   Comparator comparator;

   boolean notifying;

   // event types used by PendingTreeEvent
   private static final byte TYPE_REMOVED = 0;

   private static final byte TYPE_INSERTED = 1;

   private static final byte TYPE_CHANGED = 2;

   private static final byte TYPE_STRUCTURE_CHANGED = 3;


   /**
    * The comparator is still null here, so buildSubtree appends children in node-cursor order
    * until setComparator re-sorts them.
    */
   public SortedTreeModel(ChangeListener2 model)
   {
      this.source = model;
      eventBatcher = new TreeEventBatcher(this);
      listeners = new ArrayList();
      childrenCache = new HashMap();
      parentCache = new HashMap();
      pendingNodes = new HashSet();
      source.addListener(eventBatcher);
      buildSubtree(source.getRootGraph());
   }

   /**
    * The model must not be used after this call.
    */
   public void dispose()
   {
      listeners = null;
      childrenCache = null;
      parentCache = null;
      pendingNodes = null;
      source.removeListener(eventBatcher);
      source = null;
      eventBatcher = null;
   }

   private void buildSubtree(Graph g)
   {
      for(NodeCursor c = g.nodes(); c.ok(); c.next())
      {
         Node3 node = c.node();
         insertChild(node);
         if(source.hasInnerGraph(node))
            buildSubtree(source.getInnerGraph(node));
      }
   }

   /**
    * Re-sorts every cached child list from the root down; a null comparator leaves the current
    * order as it is.
    */
   public void setComparator(Comparator comparator)
   {
      this.comparator = comparator;
      sortSubtree(getRoot());
   }

   private void sortSubtree(Object parent)
   {
      if(hasComparator())
      {
         ArrayList children = childrenOf(parent);
         NumberUtil.sort(children, comparator);
         for(Iterator it = children.iterator(); it.hasNext(); )
         {
            sortSubtree(it.next());
         }
      }
   }

   public Comparator getComparator()
   {
      return comparator;
   }

   boolean hasComparator()
   {
      return comparator != null;
   }

   /**
    * Resolves and caches a node's parent; a node whose source parent is null is placed under the
    * root graph. An argument not yet cached must be a Node3.
    */
   private Object getParent(Object node)
   {
      Object retval = parentCache.get(node);
      if(retval == null)
      {
         Node3 n3 = (Node3) node;
         retval = source.getParentNode(n3);
         if(retval == null)
            retval = source.getRootGraph();
         parentCache.put(n3, retval);
      }
      return retval;
   }

   public void addTreeModelListener(TreeModelListener l)
   {
      listeners.add(l);
   }

   public void removeTreeModelListener(TreeModelListener l)
   {
      if(listeners != null)
         listeners.remove(l);
   }

   public Object getChild(Object parent, int index)
   {
      return childrenOf(parent).get(index);
   }

   public int getChildCount(Object parent)
   {
      return childrenOf(parent).size();
   }

   public int getIndexOfChild(Object parent, Object child)
   {
      return childrenOf(parent).indexOf(child);
   }

   public Object getRoot()
   {
      return source.getRootGraph();
   }

   /**
    * Non-Node3 objects such as graphs are never leaves; a node no longer in a graph is always a
    * leaf, otherwise only plain nodes without an inner graph are.
    */
   public boolean isLeaf(Object node)
   {
      if(node instanceof Node3)
      {
         Node3 n3 = (Node3) node;
         return n3.getGraph() == null ? true : !source.isGroupNode(n3) && !source.hasInnerGraph(n3);
      }
      else
         return false;
   }

   /**
    * Renames the edited node to newValue.toString(), but only for nodes in an app.layout3 graph;
    * any other path end is ignored.
    */
   public void valueForPathChanged(TreePath path, Object newValue)
   {
      Object item = path.getLastPathComponent();
      if(item instanceof Node3)
      {
         Node3 node = (Node3) item;
         if(node.getGraph() instanceof app.layout3.Graph)
         {
            app.layout3.Graph graph = (app.layout3.Graph) node.getGraph();
            graph.prepareNodes(new ElementList(node).cursor());
            graph.setNodeLabel(node, newValue.toString());
            graph.updateLabels();
            // refresh the labels of all enclosing group nodes
            ChangeListener2 owner = ChangeListener2.forGraph(graph);
            if(owner != null)
            {
               Node3 outer = owner.getGroupNode(graph);
               // Walks up through the enclosing group nodes until getGroupNode returns null,
               // updating labels at each level.
               while(outer != null)
               {
                  ((app.layout3.Graph) outer.getGraph()).updateLabels();
                  outer = owner.getGroupNode(outer.getGraph());
               }
            }
         }
      }
   }

   int indexInParent(Object node)
   {
      return childrenOf(getParent(node)).indexOf(node);
   }

   /**
    * Returns the index Swing must report. With a comparator the list must already be sorted by it:
    * a binary-search miss of -3 means insertion point 2, and a hit inserts at the matching index.
    * Without one the node is appended.
    */
   int insertChild(Object node)
   {
      Object parent = getParent(node);
      ArrayList children = childrenOf(parent);
      if(hasComparator())
      {
         int index = Collections.binarySearch(children, node, comparator);
         if(index < 0)
            index = -index - 1;
         children.add(index, node);
         return index;
      }
      else
      {
         children.add(node);
         return children.size() - 1;
      }
   }

   /**
    * Returns -1, leaving the parent cache untouched, when the node is not in its parent's list.
    */
   int removeChild(Object node)
   {
      Object parent = getParent(node);
      List children = childrenOf(parent);
      int index = children.indexOf(node);
      if(index >= 0)
      {
         children.remove(index);
         parentCache.remove(node);
      }
      return index;
   }

   /**
    * Never returns null; an unknown parent gets an empty list stored for it, so its child count is
    * 0.
    */
   private ArrayList childrenOf(Object parent)
   {
      ArrayList retval = (ArrayList) childrenCache.get(parent);
      if(retval == null)
      {
         retval = new ArrayList();
         childrenCache.put(parent, retval);
      }
      return retval;
   }

   /**
    * Queues the node only if it is attached and selected in its app.layout3 graph.
    */
   void queuePending(Node3 node)
   {
      app.layout3.Graph g = (app.layout3.Graph) node.getGraph();
      if(g != null && g.isNodeSelected(node))
         pendingNodes.add(node);
   }

   /**
    * Re-selects each queued node still in a graph, then clears the queue; the notifying guard
    * makes nested calls return at once and is reset even if a selection call throws.
    */
   void flushPending()
   {
      if(!notifying)
      {
         notifying = true;
         try
         {
            for(Iterator it = pendingNodes.iterator(); it.hasNext(); )
            {
               Node3 node = (Node3) it.next();
               app.layout3.Graph g = (app.layout3.Graph) node.getGraph();
               if(g == null)
                  continue;
               g.setNodeSelected(node, true);
            }
            pendingNodes.clear();
         }
         finally
         {
            notifying = false;
         }
      }
   }

   public static Comparator toStringComparator()
   {
      return new ToStringComparator();
   }

   public static Comparator nameComparator()
   {
      return new NameComparator();
   }

   public static Comparator folderFirstComparator(ChangeListener2 model)
   {
      return new FolderFirstComparator(model);
   }
}
