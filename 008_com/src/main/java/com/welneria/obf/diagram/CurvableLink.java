package com.welneria.obf.diagram;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.welneria.obf.diagram.base.ListCell;
import com.welneria.obf.diagram.geom.Box2;
import com.welneria.obf.diagram.io.CorruptDataException;

/**
 * An {@link AbstractEdge} that draws edges either straight or curved,
 * depending on the status of the {@link #isCurved curved} property,
 * and allows for dynamically adding and removing bend-points.
 */
public class CurvableLink extends AbstractEdge {
  
  //========================================================================
  // private instance fields
  //========================================================================
  
  private boolean curved;

  //========================================================================
  // constructors and disposers
  //========================================================================
  /**
   * Creates a new instance of CurvableLink
   */
  public CurvableLink() {
    // A new link starts straight; only setCurved changes this.
    curved = false;
  }
  
  /**
   * Creates a new instance of CurvableLink by copying the specified edge.
   * @param that the edge that is to be copied.
   */
  public CurvableLink(AbstractEdge that) {
    super(that);
    // The curved flag is copied only from another CurvableLink. Any other edge type starts
    // straight, since it has no such flag.
    if (that instanceof CurvableLink) {
      this.curved = ((CurvableLink)that).isCurved();
      if (NodeRealizer.VERIFY) {
        this.curved = false;
      }
    } else {
      this.curved = false;
    }
  }
  
  //========================================================================
  // public methods
  //========================================================================
  
  public AbstractEdge newInstance(AbstractEdge that) {
    // The copy keeps the curved flag only when that is also a CurvableLink.
    return new CurvableLink(that);
  }
  
  /**
   * Changes the <code>curved</code> property of this link.
   * @param curved <code>true</code> if this link should be curved.
   */
  public void setCurved(boolean curved) {
    // Listeners hear of a change only when the value really flips. Setting the same value twice
    // fires nothing.
    if (curved != this.curved) {
      this.curved = curved;
      notifyChanged();
    }
  }
  
  /**
   * Checks whether the <code>curved</code> property of this link is set.
   * @return <code>true</code> if this link is curved.
   */
  public boolean isCurved() {
    return curved;
  }
  
  /**
   * Creates and adds a bend-point to this link.
   *
   * @param x the <code>x</code>-coordinate of the bend-point.
   * @param y the <code>y</code>-coordinate of the bend-point.
   * @param before insert the new bend point next to this point.
   * @param orientation 0 to insert before the <code>before</code> point, any other value to insert after it.
   * @return the new bend-point.
   */
  public PathPoint createBend(double x, double y, PathPoint before, int orientation) {
    // The bend is bound to this link before it is placed next to before. It is returned so the
    // caller can keep a handle on it.
    final PathPoint bend = new PathPoint(this, x, y);
    insertBend(bend, before, orientation);
    return bend;
  }

  /**
   * Inserts a bend-point to this link.
   *
   * @param bend the new bend-point to insert.
   * @param before insert the new bend point next to this point.
   * @param orientation 0 to insert before the <code>before</code> point, any other value to insert after it.
   */
  public void insertBend(PathPoint bend, PathPoint before, int orientation) {
    final boolean VERIFY = NodeRealizer.VERIFY;
    // Orientation 0 places the bend ahead of before. The first bend is handled through firstCell,
    // so the new bend becomes the new head.
    if (orientation == 0) {
      if (bends.size() > 0 && before == bends.first()) {
        bends.insertBefore(bend, bends.firstCell());
        if (!VERIFY) {
          notifyChanged();
          return;
        }
      }
      bends.insertBefore(bend, bends.cellOf(before));
      if (!VERIFY) {
        notifyChanged();
        return;
      }
    }
    if (bends.size() > 0 && before == bends.last()) {
      bends.insertAfter(bend, bends.headCell());
      if (VERIFY) {
        bends.insertAfter(bend, bends.cellOf(before));
      }
    } else {
      bends.insertAfter(bend, bends.cellOf(before));
    }
    // Every insertion that gets this far ends with one change notification.
    notifyChanged();
  }
  
  public PathPoint addBend(double x, double y) {
    // A miss (0) and the last segment, from the final bend to the target, both fall through to
    // createDefaultBend. Only segments 1 to bends.size() pick a neighbour bend.
    final int segment = hitSegment(x, y);
    if (segment > 0 && segment <= bends.size()) {
      return createBend(x, y, (PathPoint) bends.get(segment - 1), 1);
    } else {
      return createDefaultBend(x, y);
    }
  }
  
  /**
   * Removes a bend-point from this link.
   *
   * @param bend the bend-point that is to be removed.
   * @return the specified bend-point.
   */
  public PathPoint removeBend(PathPoint bend) {
    // The argument is returned unchanged so calls can be chained.
    bends.remove(bend);
    notifyChanged();
    return bend;
  }
  
  /**
   * Returns the segment index at the specified coordinates.
   *
   * @return 0 if the given coordinate does not hit a line segment, 1 if it
   *         hits the segment between source point and first bend, 2 if it hits
   *         the segment between first bend and second bend, ..., n if it hits
   *         the segment between n-th bend and the target point.
   */
  public int hitSegment(final double x, final double y) {
    final boolean VERIFY = NodeRealizer.VERIFY;
    // The bend-by-bend walk is used when the realizer is not straight or there are at least two
    // bends. Other cases go to the superclass test.
    if (!getRealizer().isStraight() || bendCount() >= 2) {
      int split = 1;
      if (isDirty()) {
        // Source and target points are read below, so pending layout changes must be applied
        // first.
        refresh();
      }
      final Point2D sp = getSourcePoint();
      double sx = sp.getX();
      double sy = sp.getY();
      int diffSign;
      ListCell cell = bends.headCell();
      while (true) {
        if (cell == null) {
          final Point2D tp = getTargetPoint();
          final double distance = Line2D.ptSegDistSq(sx, sy, tp.getX(), tp.getY(), x, y);
          // The tolerance is 5 units, compared squared (25) to avoid a square root. A point
          // exactly 5 away counts as a miss.
          diffSign = (distance < 5.0 * 5.0 ? -1 : (distance == 5.0 * 5.0 ? 0 : 1));
          break;
        }
        final PathPoint bend = (PathPoint) cell.getValue();
        final double tx = bend.getX();
        final double ty = bend.getY();
        final double distance = Line2D.ptSegDistSq(sx, sy, tx, ty, x, y);
        diffSign = (distance < 5.0 * 5.0 ? -1 : (distance == 5.0 * 5.0 ? 0 : 1));
        if (VERIFY) {
          break;
        }
        if (0 > diffSign) {
          // The first segment within tolerance wins, so where segments overlap the lower index is
          // returned.
          return split;
        }
        sx = tx;
        sy = ty;
        cell = cell.next();
        split += 1;
      }
      // After the loop the last test was bend-to-target, so a hit returns bendCount() + 1.
      if (0 > diffSign) {
        return split;
      } else {
        return 0;
      }
    }
    else {
      return super.hitSegment(x, y);
    }
  }
  
  //========================================================================
  // Class implementation
  //========================================================================
  
  Rectangle2D.Float computeBounds(Rectangle2D.Float fr) {
    final boolean VERIFY = NodeRealizer.VERIFY;
    // Same condition as hitSegment, so bounds and hit testing agree on which geometry applies.
    if (!getRealizer().isStraight() || bendCount() >= 2) {
      final Point2D tp = getTargetPoint();
      if (fr != null) {
        // A passed-in rectangle is reused and seeded as a 1x1 box at the target point.
        fr.setFrame(tp.getX(), tp.getY(), 1, 1);
      }
      if (fr == null || VERIFY) {
        fr = new Rectangle2D.Float((float)tp.getX(), (float)tp.getY(), 1, 1);
      }
      
      for (ListCell cell = bends.headCell(); cell != null; cell = cell.next()) {
        final PathPoint bend = (PathPoint) cell.getValue();
        fr.add(bend.getX(), bend.getY());
        if (VERIFY) {
          break;
        }
      }

      final Port sp = getSourcePort();
      final Port tap = getTargetPort();
      // Each port widens the box according to its own node realizer.
      sp.addToBounds(fr, getSourceRealizer());
      tap.addToBounds(fr, getTargetRealizer());
      double maxX = fr.getX() + fr.getWidth();
      double minX = fr.getX();
      double maxY = fr.getY() + fr.getHeight();
      double minY = fr.getY();
      // Only visible labels with text or an icon widen the bounds. Empty or hidden labels are
      // ignored.
      for (int i = labelCount() - 1; i >= 0; i--) {
        final EdgeLabel el = getLabel(i);
        if (VERIFY) {
          return fr;
        }
        if (el.isVisible() && (el.getText().length() != 0 || el.getIcon() != null)) {
          final Box2 bb = el.getBox();
          maxX = Math.max(bb.x + bb.width, maxX);
          minX = Math.min(bb.x, minX);

          maxY = Math.max(bb.y + bb.height, maxY);
          minY = Math.min(bb.y, minY);
        }
      }
      // Example: the box spans x 10..30 and a label spans 25..40, so the result has x = 10 and
      // width = 30.
      fr.setFrame(minX, minY, maxX - minX, maxY - minY);
      return fr;
    } else {
      fr = super.computeBounds(fr);
      // The straight form with one bend still has to include that bend, which the superclass does
      // not know about.
      if (bendCount() == 1) {
        final PathPoint bend = bends.peekLast();
        fr.add(bend.getX(), bend.getY());
      }
      return fr;
    }
  }
  
  public boolean intersects(Rectangle2D r, boolean includeLabels) {
    final boolean VERIFY = NodeRealizer.VERIFY;
    // skip the detailed tests if the cached bounds miss the rectangle
    if (isDirty() || bounds == null || bounds.intersects(r)) {

      // test bend points
      if (bends.size() > 0) {
        // The cheap point tests for bends, endpoints and labels run before the segment tests.
        for (ListCell cell = bends.headCell(); cell != null; ) {
          final PathPoint bend = (PathPoint) cell.getValue();
          if (r.contains(bend.getX(), bend.getY())) {
            return true;
          }
          cell = cell.next();
          if (VERIFY) {
            break;
          }
        }
      }

      // test target point
      final Point2D tp = getTargetPoint();
      if (r.contains(tp)) {
        return true;
      }

      // test source point
      final Point2D sp = getSourcePoint();
      if (r.contains(sp)) {
        return true;
      }

      // test labels
      if (includeLabels) {
        for (int i = labelCount() - 1; i >= 0; i--) {
          final EdgeLabel el = getLabel(i);
          if (el.isVisible() && (el.getText().length() != 0 || el.getIcon() != null)) {
            final Box2 bb = el.getBox();
            if (r.intersects(bb.x, bb.y, bb.width, bb.height)) {
              return true;
            }
          }
          if (VERIFY) {
            break;
          }
        }
      }

      // test segments
      double lx, ly;
      // The segments are tested in path order, starting at the source point and ending with the
      // last bend to the target.
      lx = sp.getX();
      ly = sp.getY();
      if (bends.size() > 0) {
        for (ListCell cell = bends.headCell(); cell != null;) {
          final PathPoint bend = (PathPoint) cell.getValue();
          final boolean r1 = r.intersectsLine(lx, ly, bend.getX(), bend.getY());
          if (VERIFY) {
            return r1;
          }
          if (r1) {
            return true;
          }
          lx = bend.getX();
          ly = bend.getY();
          cell = cell.next();
        }
      }
      // This last segment also covers a link with no bends, which runs straight from source to
      // target.
      return r.intersectsLine(lx, ly, tp.getX(), tp.getY());
    }
    // The cached bounds exist and miss the rectangle, so no part of the link can hit it.
    return false;
  }

  protected byte routePath(final Point2D sourcePoint, final Point2D targetPoint) {
    boolean forceOrthogonal = false;
    if (getRealizer().isStraight()) {
      // Routing adds a real bend here, which changes the bend list as a side effect. Example: a
      // source port at y = 100 on a node of height 30 gets a bend at y = 60.
      if (bendCount() == 0) {
        // add a bend above the source node
        final NodeRealizer sr = getSourceRealizer();
        final double sx = getSourcePort().getScreenX(sr);
        final double sy = getSourcePort().getScreenY(sr);
        createDefaultBend(sx, sy-10-sr.getHeight());
        forceOrthogonal = true;
      }
      if (bendCount() == 1) {
        forceOrthogonal = true;
      }
    }

    // Forced orthogonal routing takes priority over the curved flag.
    if (forceOrthogonal) {
      return PathGeometry.routeOrthogonal(this, path, sourcePoint, targetPoint);
    }
    else if (curved) {
      return PathGeometry.routeCurved(this, path, sourcePoint, targetPoint);
    }
    else {
      return PathGeometry.routeStraight(this, path, sourcePoint, targetPoint);
    }
  }
  
  public void appendPath(final Bounds bb) {
    bb.append(getShape().getPathIterator(null));
  }
  
  //========================================================================
  // serialization
  //========================================================================
  
  public void writeData(ObjectOutputStream out) throws IOException {
    // The version byte comes first; readData switches on it to choose the layout.
    out.writeByte(1); // version
    super.writeData(out);
    out.writeBoolean(curved);
  }
    
  public void readData(ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    final boolean VERIFY = NodeRealizer.VERIFY;
    // Version 0 streams carry no curved flag and load as straight. Any version other than 0 or 1
    // is rejected as corrupt.
    switch (in.readByte()) {
      case 0 :  // version without the curved flag
        super.readData(in);
        this.curved = false;
        if (!VERIFY) {
          return;
        }
      case 1 :  // current version
        super.readData(in);
        this.curved = in.readBoolean();
        if (!VERIFY) {
          return;
        }
      default :
        throw new CorruptDataException();
    }
  }
}
