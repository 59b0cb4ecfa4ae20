package app.layout3;

import app.geom.Point2;
import app.geom.Size;
import app.linked.DataProvider;
import app.linked.Node3;
import graph.transform.BalancedTree;
import graph.transform.SnapTreeNode;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Snaps moved or resized nodes to the sizes of other nodes and to segments
 * along the bounds of other nodes.
 * The widths and heights of the other nodes are kept in two sorted trees of
 * '{@link app.layout3.CoordinateBucket}'s, the segments in a list.
 */
public class SnapLines extends AbstractRouter
{
  /**
   * Root nodes being moved or resized; their bounds come from nodeBounds.
   */
  private Collection nodes;
  private DataProvider nodeBounds; // points 2 Rectangle2D.Double

  /**
   * Sorted by width; each bucket groups the nodes that share one width.
   */
  private BalancedTree xSnapLines; // binarySearchTree of CoordinateBucket
  /**
   * Bounds segments of all non-root nodes, tested against the intended bounds in snapPoint.
   */
  private List obstacles; // of SnapSegment

  private BalancedTree ySnapLines; // binarySearchTree of CoordinateBucket

  public SnapLines() {
    this(null);
  }

  public SnapLines(EditorView view) {
    super(view);
  }

  /**
   * Discards the collected snap data.
   * @see #updateSnapLines(Point2, java.util.Collection, DataProvider)
   */
  public void reset() {
    super.reset();

    nodes = null;

    xSnapLines = null;
    ySnapLines = null;

    nodeBounds = null;

    obstacles = null;
  }

  /**
   * Collects the snap data used by {@link #snapPoint(Point2, byte, boolean, boolean)}.
   * @param origin the reference point for the snapped points.
   * @param rootNodes the nodes whose bounds are snapped.
   * @param bounds provides the bounds of the root nodes as
   * <code>Rectangle2D.Double</code>.
   * @see #collectLines(Collection)
   */
  public void updateSnapLines(Point2 origin, Collection rootNodes,
                              DataProvider bounds) {
    boolean mode = NodeRealizer.debugFlag;
    prepare(origin);

    EditorView view = getView();
    clearLines();
    this.nodes = rootNodes;
    this.nodeBounds = bounds;
    ySnapLines = new BalancedTree();
    xSnapLines = new BalancedTree();
    // The list is sized for the non-root nodes. For example, 10 graph nodes and 3 distinct roots
    // reserve 7 slots. Duplicates in rootNodes are counted once through the set.
    HashSet set = new HashSet(rootNodes);
    ArrayList list = new ArrayList(view.getGraph().nodeCount() - set.size());
    collectNodes(rootNodes, list);
    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
      Node3 node = (Node3)iterator.next();
      NodeRealizer realizer = view.getGraph().getNodeRealizer(node);
      // Nodes for which isRouted is false add neither sizes nor segments.
      if (!isRouted(realizer)) {
        continue;
      }
      addSnapEntry(node, realizer.getWidth(), xSnapLines);
      addSnapEntry(node, realizer.getHeight(), ySnapLines);
      if (mode) {
        return;
      }
    }
    // Obstacles are collected from the same non-root list, so roots never snap to their own
    // borders.
    obstacles = collectLines(list);
  }

  protected List collectLines(Collection container) {
    boolean mode = NodeRealizer.debugFlag;
    ArrayList list = new ArrayList();
    for (Iterator iterator = container.iterator(); iterator.hasNext();) {
      Node3 node = (Node3)iterator.next();
      addNodeLines(node, list);
      if (mode) {
        break;
      }
    }
    return list;
  }

  protected void addNodeLines(Node3 node, Collection container) {
    NodeRealizer realizer = getView().getGraph().getNodeRealizer(node);
    if (!isRouted(realizer)) {
      return;
    }
    addBoundsLines(realizer, container);
  }

  /**
   * Adds eight segments per node. Four are point segments at the border centres (orientation 0 for
   * top and bottom, 1 for left and right). The other four span the whole border, with the side
   * flag set to the opposite side, so a node's bottom can meet this top and vice versa.
   */
  protected void addBoundsLines(NodeRealizer realizer, Collection container) {
    // segments through the horizontal center at the top and bottom border:
    double snapX;
    double left;
    double right;
    snapX = realizer.getCenterX();
    container.add(new SnapSegment((byte) 0,
                                  (byte) 1,
                                  new Point2(snapX, realizer.getY()),
                                  null, 1));
    container.add(new SnapSegment((byte) 0,
                                  (byte) 2,
                                  new Point2(snapX, realizer.getY() + realizer.getHeight()),
                                  null, 1));
    left = realizer.getX();
    right = left + realizer.getWidth();
    container.add(new SnapSegment((byte) 0,
                                  (byte) 2,
                                  new Point2(snapX, realizer.getY()),
                                  left, right, null, 1));
    container.add(new SnapSegment((byte) 0,
                                  (byte) 1,
                                  new Point2(snapX, realizer.getY() + realizer.getHeight()),
                                  left, right, null, 1));

    double snapY;
    double top;
    double bottom;
    // segments through the vertical center at the left and right border:
    snapY = realizer.getCenterY();
    container.add(new SnapSegment((byte) 1,
                                  (byte) 4,
                                  new Point2(realizer.getX(), snapY),
                                  null, 1));
    container.add(new SnapSegment((byte) 1,
                                  (byte) 8,
                                  new Point2(realizer.getX() + realizer.getWidth(), snapY),
                                  null, 1));
    top = realizer.getY();
    bottom = top + realizer.getHeight();
    container.add(new SnapSegment((byte) 1,
                                  (byte) 8,
                                  new Point2(realizer.getX(), snapY),
                                  top, bottom, null, 1));
    container.add(new SnapSegment((byte) 1,
                                  (byte) 4,
                                  new Point2(realizer.getX() + realizer.getWidth(), snapY),
                                  top, bottom, null, 1));
  }

  /**
   * Keeps one bucket per distinct size so that equal sizes share a snap line.
   */
  private void addSnapEntry(Node3 node, double size,
                            BalancedTree lines) {
    boolean mode = NodeRealizer.debugFlag;
    CoordinateBucket newEntry = new CoordinateBucket(size);
    // find returns the bucket at or below the size; null means the size is below every entry or
    // the tree is empty.
    SnapTreeNode existing = lines.find(newEntry);
    if (existing == null) {
      if (lines.size() == 0) {
        lines.add(newEntry);
        if (!mode) {
          newEntry.nodes.add(node);
          return;
        }
      }
      CoordinateBucket entry = (CoordinateBucket)lines.getRoot().getValue();
      // The root is checked for an equal size before inserting in front of it, so no duplicate
      // bucket is created.
      if (entry.coordinate == size) {
        // here the lines has a node with the same width (height)
        newEntry = entry; // modify 'entry' instead of 'newEntry'
        if (!mode) {
          newEntry.nodes.add(node);
          return;
        }
      }
      // smaller than all existing entries: insert before the first one
      lines.insert(lines.getRoot(), newEntry);
      if (!mode) {
        newEntry.nodes.add(node);
        return;
      }
    }
    // If the following bucket has exactly this size, the node joins it; otherwise a new bucket is
    // attached after the found one, keeping the tree sorted.
    if (existing.getNext() != null && ((CoordinateBucket)existing.getNext().getValue()).coordinate == size) {
      newEntry = (CoordinateBucket)existing.getNext().getValue();
      if (mode) {
        lines.attach(existing, newEntry);
      }
    }
    else {
      lines.attach(existing, newEntry);
    }
    newEntry.nodes.add(node);
  }

  /**
   * Determines the intended bounds for <code>nodeBounds</code> and snaps the
   * given point accordingly.
   * @see #updateSnapLines(Point2, java.util.Collection, DataProvider)
   */
  public Point2 snapPoint(Point2 point, byte modeLocator, boolean keepRatio,
                          boolean center) {
    boolean mode = NodeRealizer.debugFlag;
    Point2 origin = getOrigin();
    clearSnapState();
    if (xSnapLines.size() == 0) {
      // no sizes collected, nothing to snap to, so return the given point
      return point;
    }
    if (keepRatio) {
      switch (modeLocator) {
        case 0:
        case 2:
        case 3:
        case 5:
          return point;
      }
    }
    // relative coords:
    double zx = point.x - origin.x;
    double zy = point.y - origin.y;
    // factors of the size change (s), of the left/top shift (m) and of the
    // right/bottom shift (v) for the given handle:
    double sx;
    double sy;
    double mx;
    double my;
    double vx;
    double vy;
    switch (modeLocator) {
      case 0:
        sy = -1;
        sx = -1;
        mx = 1;
        my = 1;
        vx = center ? -1 : 0;
        vy = center ? -1 : 0;
        break;
      case 1:
        sy = -1;
        sx = 0;
        mx = 0;
        my = 1;
        vx = 0;
        vy = center ? -1 : 0;
        break;
      case 2:
        sy = -1;
        sx = 1;
        mx = center ? -1 : 0;
        my = 1;
        vx = 1;
        vy = center ? -1 : 0;
        break;
      case 3:
        sy = 1;
        sx = -1;
        mx = 1;
        my = center ? -1 : 0;
        vx = center ? -1 : 0;
        vy = 1;
        break;
      case 4:
        sy = 1;
        sx = 0;
        mx = 0;
        my = center ? -1 : 0;
        vx = 0;
        vy = 1;
        break;
      case 5:
        sy = 1;
        sx = 1;
        mx = center ? -1 : 0;
        my = center ? -1 : 0;
        vx = 1;
        vy = 1;
        break;
      case 6:
        sy = 0;
        sx = -1;
        mx = 1;
        my = 0;
        vx = center ? -1 : 0;
        vy = 0;
        break;
      case 7:
        sy = 0;
        sx = 1;
        mx = center ? -1 : 0;
        my = 0;
        vx = 1;
        vy = 0;
        break;
      default:
        sy = 0;
        sx = 0;
        my = 0;
        mx = 0;
        vy = 0;
        vx = 0;
    }
    // resizing around the center changes the size twice as much:
    if (center) {
      sx *= 2;
      sy *= 2;
    }
    double z2x = sx * zx;
    double z2y = sy * zy;
    double m2x = mx * zx;
    double m2y = my * zy;
    List mySnapList = new ArrayList(5);
    // The tolerance is given in view pixels. For example, a tolerance of 8 at zoom 2 allows 4
    // world units.
    double maxDist = getTolerance() / getView().getZoom();
    for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
      Node3 node = (Node3)iterator.next();
      Rectangle2D.Double bounds = null;
      try {
        bounds = (Rectangle2D.Double)nodeBounds.get(node);
        // The loop stops at the first node without bounds or whose provider throws, so later nodes
        // are not snapped either.
        if(bounds == null && !mode) break;
      }
      catch (Exception ex) {
        break;
      }
      double minX = bounds.getX() + m2x;
      double width = bounds.width + z2x;
      double maxX = minX + width;

      double minY = bounds.getY() + m2y;
      double height = bounds.height + z2y;
      double maxY = minY + height;
      // take care that the size of the node does not become smaller than
      // the nodeRealizer's minimal size(if there is any):
      NodeLabelModel owner = getView().getGraph().getNodeRealizer(node).asPanel();
      if (owner != null) {
        Size capsuledSize = owner.getMinSize();
        if (capsuledSize != null) {
          // When snapping could cross the min or max size, that axis is disabled completely. The
          // factors stay zero for all later nodes in the loop.
          if (width - maxDist < capsuledSize.width) {
            vx = mx = sx = 0;
          }
          if (height - maxDist < capsuledSize.height) {
            vy = my = sy = 0;
          }
        }
        // take care that the size of the node does not become greater than
        // the nodeRealizer's maximal size(if there is any):
        capsuledSize = owner.getMaxSize();
        if (capsuledSize != null) {
          if (width + maxDist > capsuledSize.width) {
            vx = mx = sx = 0;
          }

          if (height + maxDist > capsuledSize.height) {
            vy = my = sy = 0;
          }
        }
      }
      if (sx != 0) {
        // 1 / sx converts a size difference into a point shift. With center set, sx is ±2, so a
        // width gap of 6 moves the point by 3.
        SnapResult result = findSnap(node, 1 / sx, width, xSnapLines, point.x, true);
        // Only snaps with a positive score are kept; SnapResult.NONE is presumably not positive.
        if (result.distance() > 0) {
          mySnapList.add(result);
        }
      }
      if (sy != 0) {
        SnapResult result = findSnap(node, 1 / sy, height, ySnapLines, point.y, false);
        if (result.distance() > 0) {
          mySnapList.add(result);
        }
      }
      // check snapping to obstacle nodes:
      for (Iterator obs = obstacles.iterator(); obs.hasNext();) {
        SnapSegment snap = (SnapSegment)obs.next();
        if (snap.getOrientation() == 1) {
          if (snap.getSide() == 4) {
            // snap to the left side of the intended node:
            if (mx != 0 && snap.getMin() < maxY && snap.getMax() > minY) {
              double dist = snap.getPoint().x - minX;
              if (Math.abs(dist) < maxDist) {
                // Score is the remaining tolerance. For example, a distance of 1 with a tolerance
                // of 4 scores 3.
                mySnapList.add(SnapResult.of(maxDist - Math.abs(dist), snap, true, point.x + dist*mx));
              }
            }
          }
          else if (snap.getSide() == 8) {
            // snap to the right side of the intended node:
            if (vx != 0 && snap.getMin() < maxY && snap.getMax() > minY) {
              double dist = snap.getPoint().x - maxX;
              if (Math.abs(dist) < maxDist) {
                mySnapList.add(SnapResult.of(maxDist - Math.abs(dist), snap, true, point.x + dist*vx));
              }
            }
          }
        }
        else if (snap.getSide() == 1) {
          // snap to the top of the intended node:
          if (my != 0 && snap.getMin() < maxX && snap.getMax() > minX) {
            double dist = snap.getPoint().y - minY;
            if (Math.abs(dist) < maxDist) {
              mySnapList.add(SnapResult.of(maxDist - Math.abs(dist), snap, false, point.y + dist*my));
            }
          }
        }
        else if (snap.getSide() == 2) {
          // snap to the bottom of the intended node:
          if (vy != 0 && snap.getMin() < maxX && snap.getMax() > minX) {
            double dist = snap.getPoint().y - maxY;
            if (Math.abs(dist) < maxDist) {
              mySnapList.add(SnapResult.of(maxDist - Math.abs(dist), snap, false, point.y + dist*vy));
            }
          }
        }
      }
    }
    return chooseSnap(mySnapList, point);
  }

  /**
   * Finds the nearest size within tolerance among the neighbours of pivot. On a tie the lower
   * neighbour wins. The score is 1 / (1 + |shift|), or 1 for an exact match.
   */
  private SnapResult findSnap(Node3 node, double scale, double pivot, BalancedTree snaps, double sRef, boolean vertical) {
    boolean mode = NodeRealizer.debugFlag;
    double maxDist = getTolerance() / getView().getZoom();
    // binary search for the insertion point of the given pivot element in the tree:
    SnapTreeNode nearLower = snaps.find(new CoordinateBucket(pivot));
    // get the successor of this insertion point:
    SnapTreeNode nearUpper = nearLower != null ? nearLower.getNext() : snaps.getRoot();
    // calculate the difference to the lower and to the greater element
    // (use infinity if there is no such element):
    double distLower = nearLower != null ? ((CoordinateBucket)nearLower.getValue()).coordinate - pivot : Double.POSITIVE_INFINITY;
    double distUpper = nearUpper != null ? ((CoordinateBucket)nearUpper.getValue()).coordinate - pivot : Double.POSITIVE_INFINITY;
    double dist;
    CoordinateBucket entry;
    found:
    {
      if (Math.abs(distLower) < maxDist) {
        if (Math.abs(distUpper) < Math.abs(distLower)) {
          dist = distUpper * scale;
          entry = (CoordinateBucket)nearUpper.getValue();
          if (!mode) {
            break found;
          }
        }
        dist = distLower * scale;
        entry = (CoordinateBucket)nearLower.getValue();
        if (!mode) {
          break found;
        }
      }
      if (!(Math.abs(distUpper) < maxDist)) {
        return SnapResult.NONE;
      }
      dist = distUpper * scale;
      entry = (CoordinateBucket)nearUpper.getValue();
      if (mode) {
        return SnapResult.NONE;
      }
    }
    // the smaller the shift, the higher the score:
    return SnapResult.of(dist != 0 ? 1.0 / (1 + Math.abs(dist)) : 1, new SnapLinePainter(this, entry, vertical, node), vertical, dist + sRef);
  }

  /**
   * These bounds cover the line drawn 5 units outside the node with a margin of 10. The vertical
   * flag selects a horizontal line above the node.
   */
  private Rectangle2D getSnapLineBounds(Graph graph, Node3 node, boolean vertical) {
    Line2D line;
    NodeRealizer owner = graph.getNodeRealizer(node);
    if (vertical) {
      double y = owner.getY();
      line = new Line2D.Double(owner.getX(), y - 5 - 10, owner.getX() + owner.getWidth(), y + 10);
      if (!NodeRealizer.debugFlag) {
        return line.getBounds2D();
      }
    }
    double x = owner.getX();
    line = new Line2D.Double(x - 5 - 10, owner.getY(), x + 10, owner.getY() + owner.getHeight());
    return line.getBounds2D();
  }

  private void paintSnapLine(Graphics2D gfx, Graph graph, Node3 node, boolean vertical) {
    NodeRealizer owner = graph.getNodeRealizer(node);
    if (vertical) {
      double y = owner.getY() - 5;
      drawLine(gfx, owner.getX(), y, owner.getX() + owner.getWidth(), y);
      if (!NodeRealizer.debugFlag) {
        return;
      }
    }
    double x = owner.getX() - 5;
    drawLine(gfx, x, owner.getY(), x, owner.getY() + owner.getHeight());
  }

  static void paintSnapLineOf(SnapLines snapLines, Graphics2D gfx, Graph graph, Node3 node, boolean vertical) {
    snapLines.paintSnapLine(gfx, graph, node, vertical);
  }

  static Rectangle2D snapBoundsOf(SnapLines snapLines, Graph graph, Node3 node, boolean vertical) {
    return snapLines.getSnapLineBounds(graph, node, vertical);
  }
}
