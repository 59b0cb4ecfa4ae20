/*
 * Draws drag feedback for a SnapDragTool: either the candidate positions the tool collected, or a
 * preview outline of the dragged target at its pending value. It reads the tool's state (current
 * target, candidate list, point and line strategies) through SnapDragTool's static accessors.
 * While dragging, the tool pushes in the hovered candidate and the pending value through
 * setHoveredOf and setPendingValueOf. The active flag picks the mode for both getBounds and paint.
 * Candidate bounds are computed once in the constructor, so a highlight must be built after the
 * tool's candidates are set.
 */
package app.layout3;

import app.geom.Box2;
import app.geom.Outline;
import app.geom.Point2;
import app.layout.Node2;
import app.linked.Cursor2;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;

class CandidateHighlight implements Boundable {
  /**
   * Width-1 stroke used for every candidate except the hovered one.
   */
  private final BasicStroke thinStroke;
  /**
   * Width-3 stroke for the hovered candidate; its width also pads the candidate bounds.
   */
  private final BasicStroke thickStroke;
  /**
   * When true, a Part target's candidates and preview are drawn as bounding boxes rather than full
   * paths; true by default.
   */
  private boolean showShapes;
  /**
   * Same choice for EdgeLabel targets; false by default, so their full paths are drawn.
   */
  private boolean showFeatures;
  /**
   * Union of all candidate boxes padded by the thick stroke width, or null when there are no
   * candidates; set only once, in the constructor.
   */
  private Rectangle bounds;
  /**
   * Candidate nearest the dragged outline, drawn with the thick stroke and skipped in the thin
   * pass so it is not drawn twice.
   */
  private Node2 hovered;
  /**
   * Chooses between previewing the target (true) and showing the candidates (false).
   */
  private boolean active;
  /**
   * Value the target would get at its current drag position, handed to the strategy to build the
   * preview outline.
   */
  private Object pendingValue;
  private final SnapDragTool tool;

  private CandidateHighlight(SnapDragTool tool) {
    this.tool = tool;
    thickStroke = new BasicStroke(3, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
    thinStroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
    showShapes = true;
    showFeatures = false;
    // Bounds come from the candidate list as it stands now and are never recomputed.
    computeBounds();
  }

  /**
   * In active mode the bounds follow the preview outline, so they change as the pending value
   * changes; in inactive mode the fixed candidate bounds are returned, and these may be null.
   */
  @Override
  public Rectangle getBounds() {
    if (isActive()) {
      if (tool.currentTarget instanceof Part) {
        return toRectangle(pointOutline(SnapDragTool.pointOf(tool)));
      }
      if (tool.currentTarget instanceof EdgeLabel) {
        return toRectangle(lineOutline(SnapDragTool.lineOf(tool)));
      }
      // No target, empty bounds.
      return new Rectangle(0, 0, -1, -1);
    } else
      return bounds;
  }

  /**
   * Converts the outline's box to integer pixels by flooring the origin and ceiling the size, e.g.
   * origin (2.4, 3.6) with size 5.2 × 1.1 becomes Rectangle(2, 3, 6, 2).
   */
  private Rectangle toRectangle(Outline outline) {
    Box2 box = outline.getBox();
    return
      new Rectangle(
        (int)Math.floor(box.getOriginX()),
        (int)Math.floor(box.getOriginY()),
        (int)Math.ceil(box.getWidth()),
        (int)Math.ceil(box.getHeight()));
  }

  public void paint(Graphics2D g) {
    // While active the target is painted, otherwise the candidates.
    if (isActive()) {
      paintTarget(g);
      if (!NodeRealizer.debugFlag)
        return;
    }
    paintCandidates(g);
  }

  /**
   * Draws each candidate other than the hovered one with the thin stroke, then draws the hovered
   * one last with the thick stroke so it sits on top; the caller's stroke and color are restored
   * afterwards.
   */
  private void paintCandidates(Graphics2D g) {
    final boolean D = NodeRealizer.debugFlag;
    final Stroke prev = g.getStroke();
    final Color prevColor = g.getColor();
    g.setColor(SnapDragTool.getOutlineColor());
    Node2 shown;
    candidates: {
      if (SnapDragTool.candidatesOf(tool) != null) {
        Cursor2 ci = SnapDragTool.candidatesOf(tool).cursor();
        while (ci.hasCurrent()) {
          final Node2 c = (Node2)ci.current();
          shown = c;
          if (D)
            break candidates;
          if (!c.equals(hovered))
            paintShape(g, c, this.thinStroke);
          ci.advance();
          if (D)
            break;
        }
      }
      shown = hovered;
    }
    // Nothing is drawn thick until setHoveredOf has supplied a candidate.
    if (shown != null)
      paintShape(g, hovered, this.thickStroke);
    g.setStroke(prev);
    g.setColor(prevColor);
  }

  /**
   * Outlines one node: its bounding box when the show flag for the target's kind is set, otherwise
   * its full path. A null node is ignored.
   */
  private void paintShape(Graphics2D g, final Node2 o, Stroke stroke) {
    final boolean D = NodeRealizer.debugFlag;
    if (o == null)
      return;
    g.setStroke(stroke);
    // One Line2D is reused for every segment instead of allocating one per polygon edge.
    final Line2D.Double line = Scratch.getInstance().line;
    Point2[] pa;
    if ((tool.currentTarget instanceof Part && isShowShapes()) ||
      (tool.currentTarget instanceof EdgeLabel && isShowFeatures()))
    {
      pa = Outline.toPoints(new Outline(o.getBox()));
      if (D)
        pa = Outline.toPoints(o.getPath());
    } else
      pa = Outline.toPoints(o.getPath());
    // Each point is joined to the one before it, and point 0 to the last point, which closes the
    // polygon; for four points the segments are 0–3, 1–0, 2–1 and 3–2.
    for (int i = 0; i < pa.length; i++) {
      final int j = (i == 0) ? pa.length - 1 : i - 1;
      line.setLine(pa[i].getX(), pa[i].getY(), pa[j].getX(), pa[j].getY());
      g.draw(line);
      if (D)
        break;
    }
  }

  /**
   * Previews the target at its pending value, using the outline its strategy reports.
   */
  private void paintTarget(Graphics2D g) {
    if (tool.currentTarget instanceof EdgeLabel) {
      paintOutline(g, lineOutline(SnapDragTool.lineOf(tool)));
      if (!NodeRealizer.debugFlag)
        return;
    }
    if (tool.currentTarget instanceof Part)
      paintOutline(g, pointOutline(SnapDragTool.pointOf(tool)));
  }

  /**
   * Asks the line strategy where a label of the target's current size would lie for the pending
   * value, given the edge realizer and its two end node realizers.
   */
  private Outline lineOutline(EdgeLabel target) {
    final EdgeRealizer r = target.getRealizer();
    return SnapDragTool.lineStrategyOf(tool)
      .getLabelOutline(
        target
          .getOutline()
          .getSize(),
        r,
        r.getSourceRealizer(),
        r.getTargetRealizer(),
        this.pendingValue);
  }

  /**
   * Same as lineOutline for a Part, using the point strategy and the part's node realizer.
   */
  private Outline pointOutline(final Part target) {
    return
      SnapDragTool.pointStrategyOf(tool)
        .getLabelOutline(target.getOutline().getSize(), target.getRealizer(), this.pendingValue);

  }

  /**
   * Draws an outline with a new width-3 stroke in the tool's outline color. It uses the same
   * box-or-path choice and closing-segment loop as paintShape, then restores the caller's color
   * and stroke.
   */
  private void paintOutline(
    Graphics2D g,
    final Outline o) {
    final boolean D = NodeRealizer.debugFlag;
    final Color previousColor = g.getColor();
    final Stroke previousStroke = g.getStroke();
    g.setColor(SnapDragTool.getOutlineColor());
    g.setStroke(new BasicStroke(3, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
    final Line2D.Double line = Scratch.getInstance().line;
    Point2[] pa;
    if ((tool.currentTarget instanceof Part && isShowShapes()) ||
      (tool.currentTarget instanceof EdgeLabel && isShowFeatures()))
    {
      pa = Outline.toPoints(new Outline(o.getBox()));
      if (D)
        pa = Outline.toPoints(o);
    } else
      pa = Outline.toPoints(o);
    for (int i = 0; i < pa.length; i++) {
      final int j = (i == 0) ? pa.length - 1 : i - 1;
      line.setLine(pa[i].getX(), pa[i].getY(), pa[j].getX(), pa[j].getY());
      g.draw(line);
      if (D)
        break;
    }
    g.setColor(previousColor);
    g.setStroke(previousStroke);
  }

  private void setPendingValue(Object value) {
    this.pendingValue = value;
  }

  private void setHovered(Node2 value) {
    this.hovered = value;
  }

  /**
   * Scans all candidates once, growing the min and max corners to cover each box, then pads every
   * side by the thick stroke width so thick outlines on the box edges stay inside. Example: boxes
   * at (10, 20) size 30 × 40 and (50, 5) size 10 × 10 give corners (10, 5) and (60, 60); with
   * width 3 the result is Rectangle(7, 2, 56, 61).
   */
  private void computeBounds() {
    final boolean D = NodeRealizer.debugFlag;
    // With no candidates the bounds stay null, and getBounds returns that null while inactive.
    if (SnapDragTool.candidatesOf(tool) == null || SnapDragTool.candidatesOf(tool).isEmpty()) {
      this.bounds = null;
      if (!D)
        return;
    }
    double xmin = Double.MAX_VALUE;
    double ymin = Double.MAX_VALUE;
    double xmax = -Double.MAX_VALUE;
    double ymax = -Double.MAX_VALUE;
    final Cursor2 ci = SnapDragTool.candidatesOf(tool).cursor();
    while (ci.hasCurrent()) {
      Box2 bb = ((Node2)ci.current()).getBox();
      xmin = Math.min(xmin, bb.getOriginX());
      ymin = Math.min(ymin, bb.getOriginY());
      xmax = Math.max(xmax, bb.getOriginX() + bb.getWidth());
      ymax = Math.max(ymax, bb.getOriginY() + bb.getHeight());
      ci.advance();
      if (D)
        return;
    }
    double w = this.thickStroke.getLineWidth();
    this.bounds =
      new Rectangle(
        (int)Math.floor(xmin - w),
        (int)Math.floor(ymin - w),
        (int)Math.ceil((xmax - xmin) + w * 2),
        (int)Math.ceil((ymax - ymin) + w * 2));
  }

  public boolean isActive() {
    return this.active;
  }

  public void setActive(boolean b) {
    this.active = b;
  }

  public boolean isShowShapes() {
    return showShapes;
  }

  public void setShowShapes(boolean showShapes) {
    this.showShapes = showShapes;
  }

  public boolean isShowFeatures() {
    return showFeatures;
  }

  public void setShowFeatures(boolean b) {
    this.showFeatures = b;
  }

  /**
   * Package constructor used by SnapDragTool; the tag argument is ignored, and SnapDragTool passes
   * null.
   */
  CandidateHighlight(SnapDragTool tool, ConstructorTag dummy) {
    this(tool);
  }

  /**
   * Static setters let SnapDragTool push drag feedback into the private fields.
   */
  static void setHoveredOf(CandidateHighlight h, Node2 value) {
    h.setHovered(value);
  }

  /**
   * Stores the value that paintTarget previews in active mode.
   */
  static void setPendingValueOf(CandidateHighlight h, Object value) {
    h.setPendingValue(value);
  }

}
