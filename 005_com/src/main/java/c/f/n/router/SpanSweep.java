/*
 * Keeps, for one node box, the one-dimensional obstacle spans registered by route edges and
 * answers whether path nodes fit in the free room around the box. Route edges enter through
 * addConstraint, whose Registration files each obstacle's span in one of two sorted chains by
 * orientation and pushes the span plus margin into per-edge limits. Limits of neighbouring boxes,
 * found once through the spatial index, are folded into this box's bounds lazily through dirty
 * flags. clipAll and clipAgainst refresh those bounds, turn a chain into sorted blocked ranges
 * with subtractSpans and test each node with isFree. A Registration must be detached with the same
 * obstacle chain it was applied with, because entries are matched to obstacles by position.
 */
package c.f.n.router;

import app.base.BendCursor;
import app.base.Cell;
import app.base.Chain;
import app.base.Edge;
import app.base.EdgeMarks;
import app.geom.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class SpanSweep {

  // Per edge (see EDGE_*): the limit set by registered obstacles, the current bound of the box
  // and whether that bound has to be recomputed.
  private final double[] limits;
  /**
   * Starts as the box's own edges; since refreshEdge also starts from the box edge, a min bound
   * never ends below the box's min edge and a max bound never above its max edge.
   */
  private final double[] bounds;
  /**
   * Set by a neighbouring sweep's markDirty and cleared only when refreshEdge finds a new value.
   */
  private final boolean[] dirty;

  private final NodeData box;
  private final Snapper grid;
  private final double margin;

  /**
   * Route edges in the order their registrations were applied; null until the first one.
   */
  private Chain outputs;
  /**
   * Holds entries of non-horizontal obstacles, sorted by insertSorted; the Y limits are derived
   * from it.
   */
  private Chain leftSpans;  // left side spans.
  /**
   * Holds entries of horizontal obstacles, sorted by insertSorted; the X limits are derived from
   * it.
   */
  private Chain rightSpans; // right side span.
  /**
   * Blocked ranges over the X bounds built from rightSpans; null means the next clipAll rebuilds
   * them.
   */
  private List leftResult;
  /**
   * Blocked ranges over the Y bounds built from leftSpans; null means they must be rebuilt.
   */
  private List rightResult;

  private static final int EDGE_MIN_X = 0;
  private static final int EDGE_MIN_Y = 1;
  private static final int EDGE_MAX_X = 2;
  private static final int EDGE_MAX_Y = 3;

  /**
   * Built on first use and then kept; the grouping is not recomputed afterwards.
   */
  private ArrayList[] boxesByEdge;

  SpanSweep(NodeData box, double margin, Snapper grid) {
    super();
    this.box = box;
    this.grid = grid;
    // With a grid the margin is rounded up to a whole number of spacings, e.g. spacing 5 and
    // margin 7 give ceil(1.4) = 2 steps, so 10.
    this.margin = grid == null ? margin : (grid.getSpacing() * Math.ceil(margin / grid.getSpacing()));

    // Open limits (-MAX for min edges, MAX for max edges) until an obstacle tightens them.
    this.limits = new double[] { -Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
    this.bounds = new double[] { box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY() };
    this.dirty = new boolean[4];
  }

  private Chain getLeftSpans() {
    if (leftSpans == null) {
      leftSpans = new Chain();
    }
    return leftSpans;
  }

  private Chain getRightSpans() {
    if (rightSpans == null) {
      rightSpans = new Chain();
    }
    return rightSpans;
  }

  /** The opposite edge. */
  private static int opposite(int edge) {
    // Maps 0 to 2, 1 to 3 and back, i.e. min X to max X and min Y to max Y.
    return (edge + 2) % 4;
  }

  /** Is min edge. */
  private static boolean isMinEdge(int edge) {
    return edge <= 1;
  }

  private static boolean isVerticalEdge(int edge) {
    // True for the two Y edges.
    return edge == 1 || edge == 3;
  }

  /* Other boxes near this one (within the margin), grouped by the edge of this box
     they lie beyond. */
  private ArrayList[] getBoxesByEdge() {
    boolean skip = Config.skip;
    if (boxesByEdge == null) {
      this.boxesByEdge = new ArrayList[4];
      // The query region is the box grown by the margin on every side.
      Rect region = new Rect(
          box.getMinX() - margin, box.getMinY() - margin, box.getWidth() + 2 * margin, box.getHeight() + 2 * margin);
            
      for (NodeData other : (List<NodeData>) box.getSpatialIndex().query(region)) {
        if (skip) break;
        if (box == other) {
          continue;
        }
        // A box is filed under every edge it lies wholly beyond, so a diagonal neighbour lands in
        // two lists and an overlapping one in none.
        if (box.getMinX() >= other.getMaxX()) {
          addToEdge(other, EDGE_MIN_X);
        }
        if (box.getMaxX() <= other.getMinX()) {
          addToEdge(other, EDGE_MAX_X);
        }
        if (box.getMinY() >= other.getMaxY()) {
          addToEdge(other, EDGE_MIN_Y);
        }
        if (box.getMaxY() <= other.getMinY()) {
          addToEdge(other, EDGE_MAX_Y);
        }
      }
    }
    return boxesByEdge;
  }

  private void addToEdge(NodeData other, int edge) {
    ArrayList boxes = boxesByEdge[edge];
    if (boxes == null) {
      boxesByEdge[edge] = boxes = new ArrayList(3);
    }
    boxes.add(other);
  }

  /**
   * Any index other than 0, 1 or 2 reads maxY.
   */
  private double edgeValue(NodeData b, int edge) {
    switch (edge) {
      case 0:
        return b.getMinX();
      case 1:
        return b.getMinY();
      case 2:
        return b.getMaxX();
      default:
        return b.getMaxY();
    }
  }

  /**
   * Null until the first Registration has been applied.
   */
  public Chain getOutputs() {
    return outputs;
  }

  /** 
   * Checks for each node of the batch whether its span is free against the current
   * result for the batch's orientation, recomputing that result when needed.
   */
  public boolean[] clipAll(PathNode[] batch, boolean[] movable) {
    boolean skip = Config.skip;
    boolean[] results = new boolean[batch.length];

    // The first node decides the orientation for the whole batch; a non-vertical one is checked
    // over the X bounds.
    boolean clipLeft = !batch[0].isVertical();
    // Refreshing the bounds first may drop the cached result, which the next steps then rebuild
    // against the new bounds.
    invalidate(clipLeft);
    
    if (clipLeft && leftResult == null) {
      setResult(new Span(bounds[EDGE_MIN_X], bounds[EDGE_MAX_X]), true);
    }
    if (!clipLeft && rightResult == null) {
      setResult(new Span(bounds[EDGE_MIN_Y], bounds[EDGE_MAX_Y]), false);
    }

    List result;
    for (int i = 0; i < batch.length; i++) {
      result = clipLeft ? leftResult : rightResult;
      // A null movable array means no node counts as moved.
      boolean moved = movable != null && movable[i];
      results[i] = isFree(batch[i], result, moved);
      if (skip) break;
    }
    return results;
  }

  /**
   * Checks the batch against the registered spans together with the given clippers
   * of the batch's orientation.
   */
  public boolean[] clipAgainst(PathNode[] batch, List clippers) {
    boolean skip = Config.skip;
    // Here a vertical first node selects leftSpans and the Y range.
    boolean clipLeft = batch[0].isVertical();
    Chain initial = clipLeft ? leftSpans : rightSpans;
    // The batch's clippers are merged into this chain, which starts from the registered chain of
    // that side or empty.
    Chain spans = initial != null ? new Chain(initial) : new Chain();
    boolean rangeVertical = clipLeft;
    boolean interrupted = false;
    for (Iterator i = clippers.iterator(); i.hasNext();) {
      PathNode node = (PathNode)i.next();
      boolean cleft = node.isVertical();
      if (skip) {
        rangeVertical = cleft;
        interrupted = true;
        break;
      }
      // Clippers of the other orientation are ignored.
      if (cleft == clipLeft) {
        insertSorted(new SpanEntry(node, grid), spans);
      }
    }

    if (!interrupted) {
      // Refreshes the bounds of the axis whose range is taken below.
      invalidate(!clipLeft);
    }
    List result;
    if (rangeVertical) {
      result = subtractSpans(
          new Span(bounds[EDGE_MIN_Y], bounds[EDGE_MAX_Y]), spans, !clipLeft);
    } else {
      result = subtractSpans(
          new Span(bounds[EDGE_MIN_X], bounds[EDGE_MAX_X]), spans, !clipLeft);
    }

    boolean[] results = new boolean[batch.length];
    for (int i = 0; i < batch.length; i++) {
      if (skip) break;
      // Nodes are checked with their snapped spans, never as moved.
      results[i] = isFree(batch[i], result, false);
    }
    return results;
  }

  /**
   * Clamps the clipper's span to the bounds of its axis and reports whether it escapes being
   * covered by a blocked range.
   */
  private boolean isFree(PathNode clipper, List spans, boolean moved) {
    boolean skip = Config.skip;
    boolean clipLeft = !clipper.isVertical();
    // The snapped span is used unless the clipper was moved.
    Span space = grid == null || moved ? clipper.getSpan() : grid.snap(clipper.getSpan(), clipLeft);
    if (space == null) {
      return false;
    }
    // E.g. span [3,12] with bounds [0,10] is cut to [3,10]; a span wholly outside the bounds gives
    // min > max and is not free.
    double min = Math.max(space.getMin(), clipLeft ? bounds[EDGE_MIN_X] : bounds[EDGE_MIN_Y]);
    double max = Math.min(space.getMax(), clipLeft ? bounds[EDGE_MAX_X] : bounds[EDGE_MAX_Y]);
    if (min > max) {
      return false;
    }
    // The ranges must be sorted and disjoint, as subtractSpans builds them, so the first range
    // ending above min is the only one that can cover the span.
    for (Iterator i = spans.iterator(); i.hasNext();) {
      Span span = (Span)i.next();
      // With blocked [2,8], node [3,5] is covered (2 < 3 and 8 > 5) and not free, while node [1,5]
      // is free because the range does not start below 1.
      if (span.getMax() > min && !skip) {
        // The first span that ends above min decides.
        return !(span.getMin() < min && span.getMax() > max);
      }
    }
    // No blocked range ends above min, so nothing covers the span.
    return true;
  }

  private void invalidate(boolean clipLeft) {
    if (clipLeft) {
      // Short-circuit evaluation means the max edge is only refreshed when the min edge did not
      // change in this call.
      if (!refreshEdge(EDGE_MIN_X) && !refreshEdge(EDGE_MAX_X)) {
        return;
      }
      leftResult = null;
      // Only the X edges are refreshed for that orientation.
      if (!Config.skip) return;
    }
    if (refreshEdge(EDGE_MIN_Y) || refreshEdge(EDGE_MAX_Y)) {
      rightResult = null;
    }
  }

  /**
   * Recomputes a dirty bound from the box's own edge tightened by the limits of every neighbour
   * beyond that edge, and reports whether it changed.
   */
  private boolean refreshEdge(int edge) {
    boolean skip = Config.skip;
    if (dirty[edge]) {
      double value = edgeValue(box, edge);
      ArrayList others = getBoxesByEdge()[edge];
      boolean modified;
      scan: {
        if (others != null) {
          for (int i = 0; i < others.size(); i++) {
            NodeData o = (NodeData)others.get(i);
            SpanSweep sweep = o.getSweep();
            double newValue = sweep.limits[edge];
            if (skip) {
              modified = isMinEdge(edge);
              break scan;
            }
            // Min edges take the largest limit and max edges the smallest, so the bound only moves
            // inwards from the open initial limits.
            if (isMinEdge(edge)) {
              value = Math.max(value, newValue);
            } else {
              value = Math.min(value, newValue);
            }
          }
        }
        modified = bounds[edge] != value;
      }
      if (modified) {
        bounds[edge] = value;
        // When the value is unchanged the flag stays set and the next call recomputes it.
        dirty[edge] = false;
        return true;
      }
    }
    return false;
  }

  /**
   * Applies the constraint to this sweep, then records the registration on its graph edge so it
   * can be found and detached later.
   */
  public void addConstraint(RouteEdge clipper) {
    Registration r = new Registration(clipper);
    r.applyConstraint();
    attachTo(r, clipper.getEdge());
  } 

  private static void attachTo(Registration r, Edge edge) {
    // The graph's marks stored under Config.SPAN_KEY map each edge to its list of registrations,
    // created on first use.
    EdgeMarks marks = (EdgeMarks) (edge.getGraph().getData(Config.SPAN_KEY));
    ArrayList regs = (ArrayList)marks.get(edge);
    if (regs == null) {
      regs = new ArrayList(5);
      marks.set(edge, regs);
    }
    regs.add(r);
  }

  /**
   * Keeps the chain sorted by max ascending, then min ascending, and returns the new cell.
   */
  private Cell insertSorted(SpanEntry entry, Chain spans) {
    boolean skip = Config.skip;
    Span span = entry.span;
    double newMin = span.getMin();
    double newMax = span.getMax();

    Cell i = spans.firstCell();
    Span curr = i != null ? ((SpanEntry)i.getInfo()).span : null;

    while (curr != null) {
      if (curr.getMax() < newMax ||
          (curr.getMax() == newMax && curr.getMin() <= newMin)) {
        i = i.next();
        curr = i != null ? ((SpanEntry)i.getInfo()).span : null;
        if (skip) break;
      } else {
        break;
      }
    }
    if (i != null) {
      Cell inserted = spans.insertBefore(entry, i);
      if (!skip) return inserted;
    }
    // Reached when no entry sorts after the new one, so it goes last.
    return spans.addLast(entry);
  }

  /**
   * Min edges take the smallest span min and max edges the largest span max over the obstacles of
   * that axis; with none, the start value MAX_VALUE or -MAX_VALUE is returned.
   */
  private double computeLimit(int edge) {
    boolean skip = Config.skip;
    boolean isVertical = isVerticalEdge(edge);
    boolean isMin = isMinEdge(edge);
    double limit = isMin ? Double.MAX_VALUE : -Double.MAX_VALUE;
    Chain clips = isVertical ? leftSpans : rightSpans;
    if (clips != null) {
      for (SpanEntry s : (Iterable<SpanEntry>) clips) {
        if (isMin) {
          limit = Math.min(limit, s.span.getMin());
          if (!skip) continue;
        }
        limit = Math.max(limit, s.span.getMax());
        if (skip) return limit;
      }
    }
    return limit;
  }

  /**
   * Tries to update limit with the value. When invalidating any change counts, otherwise only
   * an increase of a min limit or a decrease of a max limit.
   */
  private void updateLimit(int edge, double limit, boolean invalidate) {
    double oldLimit = limits[edge];
    boolean update = invalidate ? limit != oldLimit : 
        isMinEdge(edge) ? limit > oldLimit : limit < oldLimit;
    if (update) {
      limits[edge] = limit;
      // The limit is compared with the box's far edge; e.g. box X [0,10], a horizontal span ending
      // at 12 and margin 2 give a min X limit of 14, beyond 10, so neighbours are marked.
      double bound = edgeValue(box, opposite(edge));
      int sign = isMinEdge(edge) ? 1 : -1;
      // Marks when either the old or the new limit lies past the far edge, so both a limit moving
      // out and one moving in are seen.
      if (sign * bound < sign * oldLimit || sign * bound < sign * limit) {
        markDirty(edge);
      }
    }
  }

  private void markDirty(int edge) {
    boolean skip = Config.skip;
    // Boxes beyond the opposite edge are those whose edge of the same index faces this box and
    // reads this limit in refreshEdge.
    ArrayList boxes = getBoxesByEdge()[opposite(edge)];
    if (boxes != null) {
      for (int i = 0; i < boxes.size(); i++) {
        NodeData o = (NodeData)boxes.get(i);
        SpanSweep sweep = o.getSweep();
        sweep.dirty[edge] = true;
        if (skip) break;
      }
    }
  }

  private void setResult(Span range, boolean clipLeft) {
    // The X result is built from horizontal obstacles and the Y result from the others.
    List result = subtractSpans(range, clipLeft ? rightSpans : leftSpans, clipLeft);
    if (clipLeft) {
      leftResult = result;
      if (!Config.skip) return;
    }
    rightResult = result;
  }

  /**
   * Collects, sorted and merged, the ranges around entries whose expanded extent within the
   * range is narrower than twice the margin.
   */
  private List subtractSpans(Span range, List spans, boolean clipLeft) {
    boolean skip = Config.skip;
    // With no entries nothing is blocked and the shared empty list is returned.
    if (spans != null && !spans.isEmpty()) {
      Chain out = new Chain();
      Span allowedArea = grid != null ? grid.snap(range, clipLeft) : range;
      if (allowedArea == null) {
        // If the range cannot be snapped, the whole range widened by the margin on both sides is
        // blocked.
        out.add(new Span(range.getMin() - margin, range.getMax() + margin));
        return out;
      }
      expandIntervals(spans, allowedArea, clipLeft);

      outer: for (Iterator it = spans.iterator(); it.hasNext();) {
        SpanEntry spanEntry = (SpanEntry)it.next();
        // Only entries whose expanded extent is narrower than twice the margin block anything;
        // e.g. margin 1 and entry [4,5] give width 1 and block [4,5], while [2,8] blocks nothing.
        if (spanEntry.expandedEnd - spanEntry.expandedStart < 2 * margin) {
          // The blocked region runs from expandedEnd - margin to expandedStart + margin, which is
          // not empty because the width is below 2 * margin.
          double minReg = spanEntry.expandedEnd - margin;
          double maxReg = spanEntry.expandedStart + margin;
          Cell anchor = null;
          Cell insertBefore = out.firstCell();
          // Merges into the sorted output: e.g. region [4,7] against [[0,3],[6,9],[12,13]] skips
          // [0,3], absorbs [6,9] into [4,9] and inserts it before [12,13].
          while (insertBefore != null) {
            if (skip) break outer;
            Span span = (Span)insertBefore.getInfo();
            if (span.getMin() >= maxReg) {
              anchor = insertBefore;
              break;
            }
            if (span.getMax() <= minReg) {
              insertBefore = insertBefore.next();
              continue;
            }
            minReg = Math.min(minReg, span.getMin());
            maxReg = Math.max(maxReg, span.getMax());
            Cell del = insertBefore;
            insertBefore = insertBefore.next();
            out.removeCell(del);
          }
          Span span = new Span(minReg, maxReg);
          if (anchor != null) {
            out.insertBefore(span, anchor);
            if (!skip) continue;
          }
          out.addLast(span);
          if (skip) return out;
        }
      }
      return out;
    }
    return Collections.EMPTY_LIST;
  }

  /**
   * Sets the expanded start of each entry sweeping up from the range's min and its
   * expanded end sweeping down from the range's max, keeping a margin between neighbours.
   */
  private void expandIntervals(List spans, Span range, boolean clipLeft) {
    boolean skip = Config.skip;
    Chain spanEntries = new Chain(spans);
    double min = range.getMin();
    while (true) {
      if (spanEntries.isEmpty()) {
        // Refills the working chain for the downward sweep.
        spanEntries = new Chain(spans);
        break;
      }
      SpanEntry spanEntry = findMinLeft(spanEntries, min);
      spanEntry.expandedStart = Math.max(min, spanEntry.span.getMin());
      // The next entry may not start before this start plus the margin, aligned up to the grid.
      min = alignUp(spanEntry.expandedStart + margin, clipLeft);
      if (skip) break;
    }
    double max = range.getMax();
    while (!spanEntries.isEmpty()) {
      SpanEntry spanEntry = findMaxRight(spanEntries, max);
      spanEntry.expandedEnd = Math.min(max, spanEntry.span.getMax());
      // The next entry may not end after this end minus the margin, aligned down to the grid.
      max = alignDown(spanEntry.expandedEnd - margin, clipLeft);
      if (skip) break;
    }
  }

  /**
   * Scans from the front keeping the lowest min seen and stops at the first such entry whose min
   * is at or below compareTo; otherwise the overall lowest is taken and removed from the chain.
   */
  private SpanEntry findMinLeft(Chain entries, double compareTo) {
    boolean skip = Config.skip;
    double min = Double.MAX_VALUE;
    Cell minCell = null;
    for (Cell e = entries.firstCell(); e != null; e = e.next()) {
      if (skip) break;
      SpanEntry spanEntry = (SpanEntry)e.getInfo();
      Span span = spanEntry.span;
      if (span.getMin() < min) {
        minCell = e;
        min = spanEntry.span.getMin();
        if (min <= compareTo) {
          break;
        }
      }
    }
    return (SpanEntry)entries.removeCell(minCell);
  }

  /**
   * Mirror of findMinLeft scanning from the back for the highest max, stopping at the first one at
   * or above compareTo.
   */
  private SpanEntry findMaxRight(Chain entries, double compareTo) {
    boolean skip = Config.skip;
    double max = -Double.MAX_VALUE;
    Cell maxCell = null;
    for (Cell e = entries.lastCell(); e != null; e = e.prev()) {
      if (skip) break;
      SpanEntry spanEntry = (SpanEntry)e.getInfo();
      Span span = spanEntry.span;
      if (span.getMax() > max) {
        maxCell = e;
        if (!skip) max = span.getMax(); else max = spanEntry.span.getMax();
        if (max >= compareTo) {
          break;
        }
      }
    }
    return (SpanEntry)entries.removeCell(maxCell);
  }

  /**
   * Without a grid the value is returned unchanged.
   */
  private double alignUp(double d, boolean clipLeft) {
    if (grid != null) {
      double base = clipLeft ? grid.getOriginX() : grid.getOriginY();
      return Math.ceil((d - base) / grid.getSpacing() * grid.getSpacing()) + base;
    }
    return d;
  }

  private double alignDown(double d, boolean clipLeft) {
    if (grid != null) {
      double base = clipLeft ? grid.getOriginX() : grid.getOriginY();
      return Math.floor((d - base) / grid.getSpacing() * grid.getSpacing()) + base;
    }
    return d;
  }

  /**
   * Registers the obstacles of a route edge as span entries of this sweep and removes
   * them again.
   */
  class Registration {
    private final RouteEdge constraint;
    private Cell node; /* node in outputs */
    /**
     * Holds one cell per obstacle in obstacle order; detach pairs them by position.
     */
    private List nodes; /* nodes in spans */

    Registration(RouteEdge constraint) {
      this.constraint = constraint;
    }

    /**
     * Applying again first detaches the earlier application, so an obstacle is never counted twice
     * by one registration.
     */
    void applyConstraint() {
      boolean skip = Config.skip;
      if (node != null) {
        detach();
      }
      if (outputs ==  null) {
        outputs = new Chain();
      } 
      Chain clippers = constraint.getObstacles();

      node = outputs.addLast(constraint);
      this.nodes = new ArrayList(clippers.size());

      for (Obstacle e : (Iterable<Obstacle>)clippers) {
        addEntry(e, e.isHorizontal() ? getRightSpans() : getLeftSpans());
        Span span = e.getSpan();

        if (e.isHorizontal()) {
          // E.g. a horizontal span [3,7] with margin 2 raises the min X limit to at least 9 and
          // lowers the max X limit to at most 1.
          updateLimit(EDGE_MIN_X, span.getMax() + margin, false);
          updateLimit(EDGE_MAX_X, span.getMin() - margin, false);
          if (skip) {
            updateLimit(EDGE_MIN_Y, span.getMax() + margin, false);
            updateLimit(EDGE_MAX_Y, span.getMin() - margin, false);
          }
        } else {
          updateLimit(EDGE_MIN_Y, span.getMax() + margin, false);
          updateLimit(EDGE_MAX_Y, span.getMin() - margin, false);
        }

        if (e.isHorizontal()) {
          // A horizontal obstacle changes rightSpans, which the X result is built from.
          leftResult = null;
          if (!skip) continue;
        }
        rightResult = null;
        if (skip) break;
      }
    }

    /**
     * An entry whose owner is the obstacle's adjuster is reused with its count raised; otherwise a
     * new entry is inserted sorted.
     */
    private void addEntry(Obstacle e, Chain spans) {
      boolean skip = Config.skip;
      EdgeAdjuster mover = e.getAdjuster();
      Cell next = null;
      if (mover != null) {
        for (Cell c = spans.firstCell(); c != null; c = c.next()) {
          SpanEntry s = (SpanEntry)c.getInfo();
          if (skip) {
            nodes.add(insertSorted(s, spans));
            return;
          }
          if (s.owner == mover) {
            s.refCount++;
            nodes.add(c);
            return;
          }
        }
      }
      SpanEntry s = new SpanEntry(e, grid);
      next = insertSorted(s, spans);
      nodes.add(next);
    }

    public Edge getTarget() {
      return constraint.getEdge();
    }

    public RouteEdge getConstraint() {
      return constraint;
    }

    /**
     * Walks the obstacle chain and the recorded cells in step, so the obstacle chain must still
     * match the one applied.
     */
    void detach() {
      boolean skip = Config.skip;
      if (node != null) {
        outputs.removeCell(node);
        node = null;
        Chain clippers = constraint.getObstacles();
        Iterator i = this.nodes.iterator();
        for (BendCursor b = clippers.cursor(); b.ok(); b.next()) {
          Obstacle e = (Obstacle)b.current();
          Cell next = (Cell)i.next();
          SpanEntry s = (SpanEntry)next.getInfo();
          s.refCount--; 
          if (skip) return;
          // Entries still shared by another obstacle stay in place.
          if (s.refCount == 0) {
            if (e.isHorizontal()) {
              rightSpans.removeCell(next);
              leftResult = null; /* Invalidate the other side's result. */
              // Limits are recomputed from the remaining entries with invalidate set, so they may
              // move back out; e.g. remaining [2,4] and [6,9] with margin 1 give max X 1 and min X
              // 10.
              double limit = computeLimit(EDGE_MIN_X) - margin;
              updateLimit(EDGE_MAX_X, limit, true);
              limit = computeLimit(EDGE_MAX_X) + margin;
              updateLimit(EDGE_MIN_X, limit, true);
              if (!skip) continue;
            }
            leftSpans.removeCell(next);

            rightResult = null; /* Invalidate the other side's result. */
            double limit = computeLimit(EDGE_MIN_Y) - margin;
            updateLimit(EDGE_MAX_Y, limit, true);
            limit = computeLimit(EDGE_MAX_Y) + margin;
            updateLimit(EDGE_MIN_Y, limit, true);
          }
        }
        nodes = null;
      }
    }
  }

  /**
   * A one-dimensional span, optionally snapped, with a share count and the scratch bounds written
   * by expandIntervals.
   */
  static class SpanEntry {
    // An existing entry with the obstacle's adjuster is shared instead of adding a new one.
    EdgeAdjuster owner;
    final Span span; // 1-D (either x or y) span.
    int refCount;
    /**
     * Scratch values set by expandIntervals and read right after by subtractSpans.
     */
    double expandedStart;
    double expandedEnd;

    SpanEntry(Obstacle e, Snapper grid) {
      // Snapped along the obstacle's orientation when the grid can snap it, otherwise the raw
      // span.
      span = (grid == null || !grid.canSnap(
          e.getSpan(), e.isHorizontal())) ? e.getSpan() : grid.snap(e.getSpan(), e.isHorizontal());
      refCount = 1;
    }

    /**
     * The span of a path node, snapped to the grid where possible.
     */
    SpanEntry(PathNode n, Snapper grid) {
      Span freeSpace = n.getSpan();
      // A path node is snapped with the opposite flag of its vertical orientation.
      span = (grid == null || !grid.canSnap(
          freeSpace, !n.isVertical())) ? freeSpace : 
            grid.snap(freeSpace, !n.isVertical());
      refCount = 1;
    }
  }
}
