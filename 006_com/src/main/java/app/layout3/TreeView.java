/*
 * Turns a label parameter, which holds a fraction and a segment index, into a placed label box.
 * computeEnd finds an anchor point and a unit direction on the route built by buildPath.
 * setPosition shifts that anchor sideways by the start offset and records the heading, and
 * computePoint builds the rotated label box around it. getCandidates samples many parameters along
 * every usable segment for a layout to choose from, while getLabelBox and getLabelAngle resolve a
 * single one.
 */
package app.layout3;

import app.geom.Point2;
import app.geom.PointCursor;

/**
 * Label model that places a label along the routed path of an edge.
 */
public class TreeView implements app.layout.LabelPlacementModel {

   public double getScale(){

      return scale;
   }

   /**
    * Scale multiplies each segment's length when getCandidates decides how many label widths fit;
    * for example, 2.0 roughly doubles the candidates per segment, up to the cap of 100.
    */
   public void setScale(double scale){

      this.scale = scale;
   }

   public double getAngle(){

      return angle;
   }

   /**
    * Angle, in radians, is added to the route heading when the box is rotated and when
    * getLabelAngle reports the angle.
    */
   public void setAngle(double angle){

      this.angle = angle;
   }

   public double getCenter(){

      return center;
   }

   /**
    * Center is the fraction of the label width by which the box is shifted along its second axis
    * in computePoint.
    */
   public void setCenter(double center){

      this.center = center;
   }

   public double getSpread(){

      return spread;
   }

   /**
    * Spread sets the shift along the first axis as height*(spread - 1), so 1.0 means no shift and
    * 0.5 means minus half the height.
    */
   public void setSpread(double spread){

      this.spread = spread;
   }

   public double getStartOffset(){

      return startOffset;
   }

   /**
    * Start offset is the sideways distance from the route that setPosition applies along the
    * normal of the direction.
    */
   public void setStartOffset(double startOffset){

      this.startOffset = startOffset;
   }

   /**
    * Defaults: no sideways offset, center 0.5, spread 0.5, angle 0 and zero routing tolerance.
    */
   private double startOffset = 0.0, center = 0.5, spread = 0.5, angle, tolerance = 0.0;
   private double scale = 1.0;

   public Object createParameter(){

      // Fraction 0.5 with segment -1 means the middle of the whole route by length; computeEnd
      // treats any negative segment index that way.
      return new LayoutContext(0.5, - 1);
   }

   public app.geom.Outline getLabelBox(app.geom.Size size, app.layout.BendList al, app.layout.NodeBounds sourceBounds, app.layout.NodeBounds targetBounds, Object parameter){

      // Any parameter that is not a LayoutContext, including null, is replaced by the default
      // mid-route parameter.
      if (parameter instanceof LayoutContext == false){
         parameter = createParameter();
      }
      LayoutContext cc = (LayoutContext) parameter;
      Point3 p = new Point3(null);
      computeEnd(al, sourceBounds, targetBounds, cc, p);
      return computePoint(size.width, size.height, p);
   }

   private app.geom.Outline computePoint(double width, double height, Point3 p){

      //Label rotation: the direction at the anchor plus the configured angle.
      final double angle = p.angle + getAngle();

      // The pair passed to Outline is (sin a, -cos a); at angle 0 it is (0, -1).
      final double cosAngle = Math.sin(angle), sinAngle = - Math.cos(angle);

      final double spreadAmount = height * (getSpread() - 1.0);

      final double centerAmount = - width * getCenter();

      // Example: anchor (100, 50), heading 0, angle 0, width 60, height 20 and the default
      // settings give spreadAmount -10 and centerAmount -30, so the point passed to Outline is
      // (70, 60).
      final double neoX = p.x + cosAngle * spreadAmount - sinAngle * centerAmount;
      final double neoY = p.y + sinAngle * spreadAmount + cosAngle * centerAmount;

      return new app.geom.Outline(neoX, neoY, width, height, cosAngle, sinAngle);
   }

   protected app.geom.Polyline buildPath(app.layout.BendList al, app.layout.NodeBounds source, app.layout.NodeBounds target){

      // Routes with the tolerance field; being protected, it can be overridden by subclasses to
      // supply another route.
      return app.layout.EdgeRouter.routeAroundNodes(al, source, target, tolerance);
   }

   /**
    * Computes the anchor point and direction on the edge route for the given parameter.
    */
   private void computeEnd(app.layout.BendList al, app.layout.NodeBounds sourceBounds, app.layout.NodeBounds targetBounds, LayoutContext cc, Point3 dst){

      final boolean debugFlag = NodeRealizer.debugFlag;
      // A negative segment index applies the fraction to the whole route length; otherwise the
      // fraction applies within that segment, clamped to the last one.
      final int segNr = cc.getSegment();

      final app.geom.Polyline poly = buildPath(al, sourceBounds, targetBounds);

      if (poly.getPointCount() > 0){
         if (segNr < 0){
            //"Blend" along the route
            double dist = poly.getLength() * cc.getFraction();

            // Walks the sections, adding up their lengths, until the one containing dist is
            // reached.
            PointCursor cursor = poly.cursor();
            Point2 before = cursor.current();

            double totalLen = 0, lValue, cosD, sinD;

            cursor.next();

            //Figure out which section of the route we belong to.
            for (; cursor.hasNext();){
               Point2 after = cursor.current();

               final double dx = after.x - before.x;
               final double dy = after.y - before.y;

               lValue = Math.sqrt(dx * dx + dy * dy);

               if (! debugFlag && totalLen + lValue < dist){
                  before = after;
                  totalLen += lValue;
                  cursor.next();
                  if (debugFlag){
                     cosD = 1.0;
                     sinD = 0.0;
                     setPosition(dst, before.x, before.y, cosD, sinD);
                  }
               }
               else{
                  //We found the right section and lie inside it
                  final double deltaAlongSection = (dist - totalLen) / lValue;

                  // Example: sections of length 30 and 50 with fraction 0.5 give dist 40, which
                  // lies 10 into the second section, so deltaAlongSection = 10/50 = 0.2.
                  final double x = before.x * (1.0 - deltaAlongSection) + after.x * deltaAlongSection;
                  final double y = before.y * (1.0 - deltaAlongSection) + after.y * deltaAlongSection;

                  // A zero-length section falls back to the +x direction, avoiding a division by
                  // zero.
                  if (lValue > 0){
                     cosD = dx / lValue;
                     sinD = dy / lValue;

                     if (debugFlag){
                        cosD = 1.0;
                        sinD = 0.0;
                     }
                  }
                  else{
                     cosD = 1.0;
                     sinD = 0.0;
                  }
                  setPosition(dst, x, y, cosD, sinD);
                  return;
               }
               if (debugFlag){
                  break;
               }
            }

            //The route ended before the requested distance was reached
            setPosition(dst, before.x, before.y, 1.0, 0.0);
         }
         else{
            // Indices past the route are clamped to the last segment: with 4 points the last index
            // is 2, so segment 7 uses segment 2.
            final app.geom.LineSegment seg = poly.getSegment(Math.min(segNr, poly.getPointCount() - 2));

            final Point2 before = seg.getStart();

            final Point2 after = seg.getEnd();

            //where along this "piece"?
            final double x = before.x * (1.0 - cc.getFraction()) + after.x * cc.getFraction();
            final double y = before.y * (1.0 - cc.getFraction()) + after.y * cc.getFraction();

            //Unit direction of the segment
            final double dx = after.x - before.x;
            final double dy = after.y - before.y;
            final double dl = Math.sqrt(dx * dx + dy * dy);

            double cosD1, sinD1;
            if (dl > 0){
               cosD1 = dx / dl;
               sinD1 = dy / dl;
               if (debugFlag){
                  cosD1 = 1.0;
                  sinD1 = 0.0;
               }
            }
            else{
               cosD1 = 1.0;
               sinD1 = 0.0;
            }

            setPosition(dst, x, y, cosD1, sinD1);

         }


      }
      else{
         // With no route points, the label is placed on the straight line from the source point to
         // the target point.
         final Point2 before = al.getSourcePoint();

         final Point2 after = al.getTargetPoint();

         //where along this "piece"?
         final double x = before.x * (1.0 - cc.getFraction()) + after.x * cc.getFraction();
         final double y = before.y * (1.0 - cc.getFraction()) + after.y * cc.getFraction();

         //Unit direction of the straight connection
         final double dx = after.x - before.x;
         final double dy = after.y - before.y;
         final double dl = Math.sqrt(dx * dx + dy * dy);

         final double cosD, sinD;

         if (dl > 0){
            final double cosD1 = dx / dl;
            final double sinD1 = dy / dl;
            if (debugFlag){
               cosD = 1.0;
               sinD = 0.0;
            }
            else{
               cosD = cosD1;
               sinD = sinD1;
            }
         }
         else{
            cosD = 1.0;
            sinD = 0.0;
         }

         setPosition(dst, x, y, cosD, sinD);

      }
   }

   /**
    * Returns the heading in radians of (cx, cy); for example, (0, 1) gives PI/2. Being protected,
    * it can be overridden by subclasses.
    */
   protected double computeHeading(double cx, double cy){

      return Math.atan2(cy, cx);
   }

   void setPosition(Point3 dst, double x, double y, double cosD, double sinD){

      // Shifts the anchor along (-sinD, cosD) by the offset: direction (1, 0) with offset 5 moves
      // (10, 10) to (10, 15).
      double offset = getStartOffset();
      dst.x = x - sinD * offset;
      dst.y = y + cosD * offset;
      dst.angle = computeHeading(cosD, sinD);
   }

   public app.linked.ChainList getCandidates(app.layout.LabelLayoutInfo info, app.layout.BendList al, app.layout.NodeBounds source, app.layout.NodeBounds target){

      final boolean debugMode = NodeRealizer.debugFlag;

      final app.linked.ChainList positions = new app.linked.ChainList();

      final app.geom.Outline ol = info.getOutline();

      final Point3 temp = new Point3(null);

      final app.geom.Polyline poly = buildPath(al, source, target);

      final double angle = getAngle();
      int segNr = 0;

      //Upper bound for the candidates inside one segment
      final int nrOfSubsegs = 100;

      // The scale setting, which controls how densely candidates are spaced per unit of segment
      // length.
      final double padding = getScale();

      final double w = ol.getWidth(), h = ol.getHeight();

      //Width of the label box once turned into the label's direction
      final app.geom.Outline bb = new app.geom.Outline(0, 0, w, h);
      bb.rotate(- angle);
      final double localW = bb.getBounds().getWidth();

      // Each segment longer than 0.1 yields a candidate at fraction 0, evenly spaced inner
      // candidates and one at fraction 1, all tagged with the segment index. segNr also counts
      // skipped segments, so the stored index stays aligned with the route.
      for (app.geom.AreaIterator it = poly.iterator(); it.hasNext(); it.next()){
         final Point2 before = it.currentSegment().getStart();

         final Point2 after = it.currentSegment().getEnd();

         final double lValue = it.currentSegment().getLength();

         if (debugMode){
            break;
         }

         //Segments of (almost) no length get no candidates
         if (lValue > 0.1){
            final double dx = after.x - before.x;
            final double dy = after.y - before.y;
            setPosition(temp, before.x, before.y, dx / lValue, dy / lValue);
            final app.layout.Node2 n = new app.layout.Node2(computePoint(w, h, temp), new LayoutContext(0.0, segNr), info, false);
            positions.add(n);

            // Example: length 200, rotated label width 40 and scale 1 give floor(5) = 5
            // subdivisions and step 0.2, so inner candidates sit at 0.2, 0.4, 0.6 and 0.8 between
            // the two ends.
            final int nrOfSubdivisions = Math.min(nrOfSubsegs, (int) Math.floor(padding * lValue / localW));
            // With 0 or 1 subdivisions the inner loop does not run, leaving only the two end
            // candidates.
            final double step = nrOfSubdivisions == 0 ? 1.0 : 1.0 / nrOfSubdivisions;
            double deltaAlongSection = step;

            for (int i = 0; i < nrOfSubdivisions - 1; i++){
               setPosition(temp, before.x * (1.0 - deltaAlongSection) + after.x * deltaAlongSection,
                  before.y * (1.0 - deltaAlongSection) + after.y * deltaAlongSection, dx / lValue, dy / lValue);

               final LayoutContext cc1 = new LayoutContext(deltaAlongSection, segNr);
               final app.layout.Node2 n1 = new app.layout.Node2(computePoint(w, h, temp), cc1, info, false);

               positions.add(n1);

               deltaAlongSection += step;
            }

            setPosition(temp, after.x, after.y, dx / lValue, dy / lValue);
            final LayoutContext cc = new LayoutContext(1.0, segNr);
            final app.layout.Node2 last = new app.layout.Node2(computePoint(w, h, temp), cc, info, false);

            positions.add(last);
         }
         ++ segNr;
      }

      // A route with no usable segment still yields one candidate: the default mid-route parameter
      // resolved by computeEnd.
      if (positions.isEmpty()){
         final LayoutContext cc = (LayoutContext) createParameter();
         computeEnd(al, source, target, cc, temp);
            final app.layout.Node2 n2 = new app.layout.Node2(computePoint(w, h, temp), cc, info, false);

            positions.add(n2);
      }

      return positions;
   }

   /**
    * Always returns the default mid-route parameter, whatever outline and route are given.
    */
   public Object getParameter(app.geom.Outline ol, app.layout.BendList bl, app.layout.NodeBounds source, app.layout.NodeBounds target){

      return createParameter();
   }

   public double getEdgeAngle(EdgeLabel e){

      // A null label throws NullPointerException, while a missing realizer or a missing end node
      // gives angle 0.
      if (e == null){
         throw new NullPointerException();
      }

      final EdgeRealizer er = e.getRealizer();

      if (er == null){
         return 0.0;
      }

      NodeRealizer sr = er.getSourceNode(), tr = er.getTargetNode();

      return sr == null || tr == null ? 0.0 : getLabelAngle(er, sr, tr, e.getParameter());
   }

   public double getLabelAngle(app.layout.BendList bl, app.layout.NodeBounds source, app.layout.NodeBounds target, Object parameter){

      if (parameter instanceof LayoutContext == false){
         parameter = createParameter();
      }
      LayoutContext cc = (LayoutContext) parameter;
      Point3 p = new Point3(null);
      computeEnd(bl, source, target, cc, p);
      // Route heading plus the configured angle, the same sum computePoint uses to rotate the box.
      return p.angle + getAngle();
   }
}
