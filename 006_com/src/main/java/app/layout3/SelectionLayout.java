package app.layout3;

import app.layout.Layouter;
import app.layout3.grouping.GraphEditorHelper;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;
import app.linked.NodeCursor;
import graph.transform.CopyFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Extends the current selection to contain all neighboring graph elements.
 * When not in {@link #getExpandSelection() expanding} mode, only the first level
 * neighbors will be selected, otherwise this selection layout choice will also 
 * select the neighbors of all selected nodes and the neighbors of these nodes
 * etc.
 */
public class SelectionLayout extends ModeOneLayoutBase 
{
  private boolean expandSelection;
  
  public SelectionLayout(final Graph sourceGraph)
  {
    this(sourceGraph, sourceGraph.getFactory());
  }
  
  public SelectionLayout(final Graph sourceGraph, 
                         final CopyFactory factory)
  {
    this(sourceGraph, factory, (Graph)factory.getGraph());
  }
  
  public SelectionLayout(final Graph sourceGraph, 
                         final CopyFactory factory, 
                         final Graph targetGraph)
  {
    super(sourceGraph, factory, targetGraph);
  }
  
  /**
   * Determines whether or not the selection of neighbors and neighbors of neighbors 
   * is to be done recursively. The default value is <code>false</code>.
   */
  public boolean getExpandSelection()
  {
    return this.expandSelection;
  }
  
  public void setExpandSelection(final boolean expandSelection)
  {
    this.expandSelection = expandSelection;
  }
  
  protected Layouter createOptions()
  {
    return null; // No options for this kind of layout.
  }

  protected void doLayout()
  {
    // An empty selection leaves the current selection untouched, since select is never called.
    if (!this.selection.isEmpty())
    {
      final GraphEditorHelper block = getSourceGraph().getController();
      // Without a controller there is no neighbor lookup, so nothing is selected at all.
      if (block != null)
      {
        final Set nodes = new HashSet(), edges = new HashSet();
        if (this.expandSelection)
        {
          for (Iterator it1 = this.selection.iterator(); it1.hasNext();)
          {
            // The expanding walk starts at the neighbors, not at the selected nodes; a selected
            // node is only added if some path leads back to it.
            final NodeCursor block1 = block.neighborCursor(block.nodeFor((Node3)it1.next()));
            for (; block1.valid(); block1.next())
            { // walk down from each neighbor:
              // An explicit stack instead of recursion, so long chains cannot overflow the call
              // stack.
              final ArrayList list1 = new ArrayList();
              list1.add(block1.current());
              while (!list1.isEmpty())
              {
                final Node3 node = (Node3)list1.remove(list1.size() - 1);
                // The add result doubles as the visited check; without it a cycle would loop
                // forever.
                if (nodes.add(node) && block.hasEdges(node))
                {
                  for (final NodeCursor block2 = block.neighborCursor(node); block2.valid(); block2.next())
                  {
                    list1.add(block2.current());
                  }
                }
              }
            }
          }
        }
        else for (Iterator it1 = this.selection.iterator(); it1.hasNext();)
        { // neighbor nodes:
          final NodeCursor block1 = block.neighborCursor(block.nodeFor((Node3)it1.next()));
          for (; block1.valid(); block1.next())
          {
            nodes.add(block1.current());
          }
        }
        
        // A cursor may yield null, and a null key would otherwise reach select as a node.
        nodes.remove(null);
        
        // edges between collected nodes:
        for (Iterator it1 = nodes.iterator(); it1.hasNext();)
        {
          final Node3 node = (Node3)it1.next();
          for (final EdgeCursor block1 = node.edges(); block1.valid(); block1.next())
          {
            final Edge edge = block1.current();
            // Only edges with both ends collected are kept; with two collected nodes A and B, an
            // edge from A to an outside node C is skipped.
            if (nodes.contains(edge.opposite(node)))
            {
              edges.add(edge);
            }
          }
        }
        // Only neighbors and their connecting edges go to select; the original selection is not
        // added here.
        SelectionUtil.select(nodes, edges);
      }
    }
  }
}
