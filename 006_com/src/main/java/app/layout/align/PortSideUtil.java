package app.layout.align;

import app.layout.BooleanData;
import app.layout.LayoutGraph;
import app.layout.SlotPoint;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.Graph;
import app.geom.Point2;

import java.util.ArrayList;
import java.util.Collection;

/*
 * package-private(!) class for sharing code within the align package
 */
final class PortSideUtil {
  private PortSideUtil() {}

  /**
   * Returns the stored SlotPoints for the specified side.
   * The returned Collection is the original one stored in the graph,
   * so you should not modify it!
   */
  public static Collection getSides(Graph graph, Edge edge, boolean isSource) {
    DataProvider dp = graph.dataProvider(isSource ? 
        SlotPoint.SOURCE_SIDES_KEY : SlotPoint.TARGET_SIDES_KEY
        );
    // Returns null if no provider is registered for the side, as well as when the edge has no
    // entry.
    return dp != null ? (Collection)dp.get(edge) : null;
  }

  /**
   * Returns a copy of the stored SlotPoints for the specified side if it exists,
   * otherwise null.
   */
  public static Collection copySides(Graph graph, Edge edge, boolean isSource) {
    DataProvider dp = graph.dataProvider(isSource ? 
        SlotPoint.SOURCE_SIDES_KEY : SlotPoint.TARGET_SIDES_KEY
        );
    Collection points = dp != null ? (Collection)dp.get(edge) : null;
    // The copy is shallow, so the SlotPoints themselves are shared with the graph.
    if (points != null) points = new ArrayList(points);
    return points;
  }

  /**
   * If the source and the target SlotPoint of the edge may lie on a common side,
   * their side flags are changed so that they no longer share a side.
   * Missing SlotPoints are treated as allowing all sides.
   * Both collections are then refilled with the resulting SlotPoint.
   */
  public static void alignSides(LayoutGraph graph, Edge edge, Collection sourcePoints, Collection targetPoints) {
    // Edges that are not alignable leave both collections untouched, even when they are null.
    if (!edge.isAlignable()) return;
    // init source SlotPoint
    if (sourcePoints == null) sourcePoints = new ArrayList(1);
    // An empty or missing collection counts as 0xFF, which allows every side. Only the first
    // SlotPoint is used.
    SlotPoint source = sourcePoints.isEmpty() ? SlotPoint.ofMask(0xFF) : (SlotPoint)sourcePoints.iterator().next();
    // init target SlotPoint
    if (targetPoints == null) targetPoints = new ArrayList(1);
    SlotPoint target = targetPoints.isEmpty() ? SlotPoint.ofMask(0xFF) : (SlotPoint)targetPoints.iterator().next();
    // now do our job
    if (sharesSide(source, target)) {
      // both ports may lie on a common side => make their sides disjoint
      boolean[] sourceFlags = unpackSides(source.sides()), targetFlags = unpackSides(target.sides());
      // The port with more allowed sides gives up the shared ones, so the one with fewer keeps its
      // choice; on a tie the target gives them up.
      if (countSides(sourceFlags) > countSides(targetFlags)) {
        // select disjoint sides for source port
        for (int i = 0; i < targetFlags.length; i++) {
          if (sourceFlags[i] && targetFlags[i]) sourceFlags[i] = false;
        }
        // without a side left, the source port takes the side before the target's first side
        if (countSides(sourceFlags) == 0)
          for (int prev, i = 0; i < targetFlags.length; i++) {
            if (targetFlags[i]) {
              // Wraps around, so index 0 takes index 3.
              prev = (targetFlags.length + i - 1) % targetFlags.length;
              sourceFlags[prev] = true;
              targetFlags[prev] = false;
              break;
            }
          }
      } else {
        // select disjoint sides for target port
        for (int i = 0; i < sourceFlags.length; i++) {
          if (sourceFlags[i] && targetFlags[i]) targetFlags[i] = false;
        }
        // without a side left, the target port takes the side after the source's first side
        if (countSides(targetFlags) == 0)
          for (int next, i = 0; i < sourceFlags.length; i++) {
            if (sourceFlags[i]) {
              // Wraps around, so index 3 takes index 0.
              next = (i + 1) % sourceFlags.length;
              targetFlags[next] = true;
              sourceFlags[next] = false;
              break;
            }
          }
      }
      source = withSides(source, packSides(sourceFlags));
      target = withSides(target, packSides(targetFlags));
    }
    // clear and refill with new values
    sourcePoints.clear();
    sourcePoints.add(source);
    targetPoints.clear();
    targetPoints.add(target);
  }

  /**
   * Flag order 0..3 maps to bits 1, 4, 2, 8; unpackSides uses the same mapping, so the two are
   * exact inverses over these four bits.
   */
  private static int packSides(boolean[] flags) {
    int result = 0;
    if (flags[0]) result |= 1;
    if (flags[1]) result |= 4;
    if (flags[2]) result |= 2;
    if (flags[3]) result |= 8;
    return result;
  }

  private static boolean[] unpackSides(int value) {
    boolean[] result = new boolean[4];
    if ((value & 1) != 0) result[0] = true;
    if ((value & 4) != 0) result[1] = true;
    if ((value & 2) != 0) result[2] = true;
    if ((value & 8) != 0) result[3] = true;
    return result;
  }

  private static int countSides(boolean[] values) {
    int count = 0;
    for (int i = 0; i < values.length; i++) {
      if (values[i]) count++;
    }
    return count;
  }

  /**
   * Compares only the four side bits, not the higher bits of the 0xFF mask.
   */
  private static boolean sharesSide(SlotPoint sp1, SlotPoint sp2) {
    return sp1.has(1) && sp2.has(1) ||
           sp1.has(2) && sp2.has(2) ||
           sp1.has(4) && sp2.has(4) ||
           sp1.has(8) && sp2.has(8);
  }

  private static SlotPoint withSides(SlotPoint origSP, int sides) {
    // Keeps the fixed position and flags and changes only the sides.
    if (origSP.hasPosition()) {
      // constrain positions as well
      return SlotPoint.create(origSP.x(), origSP.y(), sides, origSP.flags());
    } else {
      return SlotPoint.create(sides, origSP.flags());
    }
  }


  /**
   * Collects the BooleanData defined for the given edge in the specified graph,
   * and creates a SlotPoint from the collected data.
   * If no suitable port data could be found in the graph, the collection specified
   * as parameter will get returned unchanged. Otherwise a SlotPoint is added
   * to this collection and the collection is finally also returned.
   * If no collection to fill has been passed in (by passing in <code>null</code>)
   * but port data has been collected, a new collection is created and returned
   * including the collected SlotPoint (otherwise the method returns <code>null</code> again).
   */
  public static Collection collectSides(LayoutGraph graph, Edge edge, Collection sides, boolean isSource) {
    BooleanData bd;
    if (isSource) {
      bd = BooleanData.fromSource(graph, edge);
      // The result of this call is not used.
      graph.pointsOf(edge).source();
    } else {
      bd = BooleanData.fromTarget(graph, edge);
      graph.pointsOf(edge).target();
    }
    if (bd != null) {
      SlotPoint sp = SlotPoint.of(bd);
      if (bd.hasPoint()) {
        // constrain positions as well
        Point2 constrainingPoint = isSource ? graph.pointsOf(edge).source() : graph.pointsOf(edge).target();
        sp = SlotPoint.create(constrainingPoint.x, constrainingPoint.y, sp.sides());
      }
      // A null collection is replaced only when a SlotPoint is added, so the method can still
      // return null.
      sides = sides != null ? sides : new ArrayList(1);
      sides.add(sp);
    }
    return sides;
  }
}
