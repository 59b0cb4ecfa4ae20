/*
 * Generates candidate placements for node labels (buildRoute) and edge labels (buildRoutes) as
 * linked lists of NodeLabel or PlacedLabel. In add mode both entry points return only the current
 * placement; when a different tryFirst model is given, they route a temporary label that uses that
 * model and map each result back onto the label's own model. Routing itself probes the model
 * against PRESET_BOUNDS. A model that cannot reproduce every probe box supplies its own
 * candidates; otherwise boxes are generated geometrically, on a grid around the node box or along
 * the edge path around its end nodes.
 */
package app.layout.route;

import app.geom.Box2;
import app.geom.DoublePair;
import app.geom.Outline;
import app.geom.Point2;
import app.geom.Polyline;
import app.geom.Size;
import app.layout.PlacedLabel;
import app.layout.LabelLayoutInfo;
import app.layout.DefaultLabelLayoutInfo;
import app.layout.DefaultNodeLayout;
import app.layout.LabelPlacementModel;
import app.layout.BendList;
import app.layout.RadialLabelStrategy;
import app.layout.FixedPointStrategy;
import app.layout.Diagram;
import app.layout.EdgeRouter;
import app.layout.NodeLabel;
import app.layout.NodeLabel2;
import app.layout.NodeLabelKey;
import app.layout.LabelModel;
import app.layout.NodeBounds;
import app.linked.Edge;
import app.linked.Node3;

class RadialSpringRule {

   /**
    * Candidates whose gap to the node chosen by policy bits 1 or 2 is this large or larger are
    * dropped in routeAlongCurve.
    */
   private static final double     MAX_DISTANCE = 100.0;

   /**
    * Probe boxes of differing position and size; a model passes the bounds check only if each one
    * survives a round trip through its parameter.
    */
   private static final Outline[]  PRESET_BOUNDS = {
         new Outline( 15.0, 5.0, 30.0, 10.0,  1.0, 0.0),
         new Outline(-15.0,-15.0, 100.0, 30.0,  0.5, 0.5),
         new Outline( 50.0, 90.0, 40.0, 15.0,  0.0,-1.0),
   };

   /**
    * A 30 by 30 node at the origin against which node label models are probed.
    */
   private static final NodeBounds   DEFAULT_RECT = new DefaultNodeLayout(0, 0, 30, 30);

   // anchors of a label relative to an edge segment
   static final byte ANCHOR_START = 0;
   static final byte ANCHOR_CENTER = 1;
   static final byte ANCHOR_END = 3;
   static final byte ANCHOR_JOINT = 4;
   
   /**
    * Holds only static helpers, so no instances are made.
    */
   private RadialSpringRule() {
   }

   private static app.linked.ChainList buildDefaultGridRoute(NodeLabel2 item, Diagram diagram,
         Node3 addMode) {
      // The fixed gap of 4 keeps grid candidates clear of the node box; addMode here is the node
      // whose box is used.
      return buildGridRoute(item, diagram, 4, addMode);
   }

   private static boolean isWithinBounds(LabelModel model) {
      // FixedPointStrategy models skip the probe and count as within bounds, so routeDirect gives
      // them grid candidates.
      if (model instanceof FixedPointStrategy) return true;

      // Each probe box is turned into the model's parameter and back into a box; the first failure
      // of Outline.fitsWithin with argument 1 ends the check with false.
      for (int i = 0; i < PRESET_BOUNDS.length; ++i) {
         Object param = model.getParameter(PRESET_BOUNDS[i], DEFAULT_RECT);
         Outline bounds =
               model.getLabelBox(PRESET_BOUNDS[i].getSize(), DEFAULT_RECT, param);
         if (!Outline.fitsWithin(PRESET_BOUNDS[i], bounds, 1)) {
            return false;
         }
      }
      return true;
   }

   private static boolean isWithinBoundsFor(LabelPlacementModel model, BendList bendList, 
         NodeBounds src, NodeBounds tgt) {
      // RadialLabelStrategy models skip the probe and get placements sampled along the curve.
      if (model instanceof RadialLabelStrategy) return true;

      // A model that throws UnsupportedOperationException from either call counts as out of bounds
      // and so supplies its own candidates.
      try {
         for (int i = 0; i < PRESET_BOUNDS.length; ++i) {
            Object param = model.getParameter(PRESET_BOUNDS[i], bendList, src, tgt);
            Outline bounds =
                  model.getLabelBox(PRESET_BOUNDS[i].getSize(), bendList, src, tgt, param);
            if (!Outline.fitsWithin(PRESET_BOUNDS[i], bounds, 1)) {
               return false;
            }
         }
      } catch (UnsupportedOperationException e) {
         return false;
      }
      return true;
   }

   static app.linked.ChainList buildRoute(Node3 node, NodeLabel2 item, LabelModel tryFirst,
         boolean addMode, Diagram diagram) {
      app.linked.ChainList alltries = new app.linked.ChainList();
      NodeBounds box = diagram.getNodeBounds(node);

      LabelModel model = item.getModel();
      Object param = item.getPayload();
      // A label without a parameter is placed at the model's default one; its bounds then come
      // from the model, or from the label's own box when the model is null.
      if (param == null) {
         param = model.getDefaultPayload();
      }
      Outline bounds = model == null ? item.getBox() : model.getLabelBox(item.getBox().getSize(),
            box, param);

      // In add mode the only candidate is the label where it is now, so no search runs.
      if (addMode) {
         alltries.add(new NodeLabel(bounds, param, item, false));
         return alltries;
      }
      // When tryFirst differs, the current bounds are expressed as a tryFirst parameter and a
      // temporary label with that model is routed; each result is then rebuilt for the label's own
      // model.
      if (tryFirst != null && tryFirst != model) {
         param = tryFirst.getParameter(bounds, box);
         app.linked.Cursor2 route = routeDirect(node,
               newCursor(item.getBox(), tryFirst, param), tryFirst, diagram)
               .newCursor();
         while (route.hasCurrent()) {
            NodeLabel ii = (NodeLabel) route.current();
            alltries.add(rebuildItem(ii, item, model, box));
            route.advance();
         }
         return alltries;
      }

      alltries.addAll(routeDirect(node, item, model, diagram));
      return alltries;
   }

   /**
    * Snaps a candidate box to the model: the box becomes the model's parameter and that parameter
    * gives the box actually stored, so each returned candidate is one the label's model can place.
    */
   private static NodeLabel rebuildItem(NodeLabel ii, NodeLabel2 item, LabelModel model, NodeBounds box) {
      Object param = model.getParameter(ii.getBox(), box);
      Outline bounds =
            model.getLabelBox(ii.getBox().getSize(), box, param);
      return new NodeLabel(bounds, param, item, false);
   }

   static app.linked.ChainList buildRoutes(Edge e, LabelLayoutInfo item,
         LabelPlacementModel tryFirst, boolean addMode, boolean alongCurve, Diagram diagram) {
      app.linked.ChainList alltries = new app.linked.ChainList();
      BendList bendList = diagram.getBends(e);
      NodeBounds src = diagram.getNodeBounds(e.getSource());
      NodeBounds tgt = diagram.getNodeBounds(e.getTarget());

      LabelPlacementModel model = item.getModel();
      Object param = item.getPayload();
      // Edge labels without a parameter start from a freshly created one.
      if (param == null) {
         param = model.createParameter();
      }
      Outline bounds = model == null ? item.getBox() : model.getLabelBox(item.getBox().getSize(),
            bendList, src, tgt, param);

      if (addMode) {
         alltries.add(new PlacedLabel(bounds, param, item, false));
         return alltries;
      }
      // Same detour as for node labels; the temporary label also carries the placement policy
      // because routeAlongCurve reads its side and distance bits.
      if (tryFirst != null && tryFirst != model) {
         param = tryFirst.getParameter(bounds, bendList, src, tgt);
         app.linked.Cursor2 route = routeFallback(e,
               newMarker(item.getBox(), tryFirst, param, item
                     .getPlacementPolicy()), tryFirst, alongCurve,
               diagram).newCursor();
         while (route.hasCurrent()) {
            PlacedLabel ii = (PlacedLabel) route.current();

            alltries.add(rebuildAnnotation(ii, item, model, bendList, src, tgt));
            route.advance();
         }
         return alltries;
      }

      alltries.addAll(routeFallback(e, item, model, alongCurve, diagram));
      return alltries;
   }

   /**
    * Edge counterpart of rebuildItem, snapping the candidate box to the label's own model through
    * its parameter.
    */
   private static PlacedLabel rebuildAnnotation(PlacedLabel ii, LabelLayoutInfo item,
         LabelPlacementModel model, BendList bendList, NodeBounds src, NodeBounds tgt) {
      Object param = model.getParameter(ii.getBox(), bendList, src, tgt);
      Outline bounds =
            model.getLabelBox(ii.getBox().getSize(), bendList, src, tgt, param);

      return new PlacedLabel(bounds, param, item);
   }

   /**
    * Builds a throwaway node label key, so that routing runs against the given model and parameter
    * while keeping the label's box.
    */
   private static NodeLabel2 newCursor(Outline box, LabelModel model, Object param) {
      NodeLabelKey key = new NodeLabelKey();
      key.setModel(model);
      key.setPayload(param);
      key.setBox(box);
      return key;
   }

   /**
    * Throwaway edge label info carrying the alternative model, parameter, policy and box.
    */
   private static LabelLayoutInfo newMarker(Outline box, LabelPlacementModel model, Object param,
         byte policy) {
      DefaultLabelLayoutInfo anno = new DefaultLabelLayoutInfo();
      anno.setModel(model);
      anno.setPayload(param);
      anno.setPlacementPolicy(policy);
      anno.setBox(box);
      return anno;
   }

   private static app.linked.ChainList routeFallback(Edge e, LabelLayoutInfo item,
         LabelPlacementModel model, boolean alongCurve, Diagram diagram) {
      BendList bendList = diagram.getBends(e);
      NodeBounds src = diagram.getNodeBounds(e.getSource());
      NodeBounds tgt = diagram.getNodeBounds(e.getTarget());

      // A model that fails the probe returns its own candidates from getCandidates; a null model
      // or one that passes gets placements sampled along the edge path.
      if (model != null && !isWithinBoundsFor(model, bendList, src, tgt)) {
         return model.getCandidates(item, bendList, src, tgt);
      } else {
         return routeAlongCurve(item, e, diagram, alongCurve);
      }
   }

   private static app.linked.ChainList routeDirect(Node3 node, NodeLabel2 item, LabelModel model,
         Diagram diagram) {
      NodeBounds box = diagram.getNodeBounds(node);

      // Same choice for nodes: routeFor of a failing model, otherwise the grid around the node.
      if (model != null && !isWithinBounds(model)) {
         return model.routeFor(item, box);
      } else {
         return buildDefaultGridRoute(item, diagram, node);
      }
   }

   private static app.linked.ChainList buildGridRoute(NodeLabel2 item, Diagram diagram,
         double distance, Node3 addMode) {
      app.linked.ChainList route = new app.linked.ChainList();

      Outline box = item.getBox();
      Size size = item.getSize();
      LabelModel model = item.getModel();
      NodeBounds nb = diagram.getNodeBounds(addMode);
      Box2 mbox = diagram.getNodeBox(addMode);
      // Rows per side shrink with diagram size: 15, then 10 above 100 nodes and 5 above 500.
      int count = 15;
      if (diagram.getNodeCount() > 100) {
         count = 10;
      }
      if (diagram.getNodeCount() > 500) {
         count = 5;
      }
      // At least 3 rows and no more than fit the node height, e.g. node height 60 and label height
      // 20 give min(3, 15) = 3. Since count is at least 3, the step below never divides by zero.
      count = Math.min((int) Math.max(3.0, mbox.height / size.height), count);

      // Rows spread so the first label top meets the node top and the last label bottom meets the
      // node bottom: with the numbers above, step = (60 - 20) / 2 = 20 and tops at 0, 20, 40.
      double step = (mbox.height - size.height) / (count - 1);

      // The left column ends distance before the node's left edge, the right column starts
      // distance after its right edge.
      double lx1 = mbox.getOriginX() - distance - size.width;
      double lx2 = mbox.getOriginX() + mbox.width + distance;
      double ly = mbox.getOriginY();

      for (int i = 0; i < count; ++i) {
         Point2 p = new Point2(lx1, ly);
         Outline b = new Outline(box);
         // setOrigin gets the centre of the candidate rectangle whose top-left is p.
         b.setOrigin(p.getX() + size.getWidth() * 0.5, p.getY() + size.getHeight() * 0.5);

         Object param = model.getParameter(b, nb);
         route.add(new NodeLabel(b, param, item, false));

         p = new Point2(lx2, ly);
         b = new Outline(box);
         b.setOrigin(p.getX() + size.getWidth() * 0.5, p.getY() + size.getHeight() * 0.5);

         param = model.getParameter(b, nb);
         route.add(new NodeLabel(b, param, item, false));

         ly += step;
      }
      // Above and below, count ignores the node-count limit and covers the width plus one label
      // width: node width 60 and label width 20 give min(max(3, 5), 15) = 5 and step = 80 / 4 =
      // 20.
      count = Math.min((int) Math.max(3.0, mbox.width / size.width + 2), 15);
      step = (mbox.width + size.width) / (count - 1);

      // The top row ends distance above the node, the bottom row starts distance below it.
      double ly1 = mbox.getOriginY() - distance - size.height;
      double ly2 = mbox.getOriginY() + mbox.height + distance;
      // Starting one label width left of the node, the lefts in the example run -20, 0, 20, 40, 60
      // from the node's left edge, so the last label starts at its right edge.
      double lx = mbox.getOriginX() - size.width;

      for (int i = 0; i < count; ++i) {
         Point2 p = new Point2(lx, ly1);
         Outline b = new Outline(box);
         b.setOrigin(p.getX() + size.getWidth() * 0.5, p.getY() + size.getHeight() * 0.5);

         Object param = model.getParameter(b, nb);
         route.add(new NodeLabel(b, param, item, false));

         p = new Point2(lx, ly2);
         b = new Outline(box);
         b.setOrigin(p.getX() + size.getWidth() * 0.5, p.getY() + size.getHeight() * 0.5);

         param = model.getParameter(b, nb);
         route.add(new NodeLabel(b, param, item, false));

         lx += step;
      }
      return route;
   }

   /**
    * Maps the side bits to the anchor rows drawn on each segment: 0x08 adds the centre row, 0x10
    * two start rows, 0x20 two end rows. Any other value, including 0 and 0x38, gives all five
    * rows.
    */
   private static byte[] segmentsFor(LabelLayoutInfo item, byte side) {
      if (side == 8) {
         return new byte[] { ANCHOR_CENTER };
      }
      if (side == 32) {
         return new byte[] { ANCHOR_END, ANCHOR_END };
      }
      if (side == 16) {
         return new byte[] { ANCHOR_START, ANCHOR_START };
      }
      if (side == 40) {
         return new byte[] { ANCHOR_CENTER, ANCHOR_END, ANCHOR_END };
      }
      if (side == 48) {
         return new byte[] { ANCHOR_START, ANCHOR_START, ANCHOR_END, ANCHOR_END };
      }
      if (side == 24) {
         return new byte[] { ANCHOR_CENTER, ANCHOR_START, ANCHOR_START };
      }
      return new byte[] { ANCHOR_START, ANCHOR_START, ANCHOR_CENTER, ANCHOR_END, ANCHOR_END };
   }

   /**
    * Only the five-row layout weighs its outer rows by 2, halving their sample count in
    * spacingSamples; all other layouts use 1.
    */
   private static double[] lengthWeights(byte[] seg) {
      double weights[] = new double[seg.length];
      if (seg.length < 5) {
         for (int i = 0; i < seg.length; ++i) {
            weights[i] = 1.0;
         }
      } else if (seg.length == 5) {
         weights[0] = 2.0;
         weights[1] = 1.0;
         weights[2] = 1.0;
         weights[3] = 1.0;
         weights[4] = 2.0;
      }
      return weights;
   }

   /**
    * Extra distance from the segment per row, added to 1 when the offset vector is scaled, so each
    * side gets one near row (total 2) and one far row (total 41). The order follows segmentsFor,
    * e.g. [END, END] gets 40 then 1.
    */
   private static int[] offsetsFor(byte[] seg) {
      int offsets[] = new int[seg.length];
      if (seg.length == 1) {
         offsets[0] = 1;
      }
      if (seg.length == 2) {
         offsets[0] = 40;
         offsets[1] = 1;
      }
      if (seg.length == 3) {
         offsets[0] = 1;
         offsets[1] = 1;
         offsets[2] = 40;
      }
      if (seg.length == 4) {
         offsets[0] = 40;
         offsets[1] = 1;
         offsets[2] = 1;
         offsets[3] = 40;
      }
      if (seg.length == 5) {
         offsets[0] = 40;
         offsets[1] = 1;
         offsets[2] = 1;
         offsets[3] = 1;
         offsets[4] = 40;
      }
      return offsets;
   }

   /**
    * In the five-row layout the second and fourth rows sample with alternate 1, which avoids the
    * segment ends: with 3 samples they use 0.25, 0.5, 0.75 instead of 0, 0.5, 1.
    */
   private static int[] startOffsets(byte[] seg) {
      int starts[] = new int[seg.length];
      if (seg.length < 5) {
         for (int i = 0; i < seg.length; ++i) {
            starts[i] = 0;
         }
      } else if (seg.length == 5) {
         starts[0] = 0;
         starts[1] = 1;
         starts[2] = 0;
         starts[3] = 1;
         starts[4] = 0;
      }
      return starts;
   }

   // side bits of the placement policy; 0x10 and 0x20 are swapped when the segment does not go up
   private static byte sideFor(LabelLayoutInfo item, Point2 v1, Point2 v2,
         boolean alongCurve) {
      // Keeps bits 0x08, 0x10 and 0x20. Traced through the two blocks, 0x10 alone becomes 0x20,
      // 0x20 alone becomes 0x10, both together or neither stay as they are, and 0x08 is untouched,
      // e.g. 0x18 turns into 0x28.
      byte side = (byte) (item.getPlacementPolicy() & 0x38);
      double dy = v1.getY() - v2.getY();

      boolean left = (side & 0x10) != 0;
      boolean right = (side & 0x20) != 0;

      if (alongCurve && dy <= 0) {
         if (left) {
            side |= 0x20;
         } else if (right) {
            side = (byte) (side ^ 0x20);
         }

         if (right) {
            side |= 0x10;
         } else if (left) {
            side = (byte) (side ^ 0x10);
         }
      }

      return side;
   }

   private static app.linked.ChainList routeAlongCurve(LabelLayoutInfo item, Edge e, Diagram diagram,
         boolean alongCurve) {
      Size size = item.getSize();
      double w = size.getWidth();
      double h = size.getHeight();

      app.linked.ChainList route = new app.linked.ChainList();

      Node3 src = e.getSource();
      Node3 dest = e.getTarget();

      BendList bendList = diagram.getBends(e);
      NodeBounds srcBounds = diagram.getNodeBounds(e.getSource());
      NodeBounds tgtBounds = diagram.getNodeBounds(e.getTarget());

      // Edge path from the bends, routed around both end nodes; an empty path yields no
      // candidates.
      Polyline keys = EdgeRouter.routeAroundNodes(bendList, srcBounds, tgtBounds,
            0);
      app.geom.PointCursor cursor = keys.getCursor();
      if (!cursor.hasNext()) {
         return route;
      }

      // The per-segment sample cap shrinks for larger diagrams and longer paths: 4 points give
      // floor(30 / 3) = 10, or 5 above 100 edges, and the max below keeps it at least 5.
      int labelSteps = (int) Math.floor(30.0 / (keys.getPointCount() - 1));
      if (diagram.getEdgeCount() > 100) {
         labelSteps = (int) Math.floor(15.0 / (keys.getPointCount() - 1));
      }
      if (diagram.getEdgeCount() > 500) {
         labelSteps = (int) Math.floor(10.0 / (keys.getPointCount() - 1));
      }
      int labelCount1 = Math.max(labelSteps, 5);

      Point2 v1 = cursor.next();
      cursor.skip();
      // Each pass handles the segment from the previous point v2 to the new point v1.
      while (cursor.hasNext()) {
         Point2 v2 = v1;
         v1 = cursor.next();

         double dx = (v1.getX() - v2.getX());
         double dy = (v1.getY() - v2.getY());

         // The earlier point is passed first, so sideFor sees dy as earlier y minus later y.
         byte side = sideFor(item, v2, v1, alongCurve);

         byte anchors[] = segmentsFor(item, side);

         double weight[] = lengthWeights(anchors);
         int offset[] = offsetsFor(anchors);
         int start[] = startOffsets(anchors);
         // The low three policy bits pick the end node the distance limit is measured from: 1 the
         // source, 2 the target, and any other value keeps every sample.
         int side2 = item.getPlacementPolicy() & 7;

         for (int i = 0; i < anchors.length; ++i) {
            double tot[] = spacingSamples(dx, dy, w, h, weight[i], start[i],
                  labelCount1);
            // Only the direction of anchorOffset survives normalization, so each row sits 1 +
            // offset units off the sampled point, e.g. 2 for near rows and 41 for far ones.
            DoublePair o = DoublePair.normalized(anchorOffset(dx, dy, w, h, anchors[i]));
            o.scale(1.0 + offset[i]);

            for (int j = 0; j < tot.length; ++j) {
               double t = tot[j];
               Point2 op = pointOnSegment(t, v2, v1, size, anchors[i]);

               // pointOnSegment returns a top-left relative to v2, which offsetPoint combines with
               // v2 together with the row offset.
               Point2 p = Point2.offsetPoint(DoublePair.sum(op, o), v2);
               Box2 bounds = new Box2(p.getX(), p.getY(), item.getSize()
                     .getWidth(), item.getSize().getHeight());

               double distance = 0;
               if (side2 == 1) {
                  distance = RouteGeometry.distanceBetweenRects(
                        diagram.getNodeBox(src), bounds);
               }
               if (side2 == 2) {
                  distance = RouteGeometry.distanceBetweenRects(
                        diagram.getNodeBox(dest), bounds);
               }

               if (distance < MAX_DISTANCE) {
                  // Kept candidates get a copy of the label's box centred on the sample and the
                  // model parameter for that box.
                  Outline grand = new Outline(item.getBox());
                  grand.setOrigin(bounds.getOriginX() + bounds.getWidth() * 0.5,
                        bounds.getOriginY() + bounds.getHeight() * 0.5);

                  Object param = item.getModel().getParameter(grand, bendList,
                        srcBounds, tgtBounds);

                  route.add(new PlacedLabel(grand, param, item, false));
               }
            }
         }
         cursor.skip();
      }
      return route;
   }

   /**
    * Direction away from the segment for a non-centre anchor. A segment flatter than the label's
    * height-to-width ratio gets a vertical offset, a steeper one a horizontal offset; isLeftSide
    * or isRightSide picks the sign. A zero-length segment gives slope NaN, which is replaced by 1.
    */
   private static DoublePair anchorOffset(double dx, double dy, double w, double h,
         byte anchor) {
      if (anchor == ANCHOR_CENTER) {
         return new DoublePair(0, 0);
      }

      double adx = Math.abs(dx);
      double ady = Math.abs(dy);
      double n = dy / dx;
      if (Double.isNaN(n)) {
         n = 1;
      }

      // Sizes are clamped to 0.01 so the ratio h / w never divides by zero.
      w = Math.max(0.01, w);
      h = Math.max(0.01, h);

      double u = h / w;

      double hw = w * 0.5;
      double hh = h * 0.5;

      if (ady < adx * u) {
         double v = -(hh + Math.abs(hw * n));
         if (isLeftSide(anchor, dx, dy)) {
            return new DoublePair(0, v);
         } else {
            return new DoublePair(0, -v);
         }
      } else {
         double v = -(hw + Math.abs(hh / n));
         if (isRightSide(anchor, dx, dy)) {
            return new DoublePair(v, 0);
         } else {
            return new DoublePair(-v, 0);
         }
      }
   }

   /**
    * Top-left of the label, relative to v1, for t from 0 to 1 along the segment. The usable range
    * starts and ends 1 plus half the label extent inside the segment ends; for a non-centre anchor
    * it is shifted sideways by the clearance that keeps the label off the line.
    */
   private static Point2 pointOnSegment(double t, Point2 v1, Point2 v2, Size size, byte anchor) {
      double dx = (v2.getX() - v1.getX());
      double dy = (v2.getY() - v1.getY());
      double adx = Math.max(0.0000001, Math.abs(dx));
      double ady = Math.max(0.0000001, Math.abs(dy));
      double n = dy / dx;
      if (Double.isNaN(n)) {
         n = 1;
      }

      double w = Math.max(0.01, size.getWidth());
      double h = Math.max(0.01, size.getHeight());

      double u = h / w;

      double hw = w * 0.5;
      double hh = h * 0.5;

      double ax1;
      double ay1;
      double ax2;
      double ay2;

      // E.g. dx = 100, dy = 0 and a 20 by 10 label take the flat branch with ax1 = 11 and ax2 =
      // 89; for ANCHOR_START the y values shift by -5, so t = 0.5 yields centre (50, -5) and
      // top-left (40, -10), just above the line.
      if (ady < adx * u) {
         if (dx > 0) {
            ax1 = 1 + hw;
         } else {
            ax1 = -(1 + hw);
         }
         ay1 = n * ax1;
         ax2 = dx - ax1;
         ay2 = dy - ay1;

         if (anchor != ANCHOR_CENTER) {
            double v = -(hh + Math.abs(hw * n));
            if (isLeftSide(anchor, dx, dy)) {
               ay1 += v;
               ay2 += v;
            } else {
               ay1 += -v;
               ay2 += -v;
            }
         }
      } else {
         // The steep branch mirrors the flat one with x and y swapped; for a vertical segment n is
         // infinite, so ax1 is 0 and the clearance is half the width.
         double inv = 1 / n;
         if (dy > 0) {
            ay1 = 1 + hh;
         } else {
            ay1 = -(1 + hh);
         }
         ay2 = dy - ay1;
         ax1 = ay1 / n;
         ax2 = dx - ax1;

         if (anchor != ANCHOR_CENTER) {
            double v = -(hw + Math.abs(hh * inv));
            if (isRightSide(anchor, dx, dy)) {
               ax1 += v;
               ax2 += v;
            } else {
               ax1 += -v;
               ax2 += -v;
            }
         }
      }

      // segment too short for the label: use the middle of the shrunk range
      if (((ax2 - ax1) * dx < 0) || ((ay2 - ay1) * dy < 0)) {
         // E.g. dx = 10 with a label 20 wide gives ax1 = 11 and ax2 = -1, which run opposite to
         // dx, so the midpoint 5 is used for every t.
         return new Point2(
               (ax1 + ax2) * 0.5 - hw,
               (ay1 + ay2) * 0.5 - hh);
      }

      return new Point2(
            ax1 + (ax2 - ax1) * t - hw,
            ay1 + (ay2 - ay1) * t - hh);
   }

   /**
    * True for a start anchor on a segment going toward +x or an end anchor going toward -x; this
    * picks the negative offset in the flat case.
    */
   private static boolean isLeftSide(byte anchor, double dx, double dy) {
      if (dx > 0 && anchor == ANCHOR_START) {
         return true;
      }
      if (dx < 0 && anchor == ANCHOR_END) {
         return true;
      }
      return false;
   }

   /**
    * True for an end anchor going toward +y or a start anchor going toward -y; this picks the
    * negative offset in the steep case.
    */
   private static boolean isRightSide(byte anchor, double dx, double dy) {
      if (dy > 0 && anchor == ANCHOR_END) {
         return true;
      }
      if (dy < 0 && anchor == ANCHOR_START) {
         return true;
      }
      return false;
   }

   /**
    * Sample positions in [0, 1]: the count is the segment's length along its dominant axis divided
    * by the label extent times weight, at least 2 before the cap of max. E.g. adx = 100 and w = 20
    * give 5 for weight 1 and floor(2.5) = 2 for weight 2.
    */
   private static double[] spacingSamples(double dx, double dy, double w, double h,
         double weight,
         int alternate, int max) {
      int count;

      double adx = Math.abs(dx);
      double ady = Math.abs(dy);
      w = Math.max(0.01, w);
      if (ady < adx * h / w) {
         count = Math.max(2, (int) Math.floor(adx / (w * weight)));
      } else {
         count = Math.max(2, (int) Math.floor(ady / (h * weight)));
      }
      count = Math.min(count, max);
      double inc = 1.0 / (count - 1 + 2 * alternate);
      double positions[] = new double[count];
      int j = 0;
      for (int i = alternate; i < count + alternate; ++i) {
         positions[j++] = inc * i;
      }
      // Pins the last sample to exactly 1 so that rounding cannot leave the segment end unsampled.
      if (alternate == 0) {
         positions[count - 1] = 1;
      }
      return positions;
   }

}
