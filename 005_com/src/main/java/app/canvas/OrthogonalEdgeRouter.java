/*
 * Snaps the bounds of nodes being resized in a DrawingView to the sizes and borders of the other
 * visible nodes. layout must run first: it records the drag origin, the resized nodes and their
 * bounds provider, sorts the widths and heights of the other nodes into two sweep lists and turns
 * their borders into snap lines. snapPoint then works out how the dragged point moves each border
 * and the size for the given handle type. It collects size hits from the sweep lists and border
 * hits from the snap lines, and passes them to snapTo. detach drops all of this state, so layout
 * has to run again before the next snap.
 */
package app.canvas;

import app.geom.Point2;
import app.geom.Size;
import app.graph.Node2;
import app.graph.NodePredicate;
import app.util.ListSorter;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Snaps the bounds of resized nodes to the sizes of the other nodes in the view
 * and to the borders of these nodes.
 * </p>
 */
public class OrthogonalEdgeRouter extends Connector {
  /**
   * The nodes being resized; snapPoint walks them and asks bounds for each one's current box.
   */
  private Collection nodes;
  
  /**
   * Widths of the other visible nodes in ascending order, one SweepEntry per distinct width; it is
   * filled together with verticalSweep, so both are empty or both are not.
   */
  private app.util.SortedList horizontalSweep;
  
  /**
   * Heights of the other visible nodes, kept the same way as horizontalSweep.
   */
  private app.util.SortedList verticalSweep;
  
  /**
   * Supplies the current box of each resized node through get; snapPoint casts the result to
   * Rectangle2D.Double and skips nodes for which it is null.
   */
  private NodePredicate bounds;

  /**
   * Creates a new instance without a view.
   */
  public OrthogonalEdgeRouter() {
    this(null);
  }

  /**
   * Creates a new instance for the specified view.
   */
  public OrthogonalEdgeRouter(final DrawingView view) {
    super(view);
  }

  /**
   * Removes all data that is required to perform the snapping.
   */
  public void detach() {
    super.detach();
    // snapPoint reads horizontalSweep without a null check, so after this layout must run again
    // before snapping.
    this.nodes = null;
    this.horizontalSweep = null;
    this.verticalSweep = null;
    this.bounds = null;
    this.segments = null;
  }

  /**
   * Initializes all necessary data to perform the snapping for the specified 
   * element set and
   * a provider for their bounding boxes.
   */
  public void layout(final Point2 sourcePoint, final Collection nodes, final NodePredicate bounds) {
    // The origin is the point that snapPoint measures dx and dy from.
    this.setOrigin(sourcePoint);
    
    final DrawingView view = this.getView();
    
    this.attach();
    this.nodes = nodes;
    this.bounds = bounds;
    this.verticalSweep = new app.util.SortedList();
    this.horizontalSweep = new app.util.SortedList();
    // The set drops duplicate resized nodes, so the capacity below counts each of them once.
    final Collection nos = new HashSet(nodes);
    final ArrayList elements = new ArrayList(
        view.getGraph().nodeCount() - nos.size());
    // Only the nodes placed in elements feed the sweep lists and snap lines; the resized nodes
    // themselves are passed separately.
    this.collectOthers(nodes, elements);
    for (final Iterator it = elements.iterator(); it.hasNext();) {
      final Node2 element = (Node2) it.next();
      final Settings layout = view.getGraph().getSettings(element);
      // Nodes that fail intersectsView give neither a size target nor border targets.
      if (!this.intersectsView(layout)) {
        continue;
      }
      this.addSweepEntry(element, layout.getWidth(), horizontalSweep);
      this.addSweepEntry(element, layout.getHeight(), verticalSweep);
    }

    // Segments come from the same element list and the same view test, so size and border targets
    // share one set of nodes.
    this.segments = this.collectSegments(elements);
  }
    
  /**
   * Builds up a list of the snap lines of all the specified nodes.
   */
  protected List collectSegments(final Collection elements) {
    final ArrayList segments = new ArrayList();
    for (final Iterator eit = elements.iterator(); eit.hasNext();) {
      addSegments((Node2) eit.next(), segments);
    }

    return segments;
  }

  /**
   * Adds the snap lines of the specified node to the specified collection
   * if the node is in view.
   */
  protected void addSegments(final Node2 node, final Collection segments) {
    final Settings layout = this.getView().getGraph().getSettings(node);
    if (!this.intersectsView(layout)) {
      return;
    }

    this.addNodeSegments(layout, segments);
  }

  /**
   * Adds the horizontal and vertical snap lines along the borders of the specified
   * layout to the specified collection.
   */
  protected void addNodeSegments(final Settings layout, final Collection segments) {
    // Each node yields eight lines: horizontal ones (orientation 0) on its top and bottom borders
    // and vertical ones (orientation 1) on its left and right borders. snapPoint matches type 1
    // against the moving top border, 2 against the bottom, 4 against the left and 8 against the
    // right.
    final double x = layout.getCenterX();
    final double y = layout.getY();
    // Top border as type 1 with no extent given, so a resized top can align with this top.
    segments.add(new SnapLine((byte) 0, (byte) 1, new Point2(x, y), null, 1));
    final double y2 = y + layout.getHeight();
    // Bottom border as type 2 with no extent given, so bottoms can align.
    segments.add(new SnapLine((byte) 0, (byte) 2, new Point2(x, y2), null, 1));
    final double w = layout.getWidth();
    final double x1 = layout.getX();
    final double x2 = x1 + w;
    // Top border as type 2 limited to x1..x2, so a resized bottom can meet this top only where the
    // two overlap horizontally.
    segments.add(new SnapLine((byte) 0, (byte) 2, new Point2(x, y), x1, x2, null, 1));
    // Bottom border as type 1 limited to x1..x2, so a resized top can meet this bottom.
    segments.add(new SnapLine((byte) 0, (byte) 1, new Point2(x, y2), x1, x2, null, 1));

    final double y1 = layout.getCenterY();
    // Left border as type 4 with no extent given, so left borders can align; the right border
    // below does the same for right borders.
    segments.add(new SnapLine((byte) 1, (byte) 4, new Point2(x1, y1), null, 1));
    segments.add(new SnapLine((byte) 1, (byte) 8, new Point2(x2, y1), null, 1));
    // Left border as type 8 limited to y..y2, so a resized right border can meet it; the next line
    // lets a resized left border meet the right border.
    segments.add(new SnapLine((byte) 1, (byte) 8, new Point2(x1, y1), y, y2, null, 1));
    segments.add(new SnapLine((byte) 1, (byte) 4, new Point2(x2, y1), y, y2, null, 1));
  }

  // adds the node to the entry of its size, creating the entry if there is none yet
  private void addSweepEntry(final Node2 node, final double size, final app.util.SortedList nodeSweep) {
    final SweepEntry dummy = new SweepEntry(size);
    // The code treats the returned cell as the last one ordered before size, or null when size
    // goes first, so an equal entry can only be the next cell. With entries 40 and 60, size 60
    // finds 40, sees 60 and reuses it; size 50 finds 40, sees 60 and inserts a new entry between
    // them.
    app.util.SortedList.Cell position = nodeSweep.findPredecessor(dummy);
    SweepEntry entry;
    if (position == null) {
      if (nodeSweep.size() == 0) {
        nodeSweep.add(dummy);
        entry = dummy;
      } else {
        entry = (SweepEntry) nodeSweep.firstCell().getValue();
        // When no cell precedes size, the first entry is reused if it has the same size; otherwise
        // a new entry goes in front.
        if (entry.position != size) {
          nodeSweep.insertBefore(nodeSweep.firstCell(), dummy);
          entry = dummy;
        }
      }
    } else if (position.next() == null ||
            ((SweepEntry) position.next().getValue()).position != size) {
      nodeSweep.insertAfter(position, dummy);
      entry = dummy;
    } else {
      entry = (SweepEntry) position.next().getValue();
    }
    // Nodes of equal size share one entry, kept in the order they were added.
    entry.members.add(node);
  }

  /**
   * Adjusts the given point so that the bounds of the resized nodes match the size
   * of another node or align with the border of another node.
   */
  public Point2 snapPoint(final Point2 q, final byte segmentType,
          final boolean isOrthogonal, final boolean isReflexive) {
    final Point2 origin = this.getOrigin();
    // Earlier hits are cleared first, even when q is returned unchanged below.
    this.clearHits();

    // Both sweep lists are empty, so there is no other visible node to snap to.
    if (this.horizontalSweep.size() == 0) {
      return q;
    }

    // For orthogonal segments, types 0, 2, 3 and 5, whose factors below change both width and
    // height, are not snapped; non-orthogonal calls map to -1 and pass this filter.
    switch (isOrthogonal ? (int) segmentType : -1) {
      case 0:
      case 2:
      case 3:
      case 5: {
        return q;
      }
    }

    final double dx = q.x - origin.x;
    final double dy = q.y - origin.y;

    // factors for the width, the height, the left and top border and the right and bottom border
    double csx;
    double csy;
    double cs1x;
    double cs1y;
    double cs3x;
    double cs3y;
    
    // For type 0 and dx = 10, the left border moves by 10 and the width shrinks by 10 while the
    // right border stays put; reflexive variants also move the opposite border in the other
    // direction.
    switch (segmentType) {
      case 0: {
        csx=-1;csy=-1;cs1x=1;cs1y=1;cs3x=0;cs3y=0;
        if (isReflexive) {
          cs3x = cs3y = -1;
        }
        break;
      }
      case 1: {
        csx=0;csy=-1;cs1x=0;cs1y=1;cs3x=0;cs3y=0;
        if (isReflexive) {
          cs3y = -1;
        }
        break;
      }
      case 2: {
        csx=1;csy=-1;cs1x=0;cs1y=1;cs3x=1;cs3y=0;
        if (isReflexive) {
          cs1x = cs3y = -1;
        }
        break;
      }
      case 3: {
        csx=-1;csy=1;cs1x=1;cs1y=0;cs3x=0;cs3y=1;
        if (isReflexive) {
          cs1y = cs3x = -1;
        }
        break;
      }
      case 4: {
        csx=0;csy=1;cs1x=0;cs1y=0;cs3x=0;cs3y=1;
        if (isReflexive) {
          cs1y = -1;
        }
        break;
      }
      case 5: {
        csx=1;csy=1;cs1x=0;cs1y=0;cs3x=1;cs3y=1;
        if (isReflexive) {
          cs1x = cs1y = -1;
        }
        break;
      }
      case 6: {
        csx=-1;csy=0;cs1x=1;cs1y=0;cs3x=0;cs3y=0;
        if (isReflexive) {
          cs3x = -1;
        }
        break;
      }
      case 7: {
        csx=1;csy=0;cs1x=0;cs1y=0;cs3x=1;cs3y=0;
        if (isReflexive) {
          cs1x = -1;
        }
        break;
      }
      default: {
        csx=0;csy=0;cs1x=0;cs1y=0;cs3x=0;cs3y=0;
        break;
      }
    }

    // Doubling the size factors fits the opposite border moving too: for type 0 with dx = 10 the
    // width changes by -20, the left border by +10 and the right border by -10.
    if (isReflexive) {
      csx *= 2;
      csy *= 2;
    }
    final double cx = csx * dx;
    final double cy = csy * dy;
    final double cx1 = cs1x * dx;
    final double cy1 = cs1y * dy;

    final List snapHits = new ArrayList(5);
    // Snap tolerance in graph units: getArrowSize divided by zoom, so a value of 10 at zoom 2
    // gives 5.
    final double outerSnapDistance = this.getArrowSize() / getView().getZoom();

    for (final Iterator nit = nodes.iterator(); nit.hasNext();) {
      final Node2 node = (Node2) nit.next();
      final Rectangle2D.Double box = (Rectangle2D.Double) this.bounds.get(node);
      if (box == null) {
        continue;
      }

      // The box as it would be after the drag; rx and by follow from the moved left and top plus
      // the new size.
      final double lx = box.getX() + cx1;
      final double width = box.width + cx;
      final double rx = lx + width;
      final double ty = box.getY() + cy1;
      final double height = box.height + cy;
      final double by = ty + height;

      // When the new width is within the tolerance of its minimum or maximum, the x factors are
      // set to zero, which turns off size and border snapping in x; height works the same.
      // Example: minimum width 30, tolerance 5, width 33 gives 28 < 30.
      final SizeConstraints maxSize = (getView().getGraph().getSettings(node)).getSizeConstraints();
      if (maxSize != null) {
        final Size minLimit = maxSize.getMinimumSize();
        if (minLimit != null) {
          if (width - outerSnapDistance < minLimit.width) {
            cs3x = cs1x = csx = 0;
          }
          if (height - outerSnapDistance < minLimit.height) {
            cs3y = cs1y = csy = 0;
          }
        }
        final Size maxLimit = maxSize.getMaximumSize();
        if (maxLimit != null) {
          if (width + outerSnapDistance > maxLimit.width) {
            cs3x = cs1x = csx = 0;
          }
          if (height + outerSnapDistance > maxLimit.height) {
            cs3y = cs1y = csy = 0;
          }
        }
      }

      // Multiplying by 1/csx turns a size difference into a move of q: with csx = -2, growing the
      // width by 6 moves q.x by -3.
      if (csx != 0) {
        final Element2 sh = buildSnap(node, 1 / csx, width, horizontalSweep, q.x, true);
        // Only hits with a positive weight are kept.
        if (sh.getWeight() > 0) {
            snapHits.add(sh);
        }
      }
      if (csy != 0) {
        final Element2 sh = buildSnap(node, 1 / csy, height, verticalSweep, q.y, false);
        if (sh.getWeight() > 0) {
          snapHits.add(sh);
        }
      }
      for (final Iterator sit = segments.iterator(); sit.hasNext();) {
        final SnapLine s = (SnapLine) sit.next();
        switch (s.getOrientation()) {
          case 1: {
            // A vertical type 4 line is compared with the left border when the vertical spans
            // overlap. Example: cs1x = 1, lx = 97, line at x 100, tolerance 8: d = 3, weight 5,
            // target q.x + 3.
            if (s.getType() == 4 && cs1x != 0) {
              if (s.getMin() < by && s.getMax() > ty) {
                final double d = s.getPoint().x - lx;
                if (Math.abs(d) < outerSnapDistance) {
                  snapHits.add(Element2.create(
                      outerSnapDistance - Math.abs(d),
                      s, true, q.x + (d * cs1x)));
                  // The segment has already produced a hit, so the loop moves on to the next
                  // segment.
                  continue;
                }
              }
            }
            // A type 8 line is compared with the right border, moved through cs3x.
            if (s.getType() == 8 && cs3x != 0) {
              if (s.getMin() < by && s.getMax() > ty) {
                final double d = s.getPoint().x - rx;
                if (Math.abs(d) < outerSnapDistance) {
                  snapHits.add(Element2.create(
                      outerSnapDistance - Math.abs(d),
                      s, true, q.x + (d * cs3x)));
                }
              }
            }
            break;
          }
          default: {
            // Horizontal lines: type 1 is compared with the top border when the horizontal spans
            // overlap; type 2 below is compared with the bottom border.
            if (s.getType() == 1 && cs1y != 0) {
              if (s.getMin() < rx && s.getMax() > lx) {
                final double d = s.getPoint().y - ty;
                if (Math.abs(d) < outerSnapDistance) {
                  snapHits.add(Element2.create(
                      outerSnapDistance - Math.abs(d),
                      s, false, q.y + (d * cs1y)));
                  continue;
                }
              }
            }
            if (s.getType() == 2 && cs3y != 0) {
              if (s.getMin() < rx && s.getMax() > lx) {
                final double d = s.getPoint().y - by;
                if (Math.abs(d) < outerSnapDistance) {
                  snapHits.add(Element2.create(
                      outerSnapDistance - Math.abs(d),
                      s, false, q.y + (d * cs3y)));
                }
              }
            }
          }
        }
      }
    }

    // All size and border hits of all resized nodes go to snapTo together.
    return this.snapTo(snapHits, q);
  }

  // snaps the given size to the closest size in the sweep list within the snap distance
  private Element2 buildSnap(final Node2 node, final double factor, final double dim,
          final app.util.SortedList nodeSweep, final double c, final boolean isX) {
    final double outerSnapDistance = this.getArrowSize() / getView().getZoom();
    final SweepEntry dummy = new SweepEntry(dim);
    // pos is the entry before dim or null, and nextPos is the one after it, or the first entry
    // when pos is null. Distances are signed differences from dim and are infinite when an entry
    // is missing.
    final app.util.SortedList.Cell pos = nodeSweep.findPredecessor(dummy);
    final app.util.SortedList.Cell nextPos = pos != null ? pos.next() : nodeSweep.firstCell();
    final double type0HitDistance = pos != null ?
      (((SweepEntry) pos.getValue()).position - dim) : Double.POSITIVE_INFINITY;
    final double type1HitDistance = nextPos != null ?
      (((SweepEntry) nextPos.getValue()).position - dim) : Double.POSITIVE_INFINITY;
    final double d;
    final SweepEntry entry;
    // The closer neighbour within the tolerance wins, and the predecessor wins a tie. With sizes
    // 40 and 60 and tolerance 10, dim 48 gives -8 and 12 and picks 40, while dim 52 gives -12 and
    // 8 and picks 60.
    if (Math.abs(type0HitDistance) < outerSnapDistance) {
      if (Math.abs(type1HitDistance) < Math.abs(type0HitDistance)) {
        d = type1HitDistance * factor;
        entry = (SweepEntry) nextPos.getValue();
      } else {
        d = type0HitDistance * factor;
        entry = (SweepEntry) pos.getValue();
      }
    } else if (Math.abs(type1HitDistance) < outerSnapDistance) {
      d = type1HitDistance * factor;
      entry = (SweepEntry) nextPos.getValue();
    } else {
      return Element2.NONE;
    }

    // Weight is 1 for an exact match and falls as |d| grows (d = 3 gives 0.25); the snapped
    // coordinate is c + d.
    return Element2.create(d != 0 ? 1 / (1 + Math.abs(d)) : 1,
      new OverlayShape() {
        // The overlay keeps the matched entry, the direction and the resized node, so it can paint
        // feedback later.
        private final SweepEntry hitEntry = entry;
        private final boolean horizontal = isX;
        private final Node2 hitNode = node;

        // Draws one arrow for each node of the matched size and one for the resized node, using
        // their settings at paint time.
        public void paint(final Graphics2D g) {
          final Overlay graph = OrthogonalEdgeRouter.this.getView().getGraph();
          g.setColor(OrthogonalEdgeRouter.this.getColor());
          for (final Iterator it = hitEntry.members.iterator(); it.hasNext();) {
            OrthogonalEdgeRouter.paintConnectorFor(OrthogonalEdgeRouter.this, g, 
              graph, (Node2) it.next(), horizontal);
          }
          OrthogonalEdgeRouter.paintConnectorFor(OrthogonalEdgeRouter.this,
            g, graph, hitNode, horizontal);
        }

        public Rectangle getBounds() {
          final Overlay graph = OrthogonalEdgeRouter.this.getView().getGraph();
          // The result covers the connector box of every arrow that paint draws.
          final Rectangle2D gb = new Rectangle2D.Double(0, 0, -1, -1);
          for (final Iterator it = hitEntry.members.iterator(); it.hasNext();) {
            app.geom.Orientation.union(gb, OrthogonalEdgeRouter.
              getConnectorBoundsFor(OrthogonalEdgeRouter.this,
                graph, (Node2) it.next(), horizontal), gb);
          }
          app.geom.Orientation.union(gb, OrthogonalEdgeRouter.
            getConnectorBoundsFor(OrthogonalEdgeRouter.this,
              graph, hitNode, horizontal), gb);
          return gb.getBounds();
        }
      }, isX, d + c);
  }

  private Rectangle2D getConnectorBounds(final Overlay layout, final Node2 node,
          final boolean horizontal) {
    final Settings nl = layout.getSettings(node);
    // A horizontal box spans the node's width and runs from 15 above to 10 below its top border,
    // which encloses the arrow drawn 5 above it in paintConnector.
    if (horizontal) {
      return new Line2D.Double(nl.getX(), nl.getY() - 15, nl.getX() + nl.getWidth(),
              nl.getY() + 10).getBounds2D();
    } else {
      return new Line2D.Double(nl.getX() - 15, nl.getY(), nl.getX() + 10,
              nl.getY() + nl.getHeight()).getBounds2D();
    }
  }

  private void paintConnector(final Graphics2D g, final Overlay layout, final Node2 node,
          final boolean horizontal) {
    final Settings nl = layout.getSettings(node);
    // Horizontal arrows run 5 above the top border across the width; vertical arrows run 5 left of
    // the left border down the height.
    if (horizontal) {
      this.drawArrow(g, nl.getX(), nl.getY() - 5, nl.getX() + nl.getWidth(),
              nl.getY() - 5);
    } else {
      this.drawArrow(g, nl.getX() - 5, nl.getY(), nl.getX() - 5,
              nl.getY() + nl.getHeight());
    }
  }

  /**
   * Static forwarders that the anonymous overlay shape in buildSnap calls to paint and measure
   * connectors.
   */
  static void paintConnectorFor(final OrthogonalEdgeRouter that, final Graphics2D g,
          final Overlay layout, final Node2 node,
          final boolean horizontal) {
    that.paintConnector(g, layout, node, horizontal);
  }

  static Rectangle2D getConnectorBoundsFor(final OrthogonalEdgeRouter that, final Overlay layout,
          final Node2 node, final boolean horizontal) {
    return that.getConnectorBounds(layout, node, horizontal);
  }

  /**
   * Snap lines of the other visible nodes, built by layout and cleared by detach.
   */
  private List segments;

  /**
   * The nodes that share one size in a sweep list.
   */
  private static final class SweepEntry implements Comparable {
    
    /**
     * The width or height this entry stands for; it is the only ordering key.
     */
    final double position;
    
    final ArrayList members = new ArrayList();

    SweepEntry(final double d) {
      this.position = d;
    }

    public int compareTo(final Object o) {
      final SweepEntry e = (SweepEntry) o;
      // Entries are ordered only by size, which keeps each sweep list sorted by width or height.
      return ListSorter.compare(this.position, e.position);
    }

    public String toString() {
      return "Entry{"
              + "nodes=" + this.members
              + ", size=" + this.position
              + '}';
    }
  }
}
