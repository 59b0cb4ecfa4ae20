/*
 * Compares two GeneralPaths segment by segment, using each segment's first point and its distance
 * to a fixed reference point. Both paths are transformed and flattened before the walk. The caller
 * supplies the two coordinate buffers, and every comparison overwrites them.
 */
package app.layout3;

import app.geometry.Point2;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.Comparator;

class PathComparator implements Comparator {
   private final AffineTransform transform;
   private final double[] coords1;
   private final double[] coords2;
   private final Point2 bounds;
   private final GraphEditor editor;

   PathComparator(GraphEditor editor, AffineTransform transform, double[] coords1, double[] coords2, Point2 bounds) {
      this.editor = editor;
      this.transform = transform;
      this.coords1 = coords1;
      this.coords2 = coords2;
      this.bounds = bounds;
   }

   public int compare(Object p1, Object p2) {
      boolean BREAK_TO_MAIN_OP = NodeRealizer.debugFlag;
      GeneralPath path1 = (GeneralPath) p1;
      GeneralPath path2 = (GeneralPath) p2;

      // Flatness 1.0 turns curves into line segments, and only coords[0] and coords[1] of each
      // segment are compared.
      PathIterator pathIterator1 = path1.getPathIterator(transform, 1.0);
      PathIterator pathIterator2 = path2.getPathIterator(transform, 1.0);
      boolean done;
      while (true) {
         if (!pathIterator1.isDone()) {
            done = pathIterator2.isDone();
            if (BREAK_TO_MAIN_OP) {
               break;
            }
            // the path with more segments sorts first
            if (done) {
               return -1;
            }

            pathIterator1.currentSegment(coords1);
            pathIterator2.currentSegment(coords2);
            // GraphEditor.distanceTo measures each point against bounds.x and bounds.y; at the
            // first differing step the nearer path sorts first.
            double dist1 = GraphEditor.distanceTo(editor, coords1[0], coords1[1], bounds.x, bounds.y);
            double dist2 = GraphEditor.distanceTo(editor, coords2[0], coords2[1], bounds.x, bounds.y);
            if (dist1 < dist2) {
               return -1;
            } else if (dist1 > dist2) {
               return 1;
            }

            pathIterator1.next();
            pathIterator2.next();
            if (!BREAK_TO_MAIN_OP) {
               continue;
            }
         }
         done = pathIterator2.isDone();
         break;
      }
      // If path2 still has segments after path1 ends, path1 sorts after it. For example, three
      // equal steps against five segments returns 1, and equal lengths and distances return 0.
      if (!done) {
         return 1;
      }
      return 0;
   }
}
