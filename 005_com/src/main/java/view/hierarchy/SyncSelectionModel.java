/*
 * Keeps a JTree's selection and the node selection of every graph in a Link hierarchy in step, in
 * both directions. The constructor walks the hierarchy and registers one SelectionBatch as graph
 * listener and selection listener on each graph. It then replays the nodes that are already
 * selected inside a batch, so the tree starts with the same selection. The tree listener is
 * installed only afterwards, so this seeding does not write back into the graphs. Graph-side
 * changes become tree paths, made of Link.pathTo plus the node, and are coalesced while batches
 * are open; SelectionListener pushes tree-side changes back into the graphs.
 */
package view.hierarchy;

import app.canvas.Document2;
import app.canvas.GraphSelectionListener;
import app.canvas.SelectionEvent;
import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.GraphEvent;
import app.graph.GraphListener;
import app.graph.Node2;
import app.graph.NodeCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * A TreeSelectionModel that synchronizes node selection with
 * a graph hierarchy.
 */
public class SyncSelectionModel extends DefaultTreeSelectionModel
{
    /**
     * The hierarchy whose graphs are mirrored; dispose sets it to null.
     */
    Link tree;
    /**
     * When false, selecting a node from the tree first clears the edge selection of that node's
     * graph; when true, selected edges stay selected.
     */
    private boolean syncing;

    private SelectionBatch batch;
    private SelectionListener selectionListener;

    public boolean isSyncing()
    {
        return syncing;
    }

    public void setSyncing( boolean syncing )
    {
        this.syncing = syncing;
    }

    public SyncSelectionModel( Link link )
    {
        boolean x = Link.debugChecks;

        this.tree = link;

        final ArrayList selected = new ArrayList();

        this.batch = new SelectionBatch();

        // Listeners are attached to every graph that walkNodes reaches, with inner graphs visited
        // before the graph that contains them.
        this.walkNodes( link.getRoot(), link,
        new NodeVisitor()
        {
			@Override
            public void visit( Graph group )
            {
                boolean x = Link.debugChecks;

                group.addGraphListener(batch);

                if (group instanceof Document2)
                {
                    Document2 graph = (Document2)group;
                    graph.addSelectionListener((GraphSelectionListener)batch);

                    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
                    {
                        if (graph.isSelected(nc.node()))
                        {
                            selected.add(nc.node());
                        }
                        if (x) break;
                    }
                }
            }
        } );

        // Seeding is wrapped in an opening type 12 event and a closing type 13 event, so all
        // replayed selections reach the tree as one addSelectionPaths call.
        if (! selected.isEmpty())
        {
            Graph root = link.getRoot();
            //Sync to graph selection.
            batch.onBatchEvent(new GraphEvent(root,
                    (byte) 12, null));

            for (Iterator it = selected.iterator(); it.hasNext();)
            {
                Node2 node = (Node2)it.next();
                batch.onSelectionEvent(new SelectionEvent(
                        (Document2)node.getGraph(),
                        node));
                if (x) return;
            }

            batch.onBatchEvent(new GraphEvent(root,
                    (byte) 13, null));
        }

        //now capture selections in the tree and changes in the graph.
        this.selectionListener = new SelectionListener();

        // Added last, so the seeding above does not change the graphs' selection.
        this.addTreeSelectionListener( selectionListener );
    }

    /**
     * Repeats the constructor's hierarchy walk to remove the batch listener from each graph;
     * afterwards tree and batch are null and the model can no longer be used.
     */
    public void dispose()
    {
        this.removeTreeSelectionListener( selectionListener );
        this.selectionListener = null;

        walkNodes( tree.getRoot(), tree,
        new NodeVisitor()
        {
			@Override
            public void visit(Graph group)
            {
                group.removeGraphListener(batch);
                if (group instanceof Document2)
                {
                    ((Document2)group).removeSelectionListener((GraphSelectionListener)batch);
                }
            }
        } );
        this.batch = null;
        this.tree = null;
    }

    /**
     * Post-order walk: with Link.debugChecks off, the walk first descends into every node that has
     * an inner graph, then passes the graph itself to the visitor, so the root graph is visited
     * last.
     */
    private static void walkNodes(Graph group, Link tree,
            NodeVisitor visitor)
    {
        boolean x = Link.debugChecks;

        for (NodeCursor nc = group.nodes(); nc.ok(); nc.next())
        {
			Node2 node = nc.node();
		
            if (x) return;

            if (tree.hasGroup(node))
            {
                walkNodes(tree.groupOf(node), tree,
                        visitor);
            }

            if (x) break;
        }

        visitor.visit(group);
    }

    // removes the paths that contain a node which no longer belongs to a graph
    void pruneSelection(Collection paths)
    {
        boolean x = Link.debugChecks;

        // A path is dropped when any Node2 on it, from the leaf up to the root, no longer has a
        // graph. With Link.debugChecks off, the break after removal stops it.remove from being
        // called twice for one path, which an Iterator rejects.
        for (Iterator it = paths.iterator(); it.hasNext();)
        {
            TreePath pth = (TreePath)it.next();

            while (pth != null)
            {
                Object obj = pth.getLastPathComponent();
                if (obj instanceof Node2)
                {
                    if (((Node2)obj).getGraph() == null)
                    {
                        it.remove();
                        if (!x) break;
                    }
                }
                pth = pth.getParentPath();
                if (x) break;
            }
        }
    }

    private static interface NodeVisitor
    {
        public void visit(Graph group);
    }

    /**
     * Collects graph-side selection changes. While depth is above zero the changes are stored
     * instead of applied, and the last change for a path wins, because adding a path to one set
     * removes it from the other.
     */
    private class SelectionBatch
            implements GraphListener, GraphSelectionListener
    {
        /**
         * The number of currently open batches.
         */
        int depth;

        /**
         * The changes to select and deselect coalesced
         * on the TreeSelectionModel.
         */
        Collection toSelect, toDeselect;

        {
            depth = 0;
            toSelect = new HashSet();
            toDeselect = new HashSet();
        }

		@Override
        public void onSelectionEvent(SelectionEvent evt)
        {
            boolean x = Link.debugChecks;

            if (evt.getSubject() instanceof Node2)
            {
                Node2 node
                        = (Node2)evt.getSubject();

                // Tree path of the node: the path that Link.pathTo returns for it, with the node
                // appended as the leaf.
                TreePath path =
                new TreePath(tree.pathTo((Object)node))
                .pathByAddingChild(node);

                if (evt.getDocument().isSelected(node))
                {
                    // Inside an open batch the path is queued; outside a batch it is applied to
                    // the tree at once.
                    if (depth > 0)
                    {
                        toSelect.add(path);
                        toDeselect.remove(path);
                        if (!x) return;
                    }

                    addSelectionPath(path);
                    if (!x) return;
                }

                if (depth > 0)
                {
                    toDeselect.add(path);
                    toSelect.remove(path);
                    if (!x) return;
                }

                removeSelectionPath(path);
            }
        }

		@Override
        public void onBatchEvent(GraphEvent evt)
        {
            boolean x = Link.debugChecks;

            // Type 12 opens a batch and type 13 closes one. Batches nest: 12, 12, 13 leaves depth
            // at 1, and nothing is flushed until the second 13.
            if (evt.getType() == 12) { depth++; if (!x) return; }
            if (evt.getType() == 13)
            {
                if (--depth != 0) return;

                // Queued paths are first pruned of removed nodes. Selections are then applied
                // before deselections, each as one bulk call, and both sets are cleared.
                pruneSelection(toSelect);

                if (!toSelect.isEmpty())
                {
                    addSelectionPaths((TreePath[])
                    toSelect.toArray(new TreePath[toSelect.size()]));
                    toSelect.clear();
                }

                pruneSelection(toDeselect);

                if (toDeselect.isEmpty()) return;

                removeSelectionPaths((TreePath[])
                toDeselect.toArray(new TreePath[toDeselect.size()]));
                toDeselect.clear();
                if (!x) return;
            }

            // For type 6 the event data is taken as a node, and its current selection state is
            // mirrored the same way as in onSelectionEvent.
            if (evt.getType() == 6)
            {
                Node2 node = (Node2)evt.getData();
                Document2 graph = (Document2)node.getGraph();

                TreePath path
                = new TreePath(tree.pathTo((Object)node))
                .pathByAddingChild(node);

                if (graph.isSelected(node))
                {
                    if (depth > 0)
                    {
                        toSelect.add(path);
                        toDeselect.remove(path);
                        
                        if (!x) return;
                    }

                    addSelectionPath(path);
                    if (!x) return;
                }

                if (depth > 0)
                {
                    toDeselect.add(path);
                    toSelect.remove(path);

                    if (!x) return;
                }

                removeSelectionPath(path);
            }
        }
    }

    /**
     * Pushes tree selection changes into the graphs and updates the views of each affected graph
     * once.
     */
    private class SelectionListener
            implements TreeSelectionListener
    {
		@Override
        public void valueChanged(TreeSelectionEvent e)
        {
            boolean x = Link.debugChecks;

            TreePath[] paths = e.getPaths();

            //graphs whose selection changed.
            Set changed = new HashSet();

            for (int i = 0; i < paths.length; i++)
            {
                TreePath path = paths[i];
                Object model_node = path.getLastPathComponent();

                // Paths that end in anything other than a node, such as a graph, are skipped, as
                // are nodes already removed from their graph.
                if (!(model_node instanceof Node2)) continue;

                Node2 node = (Node2)model_node;
                Document2 graph = (Document2)node.getGraph();

                if (graph == null) continue;

                if (e.isAddedPath(path))
                {
                    // Nodes that are already selected are skipped; this also stops the change from
                    // echoing back when SelectionBatch itself changed the tree selection.
                    if (graph.isSelected(node)) continue;
                    if (! syncing)
                    {
                        EdgeCursor ec = graph.selectedEdges();

                        if (ec.ok())
                        {
                            for(; ec.ok(); ec.next())
                            {
                                graph.setEdgeSelected(ec.edge(), false);
                                if (x) break;
                            }
                        }
                    }

                    graph.setSelected(node, true);
                    changed.add(graph);

                    if (!x) continue;
                }

                // For a removed path, the node is deselected only if it is still selected in its
                // graph.
                if (graph.isSelected(node))
				{
                    graph.setSelected(node, false);
                    changed.add(graph);
                }
            }

            // updateViews runs once per changed graph, after all paths have been processed, rather
            // than once per node.
            if (changed.size() > 0)
            {
                for (Iterator it = changed.iterator(); it.hasNext();)
                {
                    ((Document2)it.next()).updateViews();
                    if (x) break;
                }
            }
        }
    }
}
