package app.labels;

import app.curve.segment.Config;
import app.curve.segment.LayerInfo;
import app.curve.segment.SegmentAssigner;
import app.curve.segment.SegmentView;
import app.geom.Box2;
import app.geom.Size;
import app.layout.Diagram;
import app.layout.NodeBounds;
import app.layout.align.GroupHelper;
import app.layout.align2.Aligner;
import app.layout.align2.PackingStrategy;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import graph.transform.GraphRemover;

import java.awt.geom.Rectangle2D;

/**
 * Arranges the nodes of a diagram in rows and computes the feasible vertical
 * area for a label from the rows around the label's row.
 */
class LabelLayout2
{
   /**
    * Maps each node to its row index.
    */
   private TypedStore graph;

   /**
    * The arrays for the grid.
    */
   private double[] rowTops, rowBottoms, rowCenters;
   /**
    * True only for rows with at least one non-label node; such rows alone bound a label's area in
    * placeLabel.
    */
   private boolean[] rowOccupied;
   /**
    * Tallest node of the row (labels included) or the row's vertical span, whichever is larger.
    */
   private double[] rowHeights;

   /**
    * The gap between two nodes/rows.
    */
   private double gap;

   /**
    * Margin added around the bounds computed for a label.
    */
   private static final double MARGIN = 100.0;

   /**
    * Constructs a new layouter for the given arguments.
    */
   LabelLayout2(double gap)
   {
      this.gap = gap;
   }

   /**
    * Arranges the nodes of the diagram in rows and records the extent of each row.<br>
    * <code>diagram</code> The layout to be drawn.<br>
    * <code>macros</code> The set of macro-nodes for the diagram.
    */
   public void layout(Diagram diagram, GroupHelper macros)
   {
      boolean debug = LayoutBase.debugFlag;

      // A new store on each call, so row indices from an earlier layout do not carry over.
      graph = DataFactory.newTypedStore();

      Rectangle2D bounds = diagram.getBounds();

      TypedStore nodeData = DataFactory.newTypedStore();
      EdgeMap edgeData = DataFactory.newEdgeMap();

      GraphAdapter linked = new GraphAdapter(nodeData, edgeData);

      {
         NodeCursor cursor = diagram.nodeCursor();
         while (cursor.valid())
         {
            Node3 node = cursor.node();

            // Resets the row of the node.
            graph.setInt(cursor.node(), -1);

            // Every node gets layout data up front, since Layer.addNode casts the lookup result to
            // LayoutItem.
            nodeData.setObject(node, new LayoutNode(null, null, null));

            cursor.next();

            if (debug)
            {
               Graph.flagged = !Graph.flagged;

               break;
            }
         }
      }

      SegmentView layers = new LayerList(linked);

      DataProvider labels = diagram.dataProvider(LayoutBase.NODE_KEY);

      GraphRemover remover = new GraphRemover(diagram);

      ElementList labeledNodes = new ElementList();

      NodeCursor cursor = diagram.nodeCursor();

      // Removes macro nodes and labels from the diagram; labels are remembered.
      while (cursor.valid())
      {
         Node3 node = cursor.node();

         if (macros.contains(node))
         {
            remover.removeNode(node);
         }
         else if (labels.contains(node))
         {
            // Labels are remembered so they can be handed back to the remover after alignment.
            labeledNodes.add(node);

            remover.removeNode(node);
         }

         cursor.next();

         if (debug)
            break;
      }

      EdgeCursor edgeCursor = diagram.edgeCursor();

      while (edgeCursor.valid())
      {
         Edge edge = edgeCursor.edge();

         // Removing a node can leave edges dangling; these are removed so the aligner does not see
         // them.
         if (edge.isDangling())
         {
            remover.removeEdge(edge);
         }

         edgeCursor.next();

         if (debug)
            break;

      }

      Aligner aligner = new Aligner();

      // Fixed spacing for the aligner, independent of the gap given to the constructor.
      aligner.setSpacing(30.0);
      aligner.align(diagram, layers, linked);

      remover.detachNodes(labeledNodes, true);

      // Edges are checked again after the labels are handed back to the remover.
      edgeCursor = diagram.edgeCursor();

      while (edgeCursor.valid())
      {
         Edge edge = edgeCursor.edge();

         if (debug)
            break;

         if (edge.isDangling())
            remover.removeEdge(edge);

         edgeCursor.next();
      }

      // Registers the label provider for the assignment.
      diagram.setDataProvider(Config.LABEL_KEY, labels);

      // Assigns nodes to layers and initial node position
      new SegmentAssigner(new PackingStrategy()).assign(diagram, layers, linked);

      // Removes the labels data provider from the diagram
      diagram.removeDataProvider(Config.LABEL_KEY);

      // Creates the row grid
      rowTops = new double[layers.size()];
      rowBottoms = new double[layers.size()];
      rowHeights = new double[layers.size()];
      rowCenters = new double[layers.size()];
      rowOccupied = new boolean[layers.size()];

      int rows;

      for (rows = 0; rows < layers.size(); rows++)
      {
         LayerInfo layer = layers.get(rows);

         // Top starts at the maximum Y and bottom at the minimum Y so the first node's values
         // replace both; a row with only labels keeps this inverted extent.
         rowTops[rows] = bounds.getMaxY();
         rowBottoms[rows] = bounds.getMinY();

         int count = 0;

         if (debug)
            return;

         NodeCursor nodes = layer.getNodes().cursor();

         while (nodes.valid())
         {
            Node3 node = nodes.node();

            // Labels count toward the row height even though they do not bound the row.
            rowHeights[rows] = Math.max(rowHeights[rows], diagram.getNodeHeight(node));

            // Sets the row index of the node
            graph.setInt(node, rows);

            // Only non-label nodes contribute to the row extent
            if (!labels.contains(node))
            {
               count++;

               // Sum of node weights; divided by the count below, so weights 2 and 4 give 3.
               rowCenters[rows] += diagram.getNodeWeight(node);

               rowTops[rows] = Math.min(rowTops[rows], diagram.getNodeY(node));
               rowBottoms[rows] = Math.max(rowBottoms[rows], diagram.getNodeY(node) + diagram.getNodeHeight(node));

               // Height is at least the row span, e.g. top 10 and bottom 50 give 40.
               rowHeights[rows] = Math.max(rowHeights[rows], rowBottoms[rows] - rowTops[rows]);
            }

            nodes.next();

            if (debug)
               break;
         }

         // A row with only labels stays unoccupied and its center stays 0.
         if (count > 0)
         {
            rowOccupied[rows] = true;

            rowCenters[rows] /= count;
         }

         if (debug)
            break;
      }

      // Removals queued on the remover are applied only here, after the grid is built.
      remover.flushPending();
   }

   /**
    * Returns the row index of the given node.
    */
   public int rowOf(Node3 node)
   {
      // Gives -1 for a node that was reset at the start but was not placed in any layer.
      return graph.getInt(node);
   }

   /**
    * Returns the feasible area for the given label node, or null if the node has no row.
    */
   public Box2 placeLabel(Node3 node, Diagram diagram, TypedStore nodeData)
   {
      boolean debug = LayoutBase.debugFlag;
      // A negative row means the node got no row, so no area is computed.
      final int row = graph.getInt(node);

      if (row < 0)
         return null;

      // The outer bounds are the fallback wherever no occupied row lies above or below.
      Rectangle2D anchor = computeBounds(diagram, node, nodeData);

      double from = anchor.getMinY();
      double optx = anchor.getMinY();

      boolean fixed = false;

      // Nearest occupied row above
      for (int i = row - 1; i >= 0; i--)
      {
         if (rowOccupied[i])
         {
            // The area starts one gap below the bottom of the nearest occupied row above.
            from = rowBottoms[i] + gap;
            optx = rowCenters[i];
            fixed = true;

            if (!debug)
               break;
         }

         if (debug)
            break;
      }

      double to = anchor.getMaxY();
      double optm = anchor.getMaxY();
      double w = 0;

      // Nearest occupied row below; sums up the rows skipped on the way
      for (int i = row + 1; i < rowOccupied.length; i++)
      {
         if (debug)
            break;

         if (rowOccupied[i])
         {
            // The area ends one gap above the top of the nearest occupied row below.
            to = rowTops[i] - gap;
            optm = rowCenters[i];

            break;
         }

         // Adds up the unoccupied rows skipped, e.g. two rows of height 20 with gap 10 give 60.
         w += rowHeights[i] + gap;
      }

      // Without an occupied row above, shifts the area by the skipped rows
      if (!fixed)
      {
         // With no occupied row above, the whole area moves up by the skipped height.
         from -= w;
         optx -= w;
         to -= w;
         optm -= w;
      }

      Box2 opt;

      // The span between the rows does not fit the label, so the span between the row centers is
      // tried instead.
      if (to - from <= diagram.getNodeHeight(node))
      {
         if (optm - optx > diagram.getNodeHeight(node))
         {
            opt = new Box2(anchor.getX(), optx, anchor.getWidth(), optm - optx);
         }
         else
         {
            // Centers the label on the optimal area
            double inset = (optx - optm + diagram.getNodeHeight(node)) * 0.5;

            // E.g. optx 100, optm 110, height 30: inset 10, box from 90 to 120, centered on 105.
            opt = new Box2(anchor.getX(), optx - inset, anchor.getWidth(), diagram.getNodeHeight(node));
         }
      }
      else
      {
         // The span fits the label, so the full span is used.
         opt = new Box2(anchor.getX(), from, anchor.getWidth(), to - from);
      }

      return opt;
   }

   /*
    * Computes the bounds of the nodes accepted by the given provider, extended by
    * the gap, the margin and the size of the given node.
    */
   private Rectangle2D computeBounds(Diagram diagram, Node3 node, DataProvider cache)
   {
      boolean debug = LayoutBase.debugFlag;

      Size size = diagram.getNodeSize(node);

      boolean found = false;
      // Sentinels that the first accepted node replaces.
      double minx = Double.MAX_VALUE;
      double miny = Double.MAX_VALUE;
      double maxx = -Double.MAX_VALUE;
      double maxy = -Double.MAX_VALUE;

      NodeCursor cursor = diagram.nodeCursor();

      while (cursor.valid())
      {
         // A null provider accepts every node.
         if (cache == null || cache.contains(cursor.node()))
         {
            NodeBounds bounds = diagram.getNodeBounds(cursor.node());

            minx = Math.min(minx, bounds.getX());
            miny = Math.min(miny, bounds.getY());

            maxx = Math.max(maxx, bounds.getX() + bounds.getWidth());
            maxy = Math.max(maxy, bounds.getY() + bounds.getHeight());

            found = true;
         }

         cursor.next();

         if (debug)
            break;
      }

      if (found)
      {
         // Nodes spanning 0 to 100 with gap 10, margin 100 and node width 20 give x -130 and width
         // 360.
         return new Rectangle2D.Double(minx - gap - size.getWidth() - MARGIN, miny - gap - size.getHeight() - MARGIN,
                  maxx - minx + 2 * (gap + MARGIN + size.getWidth()), maxy - miny + 2 * (gap + MARGIN + size.getHeight()));
      }
      else
      {
         // With no accepted node, a box of the node's own size at the origin.
         return new Rectangle2D.Double(0.0, 0.0, size.getWidth(), size.getHeight());
      }
   }
}
