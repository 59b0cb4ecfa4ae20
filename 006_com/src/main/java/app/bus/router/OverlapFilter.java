package app.bus.router;

import app.geom.Box2;
import app.layout.LayoutGraph;
import app.layout.NodeLabel2;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;

/**
 * This class creates extra obstacle nodes for node labels.
 * For every label whose box does not lie within the box of its node
 * a new node with the label's box is added to the graph.
 */
class OverlapFilter extends Object
{
  private LayoutGraph source;
  private ElementList result;
 
  /**
   * Checks the position of each node and its labels, then
   * adds a node with the label's box to the graph if the label lies outside the node.
   * @return the nodes created for the labels.
   */
  public ElementList collectUnique()
  {
    final boolean skipProvided = OrthogonalEdgeRouter.DEBUG; 
	   
    // Nodes from an earlier call are removed first, so repeated calls do not pile up label nodes
    // in the graph.
    clearPending();

    NodeCursor cursor = source.nodes();
    while (cursor.hasNext())
    {
      Node3 n = cursor.current();
      Box2 nodeBox = source.boundsOf(n);

      if (!skipProvided){
      NodeLabel2[] nodeLabels= source.labelsOf(cursor.current());


      if (nodeLabels != null && nodeLabels.length > 0)
      {
        for (int i = 0; i < nodeLabels.length; i++)
        {
          Box2 labelBox = nodeLabels[i].getBox();

          // True means the label box lies within the node box, with each side allowed to stick out
          // by less than 3.
          boolean result = overlaps(nodeBox, labelBox, 3);

          if (skipProvided) {
            break;
          }
          if (!result)
          {
            // The new node takes the label's bounds and location, so it stands for the same box in
            // the graph.
            Node3 node = source.createNode();
            source.setBounds(node, labelBox);
            source.setLocation(node, labelBox.getOrigin());
            this.result.add(node);
          }

          if (skipProvided) {
            break;
          }
        }
      }

      }
      cursor.next();
      if (skipProvided) {
        break;
      }
    }
    return this.result;
  }

  /**
   * Tests whether the second box lies within the first one, allowing the given tolerance.
   * @param b1
   * @param b2
   * @param offset
   * @return true if the second box lies within the first one
   */
  private boolean overlaps(Box2 b1, Box2 b2, double offset){

    // Comparisons are strict. A node at x 0 with width 100 contains a label at x -2 with width
    // 104, since 0 < 1 and 100 > 99.
    return (b1.getOriginY() < b2.getOriginY() + offset
            && b1.getOriginX() < b2.getOriginX() + offset
            && b1.getOriginY() + b1.getHeight() > b2.getOriginY() + b2.getHeight() - offset
            && b1.getOriginX() + b1.getWidth() > b2.getOriginX() + b2.getWidth() - offset);
  }

  /**
   * Removes the nodes that were created for labels
   */
  public void clearPending()
  {
    final boolean skipProvided = OrthogonalEdgeRouter.DEBUG; 
    if (!this.result.isEmpty())
    {
      NodeCursor cursor = this.result.cursor();
      while (cursor.hasNext())
      {
        this.source.removeNode(cursor.current());
        cursor.next();
        if (skipProvided) {
          return;
        }
        if (skipProvided) {
          break;
        }
      }
      // The list is cleared only after each of its nodes has been removed from the graph.
      this.result.clear();
    }
  }

  /**
   * The constructor is private, so only this class can create instances.
   */
  private OverlapFilter(final LayoutGraph graph)
  {
    this.source = graph;
    this.result = new ElementList();
  }
}
