/*
 * Keeps a Swing tree selection model tied to the graphs' own node selection. The constructor walks
 * every graph to attach the path tracker and collect the nodes already selected, replays them to
 * the tracker between two graph events, and only then installs its own tree selection listener;
 * dispose detaches both in reverse order.
 */
package app.tree;

import app.layout3.SelectionEvent;
import app.linked.Graph;
import app.linked.GraphEvent;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

public class SyncedSelectionModel
   extends DefaultTreeSelectionModel
{
   ChangeListener2 model;

   private boolean updating;


   PathTracker pathTracker;

   private AssistantTask selectionListener;


   public boolean isUpdating()
   {
      return updating;
   }

   public void setUpdating(boolean updating)
   {
      this.updating = updating;
   }

   public SyncedSelectionModel(ChangeListener2 model)
   {
      this.model = model;
      ArrayList selected = new ArrayList();
      pathTracker = new PathTracker(this, null);
      walkTree(model.getRootGraph(), model, new CollectingVisitor(this, selected));
      // With nothing selected no events are sent, not even the bracketing pair.
      if(!selected.isEmpty())
      {
         // replay the initial selection, bracketed by two graph events
         Graph first = model.getRootGraph();
         pathTracker.onGraphEvent(new GraphEvent(first, (byte) 12, null));
         for(Iterator it = selected.iterator(); it.hasNext(); )
         {
            Node3 node = (Node3) it.next();
            pathTracker.onSelectionEvent(new SelectionEvent((app.layout3.Graph) node.getGraph(), node));
         }
         pathTracker.onGraphEvent(new GraphEvent(first, (byte) 13, null));
      }

      selectionListener = new AssistantTask(this, null);
      addTreeSelectionListener(selectionListener);
   }

   public void dispose()
   {
      removeTreeSelectionListener(selectionListener);
      selectionListener = null;
      walkTree(model.getRootGraph(), model, new DetachingVisitor(this));
      pathTracker = null;
      model = null;
   }

   /**
    * Post-order walk: each inner graph is visited before the graph containing it, and the visitor
    * runs once per graph, after its nodes are scanned.
    */
   private static void walkTree(Graph g, ChangeListener2 model, AssistantPlacerImpl v)
   {
      for(NodeCursor c = g.nodes(); c.ok(); c.next())
      {
         Node3 node = c.node();
         if(model.hasInnerGraph(node))
            walkTree(model.getInnerGraph(node), model, v);
      }
      v.visit(g);
   }

   /**
    * Drops every path that passes through a node no longer in a graph, checking from the last
    * component up to the root; the collection's iterator must support remove.
    */
   void removeDetached(Collection paths)
   {
      TreePath path;
      for(Iterator it = paths.iterator(); it.hasNext(); )
         for(path = (TreePath) it.next(); path != null; path = path.getParentPath())
         {
            Object obj = path.getLastPathComponent();
            if(obj instanceof Node3 && ((Node3) obj).getGraph() == null)
            {
               it.remove();
               break;
            }
         }
   }
}
