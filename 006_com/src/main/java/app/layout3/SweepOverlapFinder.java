package app.layout3;

import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.linked.Node3;
import graph.transform.BalancedTree;
import graph.transform.NumberUtil;
import graph.transform.SnapTreeNode;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Find pairs of neighboring nodes whose ranges overlap, using the line sweep
 * technique.
 */
abstract class SweepOverlapFinder
  {
    public SweepOverlapFinder()
      {
        super();
      }

    /**
     * Sweep over the nodes and report each node together with the nearest
     * earlier nodes whose ranges overlap its own. Nodes disjoint from the
     * clip rectangle, if one is given, are skipped.
     */
    public void computeOverlaps(LayoutGraph layout, Collection nodes,
                    Rectangle2D polygon, boolean flipAxes)
      {
        // Compute the events for the line sweep. Compute the endpoints
        // of every node bounding box that intersects the clip rectangle
        // and order them.
        ArrayList queue = new ArrayList(nodes.size() * 2);
          {
            Iterator iter = nodes.iterator();

            // Each remaining node adds two events, one at its lower edge and one at its upper
            // edge. That explains the queue capacity of size*2.
            double x1, x2, y1, y2;
            NodeBounds ndata;
            while (true)
              {
                if (iter.hasNext() == false)
                    break;
                Node3 n = (Node3) iter.next();

                ndata = layout.getBounds(n);

                // If a clip rectangle was specified, reject nodes that are
                // disjoint from it.
                if (polygon != null)
                  {
                    if (polygon.intersects(ndata.getX(), ndata.getY(),
                                    ndata.getWidth(), ndata.getHeight()) == false)
                        continue;
                  }

                if (flipAxes == true)
                  {
                    x1 = ndata.getX();
                    x2 = x1 + ndata.getWidth();
                    y1 = ndata.getY();
                    y2 = y1 + ndata.getHeight();
                  }
                else
                  {
                    y1 = ndata.getX();
                    y2 = y1 + ndata.getWidth();
                    x1 = ndata.getY();
                    x2 = x1 + ndata.getHeight();
                  }

                queue.add(new SweepEvent(x1, n, true, y1, y2));
                queue.add(new SweepEvent(x2, n, false, y1, y2));
              }

            // Events are ordered by coordinate. At equal coordinates, end events come first, so a
            // node ending exactly where another starts is not reported.
            NumberUtil.sort(queue, null);
          }

        BalancedTree tree = new BalancedTree();

        // Add the infinite endpoints before the scan.
        tree.add(new SweepEntry(-Double.MAX_VALUE, null));
        tree.add(new SweepEntry(Double.MAX_VALUE, null));

        // Scan the queue left to right.
        Iterator qiter = queue.iterator();
        while (true)
          {
            if (qiter.hasNext() == false)
                return;

            SweepEvent se = (SweepEvent) qiter.next();

            // entryNode1 is the tree entry that covers rangeStart, located by coordinate.
            SweepEntry entry1 = new SweepEntry(se.rangeStart, se.node);
            SnapTreeNode entryNode1 = tree.locate(entry1);

            if (se.start == true)
              {
                // Scan the status tree for overlaps.
                for (SnapTreeNode tn0 = entryNode1; tn0 != null;
                     tn0 = tn0.getNext())
                  {
                    SweepEntry entry0 = (SweepEntry) tn0.getValue();

                    // Entries starting at or beyond rangeEnd cannot overlap, so the walk stops
                    // there. The upper sentinel guarantees that it stops.
                    if ((entry0.coordinate < se.rangeEnd) == false)
                        break;

                    if (entry0.node != null) // sentinel?
                      {
                        double ry1 = Math.max(se.rangeStart, entry0.coordinate);
                        // The next entry always exists because the upper sentinel follows every
                        // real entry. Its coordinate ends the span owned by entry0.
                        double ry2 = Math.min(se.rangeEnd,
                        ((SweepEntry) tn0.getNext().getValue()).coordinate);

                        this.handleOverlap(se.node, entry0.node, flipAxes, ry1, ry2);
                      }
                  }

                // Start events only query the status tree.
                continue;
              }

            SnapTreeNode entryNode2 = tree.locate(new SweepEntry(se.rangeEnd, se.node));

            // Node owning the entry at the end of the range.
            Node3 node2 = ((SweepEntry) entryNode2.getValue()).node;

            SnapTreeNode startNode = tree.insertAfter(entryNode1, entry1);
            // When both ends fall in the same span, the end entry must follow the new start entry,
            // or the order would break.
            if (entryNode1 == entryNode2)
                entryNode2 = startNode;
            entryNode1 = startNode;

            SweepEntry entry4 = new SweepEntry(se.rangeEnd, node2);

            entryNode2 = tree.insertAfter(entryNode2, entry4);

            // Nothing lies between the two new entries.
            if (entryNode1.getNext() == entryNode2)
                continue;

            // Remove the entries covered by the new range.
            tree.removeBetween(entryNode1.getNext(), entryNode2.getPrevious());
          }
      }

    /**
     * Callback for overlaps found in the line sweep.
     *
     * @param flipAxes true if overlap is based on y ranges (horizontal sweep).
     * @param ry1 begin of the overlapping range.
     * @param ry2 end of the overlapping range.
     */
    protected abstract void handleOverlap(Node3 n1, Node3 n2,
            boolean flipAxes, double ry1, double ry2);

  }
