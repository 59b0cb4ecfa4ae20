/*
 * Keeps the shared state of a drawn graph edge: its bend list, two end ports, arrows, line style,
 * labels and a bit set of flags. Subclasses supply computeClipMask and the bend insertion methods.
 * Changes to geometry or style call invalidate, which marks the edge dirty and drops cachedBounds.
 * Readers such as getPath, getStartPoint, paintEdge and segmentHit then run updateCache first,
 * which rebuilds the shortened-end flags and the cached end points from the path. Painting, hit
 * tests and bounds all read that cached path. writeData emits format version 6, and readData
 * dispatches on the leading version byte to one of five readers covering versions 0 to 6.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.B.layout.Diagram;
import com.welneria.obf.B.graph.Edge;
import com.welneria.obf.B.graph.Graph;
import com.welneria.obf.B.graph.ListCell;
import com.welneria.obf.B.io.ClassNameCodec;
import com.welneria.obf.B.io.CorruptDataException;
import com.welneria.obf.B.geom.Box2;
import com.welneria.obf.B.geom.Point2;
import com.welneria.obf.B.geom.RectUtil;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * This class defines the abstract base for edges in a graph view.
 */
public abstract class AbstractEdge implements Diagram {
   /**
    * Bit 0x1 of flags marks the edge visible; initState sets it, setVisible toggles it, and
    * isVisible, paintEdge and isFullyValid test it through the literal 1.
    */
   final static int VISIBLE_FLAG = 0x1;
   /**
    * Bit 0x2 of flags is set by updateCache when the path has at least one segment and cleared
    * when it is empty; paintEdge and hitTest skip all work while it is clear.
    */
   final static int PATH_FLAG = 0x2;
   public static final byte BEND_NONE = 0x0;
   /**
    * BEND_START and BEND_END have the same values, 4 and 8, as the bits that updateCache copies
    * from the clip mask into flags for isSourceShortened and isTargetShortened.
    */
   public static final byte BEND_START = 0x4;
   public static final byte BEND_END = 0x8;
   /**
    * Equals 0xC, the two values above combined; BEND_ALL at 0x1c also includes bit 0x10.
    */
   public static final byte BEND_BOTH = BEND_START | BEND_END;
   public static final byte BEND_ALL = 0x1c;
   /**
    * userData and userTag are carried across copyFrom by reference, so a copy and its source share
    * the same objects.
    */
   Object userData;
   Object userTag;
   /**
    * True when the cached end points and flags may be stale; set by initState, invalidate,
    * copyFrom and label removal, and cleared only at the end of updateCache.
    */
   private boolean dirty;
   /**
    * Bit set: 1 visible, 2 path present, 4 source end shortened, 8 target end shortened.
    */
   int flags;
   /**
    * The graph edge this view belongs to; null until attach is called, and every method that
    * reaches the node realizers needs it set.
    */
   private Edge edge;
   private Color lineColor;
   private LineStyle lineStyle;
   private ArrowStyle sourceArrow;
   private ArrowStyle targetArrow;
   /**
    * Created lazily by addLabel or copyFrom; null means no labels, which getLabelCount reports as
    * 0 and getLabel rejects with an exception.
    */
   private ArrayList labels;
   /**
    * Only stored and returned by setPathMode and getPathMode here.
    */
   private byte pathMode;
   private boolean selected;
   private c sourcePort;
   private c targetPort;
   /**
    * Cached end coordinates written by updateCache, taken either from the scratch points passed to
    * computeClipMask or, for an empty path, from the ports' screen positions.
    */
   private float startX;
   private float startY;
   private float endX;
   private float endY;
   /**
    * When true, paintEdge draws a smoothed copy of the path; hit tests, bounds and arrows still
    * use the unsmoothed path.
    */
   private boolean curved;
   /**
    * These three statics are shared by every edge, so changing them through the static setters
    * affects all edges on their next paint.
    */
   private static Color selectionColor = Color.orange;
   private static LineStyle selectionStroke = LineStyle.SELECTION;
   private static Color handleColor = Color.green;
   /**
    * Protected so subclasses can walk and edit bends directly; bendIterator and the list-cell
    * loops read from it.
    */
   protected BendList bends;
   /**
    * GeneralPath(1, 2) uses the non-zero winding rule with room for two initial segments; paint
    * and hit-test code reads it after updateCache.
    */
   protected GeneralPath path;
   /**
    * Bounds of the path plus visible labels, computed lazily by computeBounds; null means they
    * must be recomputed before use.
    */
   Rectangle2D.Float cachedBounds;

   /**
    * Create an edge with the default look.
    */
   protected AbstractEdge() {
      // Defaults: visible, black thin line, no arrows, and two newly created ports owned by this
      // edge.
      this.initState();
      this.lineColor = Color.black;
      this.lineStyle = LineStyle.THIN;
      this.targetArrow = this.sourceArrow = ArrowStyle.NONE;
      // Going through setSourcePort and setTargetPort makes each new port's owner this edge and
      // invalidates the cache.
      this.setSourcePort(new c());
      this.setTargetPort(new c());
   }

   protected AbstractEdge(AbstractEdge copy) {
      // Starts from a fresh visible, dirty state and then takes every appearance value from the
      // given edge.
      this.initState();
      this.copyFrom(copy);
   }

   /**
    * Copies the look of another edge into this one. Colors and styles are shared by reference,
    * labels are cloned, and bends are re-created through addBend, so the subclass's insertPoint
    * places them. Ports are copied. Selection is assigned directly, so no graph event fires, and
    * the result is left dirty.
    */
   void copyFrom(AbstractEdge copy) {
      boolean flag = NodeRealizer.flowFlag;
      this.lineColor = copy.getLineColor();
      this.lineStyle = copy.getLineStyle();
      this.targetArrow = copy.getTargetArrow();
      this.sourceArrow = copy.getSourceArrow();
      this.userData = copy.userData;
      this.userTag = copy.userTag;
      int labelCount = copy.getLabelCount();
      AbstractEdge bendSource;
      copyLabels: {
         if (labelCount > 0) {
            // Sized to the source's label count so the clones can be added without growing the
            // list.
            this.labels = new ArrayList(labelCount);
            int i = 0;
            do {
               if (i >= labelCount) {
                  break;
               }

               bendSource = this;
               if (flag) {
                  break copyLabels;
               }

               // Each label is cloned so the copy gets its own label objects, and addLabel sets
               // their owner to this edge.
               bendSource.addLabel((EdgeLabel)copy.getLabel(i).clone());
               ++i;
            } while (!flag);
         }

         bendSource = copy;
      }

      // Bends are read from the source edge in order and appended after this edge's last bend.
      BendIterator cursor = bendSource.bendIterator();

      while (cursor.hasNext()) {
         Bend bend = this.addBend(cursor.current().getX(), cursor.current().getY());
         if (flag) {
            return;
         }

         if (bend != null) {
            // addBend may return null, so the marked state is copied only when a bend was actually
            // created.
            bend.setMarked(cursor.current().isMarked());
         }

         cursor.advance();
         if (flag) {
            break;
         }
      }

      // Ports are copied rather than shared; the setters then make this edge their owner.
      this.setSourcePort(copy.getSourcePort().copy());
      this.setTargetPort(copy.getTargetPort().copy());
      this.selected = copy.isSelected();
      this.setVisible(copy.isVisible());
      this.curved = copy.curved;
      this.dirty = true;
   }

   /**
    * Delegates to the subclass factory, which receives this edge as the template.
    */
   public AbstractEdge copy() {
      return this.createCopy(this);
   }

   public abstract AbstractEdge createCopy(AbstractEdge edge);

   private void initState() {
      // Starts visible (bit 1) with the path bit clear until the first updateCache.
      this.flags = 1;
      this.path = new GeneralPath(1, 2);
      this.bends = new BendList();
      this.dirty = true;
   }

   /**
    * Binds this view to its graph edge and invalidates, so the next read recomputes from the new
    * end nodes' realizers.
    */
   protected void attach(Edge edge) {
      this.edge = edge;
      this.invalidate();
   }

   public NodeRealizer getSourceRealizer() {
      // Requires an attached edge whose graph is a GraphView; otherwise the dereference or cast
      // fails.
      return ((GraphView)this.edge.getGraph()).getRealizer(this.edge.getSource());
   }

   public NodeRealizer getTargetRealizer() {
      return ((GraphView)this.edge.getGraph()).getRealizer(this.edge.getTarget());
   }

   public Edge getEdge() {
      return this.edge;
   }

   GraphView getGraphView() {
      // Null when not yet attached, which setSelected uses to skip firing an event.
      return this.edge != null ? (GraphView)this.edge.getGraph() : null;
   }

   public void setPorts(c s, c t) {
      this.setSourcePort(s);
      this.setTargetPort(t);
   }

   public void setSourcePort(c port) {
      // The port learns its owner before being stored, and the cache is invalidated because the
      // edge end may have moved.
      port.setOwner(this);
      this.sourcePort = port;
      this.invalidate();
   }

   public void setTargetPort(c port) {
      port.setOwner(this);
      this.targetPort = port;
      this.invalidate();
   }

   public c getSourcePort() {
      return this.sourcePort;
   }

   public c getTargetPort() {
      return this.targetPort;
   }

   public abstract Bend insertPoint(double x, double y, Bend reference, int mode);

   public abstract void insertPointBefore(Bend bend, Bend reference, int mode);

   public abstract Bend addPoint(double x, double y);

   public abstract Bend removePoint(Bend bend);

   public void dragHandle(Bend handle, double x, double y) {
   }

   protected void onStructureChanged() {
   }

   /**
    * Appends after the current last bend (null when there are none) using mode 0; the return value
    * is whatever the subclass's insertPoint gives, which copyFrom allows to be null.
    */
   public Bend addBend(double x, double y) {
      return this.insertPoint(x, y, this.lastBend(), 0);
   }

   public int indexOfBend(Bend b) {
      return this.bends.indexOf(b);
   }

   public int getBendCount() {
      return this.bends.size();
   }

   public Bend getBend(int index) {
      return (Bend)this.bends.elementAt(index);
   }

   public BendIterator bendIterator() {
      return this.bends.cursor();
   }

   public Bend firstBend() {
      // The size check lets an empty list yield null instead of calling first() on nothing.
      if (this.bends.size() == 0) {
         return null;
      } else {
         return (Bend)this.bends.first();
      }
   }

   public Bend lastBend() {
      if (this.bends.size() == 0) {
         return null;
      } else {
         return (Bend)this.bends.last();
      }
   }

   public int getPointCount() {
      return 0;
   }

   public void clearBends() {
      // Invalidation follows because the path runs through the bends.
      this.bends.clear();
      this.invalidate();
   }

   public Point2 getBendPoint(int i) {
      // Returns a new point, so changing it does not move the bend; a null bend gives null.
      Bend bend = this.getBend(i);
      return bend != null ? new Point2(bend.getX(), bend.getY()) : null;
   }

   public int getHandleCount() {
      // Each bend counts as one handle; ports are not counted.
      return this.getBendCount();
   }

   public Point2 getSourcePoint() {
      c port = this.getSourcePort();
      return new Point2(port.getX(), port.getY());
   }

   public Point2 getTargetPoint() {
      c port = this.getTargetPort();
      return new Point2(port.getX(), port.getY());
   }

   public void setSourcePoint(Point2 p) {
      // Moves the existing source port in place instead of replacing it, so its owner stays the
      // same.
      this.getSourcePort().setLocation(p.getX(), p.getY());
   }

   public void setTargetPoint(Point2 p) {
      this.getTargetPort().setLocation(p.getX(), p.getY());
   }

   public void setBendPoint(int i, double x, double y) {
      Bend bend = this.getBend(i);
      if (bend != null) {
         bend.setLocation(x, y);
      }

   }

   public void appendBend(double x, double y) {
      this.addBend(x, y);
   }

   public void reset() {
      this.clearBends();
   }

   public void applyBounds(Bounds newBounds) {
   }

   /**
    * Quick drawing of the cached path without refreshing it. Wireframe rendering takes the
    * polyline route, and a highlighted edge is drawn once in the selection color. Otherwise the
    * line color is used, and a null line color draws nothing. The graphics color is restored
    * afterward.
    */
   public void draw(Graphics2D g) {
      boolean flag = NodeRealizer.flowFlag;
      if (this.isVisible()) {
         if (RenderHints.isWireframe(g)) {
            this.paintWireframe(g);
            if (!flag) {
               return;
            }
         }

         Color oldColor = g.getColor();
         if (isHighlighted(this, g) && selectionColor != null) {
            g.setColor(selectionColor);
            if (!flag) {
               g.draw(this.path);
               g.setColor(oldColor);
               return;
            }
         }

         Color color = this.getLineColor();
         if (color == null) {
            return;
         }

         g.setColor(color);
         if (flag) {
            return;
         }

         g.draw(this.path);
         g.setColor(oldColor);
      }

   }

   /**
    * Draws straight, integer-truncated lines with a thin stroke from the source port's screen
    * position through each bend to the target port's. Example: source at (0.9, 0), one bend at
    * (10, 10) and target at (20, 0) draw (0,0)-(10,10) and (10,10)-(20,0). Stroke and color are
    * saved first and restored at the end.
    */
   void paintWireframe(Graphics2D g) {
      boolean flag = NodeRealizer.flowFlag;
      Stroke oldStroke = g.getStroke();
      Color oldColor = g.getColor();
      g.setStroke(LineStyle.THIN);
      chooseColor: {
         if (isHighlighted(this, g) && selectionColor != null) {
            g.setColor(selectionColor);
            if (!flag) {
               break chooseColor;
            }
         }

         Color color = this.getLineColor();
         if (color == null) {
            return;
         }

         g.setColor(color);
         if (flag) {
            return;
         }
      }

      // Port screen positions are computed relative to the realizers of the edge's source and
      // target nodes, so the edge must be attached.
      NodeRealizer realizer = this.getSourceRealizer();
      double x = this.sourcePort.getScreenX(realizer);
      double y = this.sourcePort.getScreenY(realizer);

      for(ListCell cell = this.bends.getHead(); cell != null; cell = cell.next()) {
         Bend bend = (Bend)cell.getValue();
         double bendX = bend.getX();
         double bendY = bend.getY();
         g.drawLine((int)x, (int)y, (int)bendX, (int)bendY);
         x = bendX;
         y = bendY;
         if (flag) {
            return;
         }

         if (flag) {
            break;
         }
      }

      realizer = this.getTargetRealizer();
      g.drawLine((int)x, (int)y, (int)this.targetPort.getScreenX(realizer), (int)this.targetPort.getScreenY(realizer));
      g.setStroke(oldStroke);
      g.setColor(oldColor);
   }

   public void repaintBounds() {
      Edge e = this.getEdge();
      if (e != null) {
         Graph graph = e.getGraph();
         if (graph instanceof GraphView) {
            // A rectangle with negative width and height is empty for Rectangle2D, so it serves as
            // the seed that unionBounds unites with the cached edge bounds before the view
            // repaints that area.
            Rectangle2D.Double bounds = new Rectangle2D.Double(0.0D, 0.0D, -1.0D, -1.0D);
            this.unionBounds(bounds);
            ((GraphView)graph).paintInteractions(bounds.x, bounds.y, bounds.width, bounds.height);
         }
      }

   }

   /**
    * Full paint: refreshes a dirty cache, then, for a visible edge with a non-empty path, draws in
    * order the selection outline, the line and arrows, labels unless the render hint turns them
    * off, ports, bends when highlighted, and marked handles. Stroke and color are restored at the
    * end. An invisible edge or an empty path paints nothing.
    */
   public void paintEdge(Graphics2D g) {
      if ((this.flags & 1) != 0) {
         if (this.isDirty()) {
            this.updateCache();
         }

         if ((this.flags & 2) != 0) {
            Color oldColor = g.getColor();
            Stroke oldStroke = g.getStroke();
            GeneralPath shape = this.path;
            // Shape edges that are undirected or have at least two bends may be clipped: the path
            // is flattened with flatness 1.0, passed through the clip's transform and appended
            // into a new path, leaving this.path untouched.
            if (this instanceof ShapeEdge && (!this.edge.isDirected() || this.getBendCount() >= 2)) {
               Bounds clip = ImagePainter.clipBounds(this, g);
               if (clip != null) {
                  GeneralPath clipped = new GeneralPath();
                  clipped.append(clip.transform(shape.getPathIterator(null, 1.0D)), true);
                  shape = clipped;
               }
            }

            if (this.curved) {
               // Smoothing also produces a new shape, so the cached path stays polygonal for hit
               // tests and arrows.
               shape = PathGeometry.smooth(shape);
            }

            boolean highlighted = isHighlighted(this, g);
            if (highlighted && selectionColor != null) {
               g.setColor(selectionColor);
               if (selectionStroke != null) {
                  // a thicker line than the selection stroke gets a widened copy of itself as outline
                  if ((int)(this.lineStyle.getLineWidth() - selectionStroke.getLineWidth()) >= 0) {
                     // Example: line width 3 and selection width 2 give (int)1 ≥ 0, so a width 7
                     // stroke with square caps and bevel joins is used; with widths 2.5 and 3 the
                     // difference -0.5 truncates to 0 and also takes this branch.
                     g.setStroke(new BasicStroke(this.lineStyle.getLineWidth() + 4.0F, 2, 2));
                     if (NodeRealizer.flowFlag) {
                        g.setStroke(selectionStroke);
                     }
                  } else {
                     g.setStroke(selectionStroke);
                  }
               }

               // The outline is drawn before the line so the line paints over its middle.
               g.draw(shape);
            }

            if (this.lineColor != null) {
               g.setColor(this.lineColor);
               g.setStroke(this.lineStyle);
               g.draw(shape);
               // Arrows follow the line and share its color and stroke; a null line color
               // suppresses both.
               this.paintArrows(g);
            }

            // Labels are painted unless the render key hint equals RENDER_OFF; a missing hint
            // still paints them.
            if (hasRenderHint(g, false)) {
               this.paintLabels(g);
            }

            this.paintPorts(g);
            if (highlighted) {
               this.paintBends(g);
            }

            this.paintHandles(g);
            g.setStroke(oldStroke);
            g.setColor(oldColor);
            return;
         }

         return;
      }

   }

   /**
    * Marks each bend with a 6 by 6 circle centered on it, filled with the shared handle color and
    * outlined in dark gray. The ellipse is a scratch object from Scratch and is overwritten for
    * each bend.
    */
   protected void paintBends(Graphics2D g) {
      boolean flag = NodeRealizer.flowFlag;
      g.setStroke(LineStyle.THIN);
      if (this.getBendCount() > 0) {
         Ellipse2D.Double marker = Scratch.getInstance().ellipse;
         marker.height = 6.0D;
         marker.width = 6.0D;
         BendIterator cursor = this.bends.cursor();

         while (cursor.hasNext()) {
            Bend bend = cursor.current();
            g.setColor(handleColor);
            marker.x = bend.getX() - 3.0D;
            marker.y = bend.getY() - 3.0D;
            g.fill(marker);
            g.setColor(Color.darkGray);
            g.draw(marker);
            cursor.advance();
            if (flag) {
               break;
            }
         }
      }

   }

   /**
    * Paints handles only for marked bends and only when highlighting is enabled on the graphics;
    * that setting is read once before the loop.
    */
   protected void paintHandles(Graphics2D g) {
      boolean flag = NodeRealizer.flowFlag;
      if (!this.bends.isEmpty()) {
         boolean enabled = RenderHints.isHighlightEnabled(g);

         for(ListCell cell = this.bends.getHead(); cell != null; cell = cell.next()) {
            Bend bend = (Bend)cell.getValue();
            if (bend.isMarked() && enabled) {
               bend.paintHandle(g);
            }

            if (flag) {
               break;
            }
         }

      }
   }

   protected void paintPorts(Graphics2D g) {
      this.sourcePort.draw(g, this.getSourceRealizer());
      this.targetPort.draw(g, this.getTargetRealizer());
   }

   /**
    * Draws arrow heads at the ends of the cached path. For each enabled end it takes the direction
    * of the end segment and normalizes it. When that end is shortened, it pushes the anchor
    * outward by arrow length times scale. It then builds a rotate-then-translate transform so the
    * arrow's local +x axis points outward from the line. A zero-length end segment draws no arrow.
    */
   protected void paintArrows(Graphics2D g) {
      boolean flag = NodeRealizer.flowFlag;
      if (this.sourceArrow != ArrowStyle.NONE || this.targetArrow != ArrowStyle.NONE) {
         PathIterator it = this.path.getPathIterator(null);
         Scratch scratch = Scratch.getInstance();
         AffineTransform transform = scratch.transform;
         float[] coords = scratch.scratchFloats;
         // The first segment is the move-to start point and the second gives the next point; if
         // only a move-to exists, coords still hold the start and the zero length skips the arrow.
         it.currentSegment(coords);
         it.next();
         float x = coords[0];
         float y = coords[1];
         it.currentSegment(coords);
         it.next();
         double scale = this.getArrowScale();
         if (this.sourceArrow != ArrowStyle.NONE) {
            // Example: start (0,0) and next point (10,0) give dx -1, dy 0 after normalizing; with
            // arrow length 8, scale 1 and a shortened source, the anchor moves to (-8,0).
            double dx = x - coords[0];
            double dy = y - coords[1];
            double length = Math.sqrt(dx * dx + dy * dy);
            if (length > 0.0D) {
               dx /= length;
               dy /= length;
               if (this.isSourceShortened()) {
                  x = (float)(x + this.sourceArrow.getLength() * dx * scale);
                  y = (float)(y + this.sourceArrow.getLength() * dy * scale);
               }

               // Matrix columns (dx,dy) and (-dy,dx) rotate the arrow's +x axis onto the outward
               // direction, then translate it to the anchor.
               transform.setTransform(dx, dy, -dy, dx, x, y);
               if (scale != 1.0D) {
                  transform.scale(scale, scale);
               }

               this.sourceArrow.draw(g, transform);
            }
         }

         if (this.targetArrow != ArrowStyle.NONE) {
            // walk to the last segment of the path
            while(!it.isDone()) {
               x = coords[0];
               y = coords[1];
               it.currentSegment(coords);
               it.next();
               if (flag) {
                  return;
               }

               if (flag) {
                  break;
               }
            }

            // After the loop x,y hold the point before the last and coords hold the last point, so
            // this direction points outward past the target end.
            double dx = coords[0] - x;
            double dy = coords[1] - y;
            double length = Math.sqrt(dx * dx + dy * dy);
            if (length > 0.0D) {
               dx /= length;
               dy /= length;
               if (this.isTargetShortened()) {
                  coords[0] = (float)(coords[0] + this.targetArrow.getLength() * dx * scale);
                  coords[1] = (float)(coords[1] + this.targetArrow.getLength() * dy * scale);
               }

               transform.setTransform(dx, dy, -dy, dx, coords[0], coords[1]);
               if (scale != 1.0D) {
                  transform.scale(scale, scale);
               }

               this.targetArrow.draw(g, transform);
            }
         }
      }
   }

   /**
    * Scales arrows with one eighth of the line width's growth: width 1 keeps 1, width 3 gives
    * 1.25, width 9 gives 2, and width 0 gives 0.875.
    */
   public double getArrowScale() {
      double scale = this.getLineStyle().getLineWidth();
      if (scale != 1.0D) {
         scale = 1.0D + (scale - 1.0D) / 8.0D;
      }

      return scale;
   }

   /**
    * Walks labels from last to first and paints only visible ones that have text or a model, so
    * label 0 is painted last and ends up on top.
    */
   protected void paintLabels(Graphics2D g) {
      boolean flag = NodeRealizer.flowFlag;
      if (this.labels != null) {
         for(int i = this.labels.size() - 1; i >= 0; --i) {
            EdgeLabel label = this.getLabel(i);
            if (label.isVisible() && (label.getText().length() != 0 || label.getModel() != null)) {
               label.paint(g);
            }

            if (flag) {
               break;
            }
         }
      }

   }

   /**
    * A selected edge is drawn as highlighted only when the graphics has highlighting enabled.
    */
   static boolean isHighlighted(AbstractEdge edge, Graphics2D g) {
      return edge.isSelected() && RenderHints.isHighlightEnabled(g);
   }

   /**
    * With not true the hint must equal RENDER_ON; with not false anything except RENDER_OFF
    * counts, including no hint at all.
    */
   static boolean hasRenderHint(Graphics2D v, boolean not) {
      Object hint = v.getRenderingHint(RenderHints.RENDER_KEY);
      return not ? RenderHints.RENDER_ON.equals(hint) : !RenderHints.RENDER_OFF.equals(hint);
   }

   /**
    * Implemented by subclasses; updateCache passes two scratch points and keeps only bits 4 and 8
    * of the returned mask as the shortened-end flags.
    */
   protected abstract byte computeClipMask(Point2D source, Point2D target);

   /**
    * Static entry point that forwards all arguments unchanged to PathGeometry.computeClipMask.
    */
   public static final byte computeClip(AbstractEdge customEdge, GeneralPath p1, GeneralPath p2, Point2D source, Point2D target) {
      return PathGeometry.computeClipMask(customEdge, p1, p2, source, target);
   }

   /**
    * Rebuilds derived state. It drops cached bounds, clears both shortened bits (-13 is ~12) and
    * copies bits 4 and 8 of the new clip mask into flags. A non-empty path then sets bit 2 and
    * takes its ends from the scratch points. An empty path clears bit 2 and falls back to the
    * ports' screen positions. dirty is cleared last in both cases.
    */
   protected final void updateCache() {
      boolean flag = NodeRealizer.flowFlag;
      Scratch scratch = Scratch.getInstance();
      // Start is point2 and end is point1 of the scratch object; swapping them would reverse the
      // cached ends.
      Point2D.Double start = scratch.point2;
      Point2D.Double end = scratch.point1;
      this.clearBoundsCache();
      this.flags &= -13;
      byte mask = this.computeClipMask(start, end);
      // Example: a mask of 0x1C keeps only 0x0C, marking both ends shortened while bit 0x10 is
      // discarded.
      this.flags |= 12 & mask;
      PathIterator it = this.path.getPathIterator(null);
      boolean hasPath = true;
      readEnds: {
         if (it.isDone()) {
            hasPath = false;
            if (!flag) {
               break readEnds;
            }
         }

         this.startX = (float)start.x;
         this.startY = (float)start.y;
         this.endX = (float)end.x;
         this.endY = (float)end.y;
      }

      if (hasPath) {
         this.flags |= 2;
         if (!flag) {
            this.dirty = false;
            return;
         }
      }

      // without a path the end points come from the ports
      this.flags &= -3;
      c port = this.getTargetPort();
      this.endX = (float)port.getScreenX(this.getTargetRealizer());
      this.endY = (float)port.getScreenY(this.getTargetRealizer());
      port = this.getSourcePort();
      this.startX = (float)port.getScreenX(this.getSourceRealizer());
      this.startY = (float)port.getScreenY(this.getSourceRealizer());
      this.dirty = false;
   }

   public boolean isFullyValid() {
      // True only when both bit 1 (visible) and bit 2 (path present) are set; dirty is not
      // checked.
      return (this.flags & 3) == 3;
   }

   public Point2D getStartPoint() {
      // Refreshes a dirty cache first and returns a new point, so callers may modify it freely.
      if (this.isDirty()) {
         this.updateCache();
      }

      return new Point2D.Float(this.startX, this.startY);
   }

   public Point2D getEndPoint() {
      if (this.isDirty()) {
         this.updateCache();
      }

      return new Point2D.Float(this.endX, this.endY);
   }

   public boolean isCurved() {
      return this.curved;
   }

   public void setCurved(boolean curved) {
      // Changes only the field without invalidating; paintEdge reads it on each paint.
      if (curved != this.curved) {
         this.curved = curved;
      }

   }

   public Color getLineColor() {
      return this.lineColor;
   }

   /**
    * Color is read at paint time, so no invalidation happens here; null suppresses the line and
    * arrows in paintEdge.
    */
   public void setLineColor(Color c) {
      this.lineColor = c;
   }

   public static void setSelectionColor(Color c) {
      selectionColor = c;
   }

   public static void setHandleColor(Color c) {
      handleColor = c;
   }

   public static Color getHandleColor() {
      return handleColor;
   }

   public static Color getSelectionColor() {
      return selectionColor;
   }

   public LineStyle getLineStyle() {
      return this.lineStyle;
   }

   /**
    * Invalidates only when the width changes and at least one arrow has nonzero length, since
    * arrow scale follows line width. The same reference, or a style of equal width, only swaps the
    * field. Neither the current nor the new style may be null.
    */
   public void setLineStyle(LineStyle lineStyle) {
      if (this.lineStyle != lineStyle) {
         if (this.lineStyle.getLineWidth() != lineStyle.getLineWidth() && (this.sourceArrow.getLength() != 0.0D || this.targetArrow.getLength() != 0.0D)) {
            this.invalidate();
         }

         this.lineStyle = lineStyle;
      }

   }

   public static void setSelectionStroke(LineStyle selectStroke) {
      selectionStroke = selectStroke;
   }

   public static Stroke getSelectionStroke() {
      return selectionStroke;
   }

   public ArrowStyle getTargetArrow() {
      return this.targetArrow;
   }

   public void setTargetArrow(ArrowStyle arrow) {
      this.applyTargetArrow(arrow);
   }

   public ArrowStyle getTargetArrowStyle() {
      return this.targetArrow;
   }

   public void applyTargetArrow(ArrowStyle arrow) {
      // The same object is ignored; a different object with equal kind and length is stored
      // without invalidating.
      if (arrow != this.targetArrow) {
         if (this.targetArrow.getKind() != arrow.getKind() || this.targetArrow.getLength() != arrow.getLength()) {
            this.invalidate();
         }

         this.targetArrow = arrow;
      }

   }

   public ArrowStyle getSourceArrow() {
      return this.sourceArrow;
   }

   public void setSourceArrow(ArrowStyle arrow) {
      // Mirrors applyTargetArrow for the source end.
      if (arrow != this.sourceArrow) {
         if (this.sourceArrow.getKind() != arrow.getKind() || this.sourceArrow.getLength() != arrow.getLength()) {
            this.invalidate();
         }

         this.sourceArrow = arrow;
      }

   }

   public void setPathMode(byte mode) {
      this.pathMode = mode;
   }

   public byte getPathMode() {
      return this.pathMode;
   }

   public void setVisible(boolean value) {
      // Setting bit 1 returns early; clearing uses -2, which is ~1, leaving the other flag bits
      // intact.
      if (value) {
         this.flags |= 1;
         if (!NodeRealizer.flowFlag) {
            return;
         }
      }

      this.flags &= -2;
   }

   public boolean isVisible() {
      return (this.flags & 1) == 1;
   }

   public boolean isSourceShortened() {
      // Bit 4 is set by updateCache from the clip mask; paintArrows then moves the source arrow
      // outward by its scaled length.
      return (this.flags & 4) == 4;
   }

   public boolean isTargetShortened() {
      return (this.flags & 8) == 8;
   }

   public void setSelected(boolean value) {
      // Does nothing when the value is unchanged; otherwise it notifies the view, if attached,
      // with the edge and then calls the onSelectionChanged hook.
      if (value != this.selected) {
         this.selected = value;
         GraphView view = this.getGraphView();
         if (view != null) {
            view.fireGraphEvent(this.getEdge());
         }

         this.onSelectionChanged();
      }

   }

   void onSelectionChanged() {
   }

   public boolean isSelected() {
      return this.selected;
   }

   public void invalidate() {
      // Labels are invalidated first, from last to first, before the edge is marked dirty and its
      // bounds dropped.
      if (this.labels != null) {
         for(int i = this.labels.size() - 1; i >= 0; --i) {
            this.getLabel(i).invalidate();
         }
      }

      this.dirty = true;
      this.clearBoundsCache();
   }

   protected boolean isDirty() {
      return this.dirty;
   }

   public GeneralPath getPath() {
      // Returns the cached path object itself, not a copy, after refreshing it.
      if (this.isDirty()) {
         this.updateCache();
      }

      return this.path;
   }

   public NodeFactory asNodeFactory() {
      // Lets callers reach the NodeFactory view of this edge without an instanceof check; null
      // when this edge does not implement it.
      return this instanceof NodeFactory ? (NodeFactory)this : null;
   }

   public void addLabel(EdgeLabel label) {
      // Sets the owner before storing and creates the list with capacity 1 on first use;
      // ArrayList.add accepts the same label more than once.
      label.setOwner(this);
      if (this.labels == null) {
         this.labels = new ArrayList(1);
      }

      this.labels.add(label);
   }

   public void removeLabel(EdgeLabel label) {
      // Removes by equals and marks dirty so the next read recomputes; nothing happens when no
      // list exists.
      if (this.labels != null) {
         this.labels.remove(label);
         this.dirty = true;
      }

   }

   public void removeLabelAt(int index) {
      // With no list the message reports size 0; otherwise the list's own exception is replaced by
      // one carrying the current size.
      if (this.labels == null) {
         throw new IndexOutOfBoundsException("Index: " + index + ", Size: 0");
      } else {
         try {
            this.labels.remove(index);
            this.dirty = true;
         } catch (IndexOutOfBoundsException e) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.labels.size());
         }
      }
   }

   public EdgeLabel getOrCreateLabel() {
      // Creates the first label through the overridable createLabel only when none exist, so
      // getLabel(0) cannot fail here.
      if (this.getLabelCount() == 0) {
         this.addLabel(this.createLabel());
      }

      return this.getLabel(0);
   }

   public int getLabelCount() {
      return this.labels != null ? this.labels.size() : 0;
   }

   public EdgeLabel getLabel(int index) {
      if (this.labels == null) {
         // Without a list any index fails, reported as index 0.
         throw new ArrayIndexOutOfBoundsException(0);
      } else {
         return (EdgeLabel)this.labels.get(index);
      }
   }

   public void setLabelText(String text) {
      this.getOrCreateLabel().setText(text);
   }

   /**
    * Reading the text also creates a label when none exists, so this getter can change
    * getLabelCount from 0 to 1.
    */
   public String getLabelText() {
      return this.getOrCreateLabel().getText();
   }

   public EdgeLabel createLabel() {
      return new EdgeLabel();
   }

   public boolean hitTest(double x, double y) {
      // Uses the cached bounds, widened by 5 on every side, as a quick reject, then the segment
      // test. Hits within 5 units of either end point (distance squared below 25) are refused.
      // Example: on segment (0,0)-(100,0), a click at (3,3) is 3 from the line, a hit, but its
      // distance squared to the start is 18, so false is returned.
      if ((this.flags & 2) == 0) {
         return false;
      } else {
         if (this.isDirty() || this.cachedBounds == null) {
            this.cachedBounds = this.computeBounds(this.cachedBounds);
         }

         double minX = this.cachedBounds.x - 5.0F;
         double minY = this.cachedBounds.y - 5.0F;
         double maxX = minX + this.cachedBounds.width + 10.0D;
         double maxY = minY + this.cachedBounds.height + 10.0D;
         // Strict comparisons, so a point exactly on the widened border misses.
         if (x > minX && x < maxX && y > minY && y < maxY) {
            boolean hit = this.segmentHit(x, y) > 0;
            if (hit) {
               // hits near the end points belong to the nodes
               if (this.getStartPoint().distanceSq(x, y) < 25.0D) {
                  return false;
               }

               if (this.getEndPoint().distanceSq(x, y) < 25.0D) {
                  return false;
               }
            }

            return hit;
         } else {
            return false;
         }
      }
   }

   /**
    * Returns the 1-based index of the path segment within 5 units of the point, or 0 if none is.
    */
   public int segmentHit(double x, double y) {
      // Each following segment is measured from the previous point to the segment's first
      // coordinate pair, so a curve segment is tested against its first control point. Example:
      // points (0,0), (10,0), (10,10) and a click at (9,5): segment 1 gives distance squared 25,
      // not a hit, and segment 2 gives 1, so 2 is returned.
      boolean flag = NodeRealizer.flowFlag;
      int segment = 1;
      if (this.isDirty()) {
         this.updateCache();
      }

      PathIterator it = this.path.getPathIterator(null);
      if (it.isDone()) {
         return 0;
      } else {
         float[] coords = Scratch.getInstance().scratchFloats;
         it.currentSegment(coords);
         it.next();
         float lastX = coords[0];
         float lastY = coords[1];
         int result;

         while(!it.isDone()) {
            it.currentSegment(coords);
            double distSq = Line2D.ptSegDistSq(lastX, lastY, coords[0], coords[1], x, y);
            // Maps the squared distance to -1, 0 or 1 against 25; only -1, strictly inside 5
            // units, counts as a hit.
            result = distSq < 25.0D ? -1 : (distSq == 25.0D ? 0 : 1);
            if (flag) {
               return result;
            }

            if (result < 0) {
               return segment;
            }

            ++segment;
            it.next();
            lastX = coords[0];
            lastY = coords[1];
            if (flag) {
               break;
            }
         }

         result = 0;
         return result;
      }
   }

   public void unionBounds(Rectangle2D in) {
      // Recomputes bounds when dirty or missing, then unites them into the caller's rectangle
      // through RectUtil.
      if (this.isDirty() || this.cachedBounds == null) {
         this.cachedBounds = this.computeBounds(this.cachedBounds);
      }

      RectUtil.union(in, this.cachedBounds, in);
   }

   /**
    * Returns true when the region touches any straight segment of the cached path or, if
    * checkLabels is set, the bounds of any visible label with text or a model. Cached bounds that
    * miss the region reject early, and missing bounds skip that shortcut. An empty path returns
    * false without checking labels.
    */
   public boolean intersectsEdge(Rectangle2D region, boolean checkLabels) {
      boolean flag = NodeRealizer.flowFlag;
      if (this.isDirty()) {
         this.updateCache();
      }

      if (this.cachedBounds != null && !this.cachedBounds.intersects(region)) {
         return false;
      } else {
         PathIterator it = this.path.getPathIterator(null);
         if (it.isDone()) {
            return false;
         } else {
            float[] coords = Scratch.getInstance().scratchFloats;
            it.currentSegment(coords);
            it.next();
            float lastX = coords[0];
            float lastY = coords[1];
            boolean hit;

            while(true) {
               if (!it.isDone()) {
                  it.currentSegment(coords);
                  // Segments use only their first coordinate pair, as in segmentHit.
                  hit = region.intersectsLine(lastX, lastY, coords[0], coords[1]);
                  if (flag) {
                     break;
                  }

                  if (hit) {
                     return true;
                  }

                  it.next();
                  lastX = coords[0];
                  lastY = coords[1];
                  if (!flag) {
                     continue;
                  }
               }

               hit = checkLabels;
               break;
            }

            if (hit) {
               // Labels are scanned from last to first, matching the paint order.
               int i = this.getLabelCount() - 1;

               do {
                  if (i < 0) {
                     break;
                  }

                  EdgeLabel label = this.getLabel(i);
                  hit = label.isVisible();
                  if (flag) {
                     return hit;
                  }

                  if (hit && (label.getText().length() != 0 || label.getModel() != null)) {
                     Box2 box = label.getBounds();
                     if (region.intersects(box.x, box.y, box.width, box.height)) {
                        return true;
                     }
                  }

                  --i;
               } while (!flag);
            }

            hit = false;
            return hit;
         }
      }
   }

   /**
    * Null marks the bounds as stale for hitTest, unionBounds and intersectsRegion.
    */
   void clearBoundsCache() {
      this.cachedBounds = null;
   }

   /**
    * With clean cached bounds only the bounding box is tested, which can report a hit where the
    * path itself does not pass. Otherwise it first tries containment checks in order: any bend,
    * then the end point, then the start point. Only after those does it recompute the bounds and
    * test them.
    */
   public boolean intersectsRegion(Rectangle2D region) {
      boolean flag = NodeRealizer.flowFlag;
      if (!this.isDirty() && this.cachedBounds != null) {
         return this.cachedBounds.intersects(region);
      } else {
         if (this.bends.size() > 0) {
            ListCell cell = this.bends.getHead();

            while(cell != null) {
               Bend bend = (Bend)cell.getValue();
               if (region.contains(bend.getX(), bend.getY())) {
                  return true;
               }

               cell = cell.next();
               if (flag) {
                  break;
               }
            }
         }

         if (region.contains(this.getEndPoint())) {
            return true;
         } else if (region.contains(this.getStartPoint())) {
            return true;
         } else {
            // Stores the new bounds so later calls take the fast branch until the next
            // invalidation.
            this.cachedBounds = this.computeBounds(this.cachedBounds);
            return this.cachedBounds.intersects(region);
         }
      }
   }

   /**
    * Starts from a 1 by 1 rectangle at the end point, adds the path bounds unless they have zero
    * width and height, and stretches the frame to cover each visible label with text or a model.
    * Example: end (10,10) and path bounds (0,0,10,10) give (0,0,11,11); a label box (20,0,5,5)
    * widens that to (0,0,25,11).
    */
   Rectangle2D.Float computeBounds(Rectangle2D.Float boundsOut) {
      boolean flag = NodeRealizer.flowFlag;
      // getEndPoint already refreshes a dirty cache, so the path read below is current.
      Point2D end = this.getEndPoint();
      Rectangle2D.Float bounds = new Rectangle2D.Float((float)end.getX(), (float)end.getY(), 1.0F, 1.0F);
      if (this.isDirty()) {
         this.updateCache();
      }

      Rectangle2D pathBounds = this.path.getBounds2D();
      if (pathBounds.getWidth() > 0.0D || pathBounds.getHeight() > 0.0D) {
         bounds.add(pathBounds);
      }

      double minX = bounds.getX();
      double maxX = minX + bounds.getWidth();
      double minY = bounds.getY();
      double maxY = minY + bounds.getHeight();
      int i = this.getLabelCount() - 1;

      while(i >= 0) {
         EdgeLabel label = this.getLabel(i);
         if (flag) {
            return bounds;
         }

         if (label.isVisible() && (label.getText().length() != 0 || label.getModel() != null)) {
            Box2 box = label.getBounds();
            maxX = Math.max(box.x + box.width, maxX);
            minX = Math.min(box.x, minX);
            maxY = Math.max(box.y + box.height, maxY);
            minY = Math.min(box.y, minY);
         }

         --i;
         if (flag) {
            break;
         }
      }

      bounds.setFrame(minX, minY, maxX - minX, maxY - minY);
      return bounds;
   }

   /**
    * Writes format version 6 in this order: the bend count and float coordinates, and the line
    * color object. Next come the target and source arrow codes, each followed by its custom value
    * when the code is 0, and then the line style. Each port follows as an encoded class name plus
    * its own data. Last come the label count, the labels, and the visibility and curved flags.
    * readData reads version 6 back in the same order.
    */
   public void writeData(ObjectOutputStream oos) throws IOException {
      boolean flag = NodeRealizer.flowFlag;
      // format version, see readData
      oos.writeByte(6);
      oos.writeInt(this.bends.size());
      BendIterator cursor = this.bendIterator();

      while(true) {
         if (cursor.hasNext()) {
            // Coordinates are narrowed to float, so double positions lose precision on a round
            // trip.
            oos.writeFloat((float)cursor.current().getX());
            oos.writeFloat((float)cursor.current().getY());
            cursor.advance();
            if (flag) {
               break;
            }

            if (!flag) {
               continue;
            }
         }

         oos.writeObject(this.getLineColor());
         oos.writeByte(this.getTargetArrow().getCode());
         break;
      }

      // Code 0 is followed by the arrow's custom value, which the readers cast to String for
      // ArrowStyle.fromName.
      if (this.getTargetArrow().getCode() == 0) {
         oos.writeObject(this.getTargetArrow().getCustomValue());
      }

      oos.writeByte(this.getSourceArrow().getCode());
      if (this.getSourceArrow().getCode() == 0) {
         oos.writeObject(this.getSourceArrow().getCustomValue());
      }

      LineStyle.write(oos, this.lineStyle);
      // Class names pass through ClassNameCodec, and readV4 decodes them before loading the class
      // with newPort.
      oos.writeObject(ClassNameCodec.encode(this.sourcePort.getClass().getName()));
      this.sourcePort.writeData(oos);
      oos.writeObject(ClassNameCodec.encode(this.targetPort.getClass().getName()));
      this.targetPort.writeData(oos);
      // Each label writes its own data after the count; readV4 creates labels through createLabel
      // to read them back.
      oos.writeInt(this.getLabelCount());

      for(int i = 0; i < this.getLabelCount(); ++i) {
         this.getLabel(i).writeData(oos);
         if (flag) {
            return;
         }

         if (flag) {
            break;
         }
      }

      oos.writeBoolean(this.isVisible());
      oos.writeBoolean(this.curved);
   }

   /**
    * The first byte selects the reader: 0 to 4 use their own methods, while 5 and 6 reuse readV4
    * and then read visibility and, for 6, the curved flag. Any other byte throws
    * CorruptDataException carrying the version. The readers append to the existing bends and
    * labels rather than replacing them.
    */
   public void readData(ObjectInputStream ois) throws IOException, ClassNotFoundException {
      boolean flag = NodeRealizer.flowFlag;
      byte version;
      switch(version = ois.readByte()) {
      case 0:
         this.readV0(ois);
         if (!flag) {
            return;
         }
      case 1:
         this.readV1(ois);
         if (!flag) {
            return;
         }
      case 2:
         this.readV2(ois);
         if (!flag) {
            return;
         }
      case 3:
         this.readV3(ois);
         if (!flag) {
            return;
         }
      case 4:
         this.readV4(ois);
         if (!flag) {
            return;
         }
      case 5:
         this.readV4(ois);
         this.setVisible(ois.readBoolean());
         if (!flag) {
            return;
         }
      case 6:
         this.readV4(ois);
         this.setVisible(ois.readBoolean());
         this.curved = ois.readBoolean();
         if (!flag) {
            return;
         }
      default:
         throw new CorruptDataException(version);
      }
   }

   /**
    * Loads the named class through this class's loader without running its static initializer,
    * rejects types not assignable to c, and creates an instance with the no-argument constructor.
    * Access and instantiation failures reach the callers, which convert them to
    * CorruptDataException.
    */
   private static c newPort(String className) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
      Class type = Class.forName(className, false, AbstractEdge.class.getClassLoader());
      if (!c.class.isAssignableFrom(type)) {
         throw new CorruptDataException("Could not construct Port!");
      }

      return (c)type.newInstance();
   }

   /**
    * Reads the layout that writeData produces after the version byte, up to the labels. Unlike
    * readV3, the line style comes from LineStyle.read. Each label is added, which sets its owner,
    * before it reads its own data.
    */
   void readV4(ObjectInputStream ois) throws IOException, ClassNotFoundException {
      boolean flag = NodeRealizer.flowFlag;
      int bendCount = ois.readInt();
      int i = 0;

      while(true) {
         if (i < bendCount) {
            // Java evaluates arguments left to right, so the first float read is x and the second
            // y.
            this.addBend(ois.readFloat(), ois.readFloat());
            ++i;
            if (flag) {
               break;
            }

            if (!flag) {
               continue;
            }
         }

         this.setLineColor((Color)ois.readObject());
         // The target arrow code is stored in the loop counter i, which is reused below.
         i = ois.readByte();
         break;
      }

      readTarget: {
         // A nonzero code selects an arrow through fromCode; code 0 is followed by a string that
         // fromName resolves, and a null result leaves the current arrow in place.
         if (i != 0) {
            this.setTargetArrow(ArrowStyle.fromCode((byte)i));
            if (!flag) {
               break readTarget;
            }
         }

         ArrowStyle arrow = ArrowStyle.fromName((String)ois.readObject());
         if (arrow != null) {
            this.setTargetArrow(arrow);
         }
      }

      byte sourceCode = ois.readByte();
      readSource: {
         if (sourceCode != 0) {
            this.setSourceArrow(ArrowStyle.fromCode(sourceCode));
            if (!flag) {
               break readSource;
            }
         }

         ArrowStyle arrow = ArrowStyle.fromName((String)ois.readObject());
         if (arrow != null) {
            this.setSourceArrow(arrow);
         }
      }

      // Assigned directly, bypassing setLineStyle and its invalidation check.
      this.lineStyle = LineStyle.read(ois);

      try {
         String className = (String)ois.readObject();
         // The stored name is decoded first; the port then reads its data, and setSourcePort sets
         // the owner and invalidates.
         this.sourcePort = newPort(ClassNameCodec.decode(className));
         this.sourcePort.readData(ois);
         this.setSourcePort(this.sourcePort);
         className = (String)ois.readObject();
         this.targetPort = newPort(ClassNameCodec.decode(className));
         this.targetPort.readData(ois);
         this.setTargetPort(this.targetPort);
      } catch (IllegalAccessException e) {
         throw new CorruptDataException("Could not construct Port!");
      } catch (InstantiationException e) {
         throw new CorruptDataException("Could not instantiate Port!");
      }

      int labelCount = ois.readInt();

      for(int j = 0; j < labelCount; ++j) {
         EdgeLabel label = this.createLabel();
         this.addLabel(label);
         label.readData(ois);
         if (flag) {
            break;
         }
      }

   }

   /**
    * Same sequence as readV4, except the line style comes from two bytes passed to
    * LineStyle.create.
    */
   void readV3(ObjectInputStream ois) throws IOException, ClassNotFoundException {
      boolean flag = NodeRealizer.flowFlag;
      int bendCount = ois.readInt();
      int i = 0;

      while(true) {
         if (i < bendCount) {
            this.addBend(ois.readFloat(), ois.readFloat());
            ++i;
            if (flag) {
               break;
            }

            if (!flag) {
               continue;
            }
         }

         this.setLineColor((Color)ois.readObject());
         i = ois.readByte();
         break;
      }

      readTarget: {
         if (i != 0) {
            this.setTargetArrow(ArrowStyle.fromCode((byte)i));
            if (!flag) {
               break readTarget;
            }
         }

         ArrowStyle arrow = ArrowStyle.fromName((String)ois.readObject());
         if (arrow != null) {
            this.setTargetArrow(arrow);
         }
      }

      byte sourceCode = ois.readByte();
      readSource: {
         if (sourceCode != 0) {
            this.setSourceArrow(ArrowStyle.fromCode(sourceCode));
            if (!flag) {
               break readSource;
            }
         }

         ArrowStyle arrow = ArrowStyle.fromName((String)ois.readObject());
         if (arrow != null) {
            this.setSourceArrow(arrow);
         }
      }

      this.lineStyle = LineStyle.create(ois.readByte(), ois.readByte());

      try {
         String className = (String)ois.readObject();
         this.sourcePort = newPort(ClassNameCodec.decode(className));
         this.sourcePort.readData(ois);
         this.setSourcePort(this.sourcePort);
         className = (String)ois.readObject();
         this.targetPort = newPort(ClassNameCodec.decode(className));
         this.targetPort.readData(ois);
         this.setTargetPort(this.targetPort);
      } catch (IllegalAccessException e) {
         throw new CorruptDataException("Could not construct Port!");
      } catch (InstantiationException e) {
         throw new CorruptDataException("Could not instantiate Port!");
      }

      int labelCount = ois.readInt();

      for(int j = 0; j < labelCount; ++j) {
         EdgeLabel label = this.createLabel();
         this.addLabel(label);
         label.readData(ois);
         if (flag) {
            break;
         }
      }

   }

   /**
    * Version 2 places the label count and labels right after the bends, before the color, and has
    * no labels at the end; the rest matches readV3.
    */
   void readV2(ObjectInputStream ois) throws IOException, ClassNotFoundException {
      boolean flag = NodeRealizer.flowFlag;
      int bendCount = ois.readInt();
      int i = 0;

      while(true) {
         if (i < bendCount) {
            this.addBend(ois.readFloat(), ois.readFloat());
            ++i;
            if (flag) {
               break;
            }

            if (!flag) {
               continue;
            }
         }

         // i changes here from bend index to label count.
         i = ois.readInt();
         break;
      }

      int j = 0;

      while(true) {
         if (j < i) {
            EdgeLabel label = this.createLabel();
            this.addLabel(label);
            label.readData(ois);
            ++j;
            if (flag) {
               break;
            }

            if (!flag) {
               continue;
            }
         }

         this.setLineColor((Color)ois.readObject());
         // j now holds the target arrow code.
         j = ois.readByte();
         break;
      }

      readTarget: {
         if (j != 0) {
            this.setTargetArrow(ArrowStyle.fromCode((byte)j));
            if (!flag) {
               break readTarget;
            }
         }

         ArrowStyle arrow = ArrowStyle.fromName((String)ois.readObject());
         if (arrow != null) {
            this.setTargetArrow(arrow);
         }
      }

      byte sourceCode = ois.readByte();
      readSource: {
         if (sourceCode != 0) {
            this.setSourceArrow(ArrowStyle.fromCode(sourceCode));
            if (!flag) {
               break readSource;
            }
         }

         ArrowStyle arrow = ArrowStyle.fromName((String)ois.readObject());
         if (arrow != null) {
            this.setSourceArrow(arrow);
         }
      }

      this.lineStyle = LineStyle.create(ois.readByte(), ois.readByte());

      try {
         String className = (String)ois.readObject();
         this.sourcePort = newPort(ClassNameCodec.decode(className));
         this.sourcePort.readData(ois);
         this.setSourcePort(this.sourcePort);
         className = (String)ois.readObject();
         this.targetPort = newPort(ClassNameCodec.decode(className));
         this.targetPort.readData(ois);
         this.setTargetPort(this.targetPort);
      } catch (IllegalAccessException e) {
         throw new CorruptDataException("Could not construct Port!");
      } catch (InstantiationException e) {
         throw new CorruptDataException("Could not instantiate Port!");
      }
   }

   /**
    * Version 1 matches readV2 except in two ways. Each label reads its data before it is added.
    * Each port starts with a boolean marker: true means a default port with nothing more to read,
    * false means a plain class name followed by the port's data.
    */
   void readV1(ObjectInputStream ois) throws IOException, ClassNotFoundException {
      boolean flag = NodeRealizer.flowFlag;
      int bendCount = ois.readInt();
      int i = 0;

      while(true) {
         if (i < bendCount) {
            this.addBend(ois.readFloat(), ois.readFloat());
            ++i;
            if (flag) {
               break;
            }

            if (!flag) {
               continue;
            }
         }

         i = ois.readInt();
         break;
      }

      int j = 0;

      while(true) {
         if (j < i) {
            EdgeLabel label = this.createLabel();
            label.readData(ois);
            this.addLabel(label);
            ++j;
            if (flag) {
               break;
            }

            if (!flag) {
               continue;
            }
         }

         this.setLineColor((Color)ois.readObject());
         j = ois.readByte();
         break;
      }

      readTarget: {
         if (j != 0) {
            this.setTargetArrow(ArrowStyle.fromCode((byte)j));
            if (!flag) {
               break readTarget;
            }
         }

         ArrowStyle arrow = ArrowStyle.fromName((String)ois.readObject());
         if (arrow != null) {
            this.setTargetArrow(arrow);
         }
      }

      byte sourceCode = ois.readByte();
      readSource: {
         if (sourceCode != 0) {
            this.setSourceArrow(ArrowStyle.fromCode(sourceCode));
            if (!flag) {
               break readSource;
            }
         }

         ArrowStyle arrow = ArrowStyle.fromName((String)ois.readObject());
         if (arrow != null) {
            this.setSourceArrow(arrow);
         }
      }

      this.lineStyle = LineStyle.create(ois.readByte(), ois.readByte());

      try {
         readSourcePort: {
            // A true marker creates a default port without reading a class name or port data.
            if (ois.readBoolean()) {
               this.sourcePort = new c();
               if (!flag) {
                  break readSourcePort;
               }
            }

            String className = (String)ois.readObject();
            // old class names fall back to the default port class
            if (className.startsWith("y.graph")) {
               className = "com.welneria.obf.B.I.c";
            }

            // The name is used as written, without ClassNameCodec decoding.
            this.sourcePort = newPort(className);
            this.sourcePort.readData(ois);
         }

         if (ois.readBoolean()) {
            this.targetPort = new c();
            if (!flag) {
               // setPorts sets both owners and invalidates the edge.
               this.setPorts(this.sourcePort, this.targetPort);
               return;
            }
         }

         String className = (String)ois.readObject();
         if (className.startsWith("y.graph")) {
            className = "com.welneria.obf.B.I.c";
         }

         this.targetPort = newPort(className);
         this.targetPort.readData(ois);
         this.setPorts(this.sourcePort, this.targetPort);
      } catch (IllegalAccessException e) {
         throw new CorruptDataException("Could not construct Port!");
      } catch (InstantiationException e) {
         throw new CorruptDataException("Could not instantiate Port!");
      }
   }

   /**
    * Version 0 holds exactly one label, read before the line color, and no source arrow at all, so
    * the source arrow keeps its current value; ports follow the same marker scheme as readV1.
    */
   void readV0(ObjectInputStream ois) throws IOException, ClassNotFoundException {
      boolean flag = NodeRealizer.flowFlag;
      int bendCount = ois.readInt();
      int i = 0;

      while(i < bendCount) {
         if (flag) {
            break;
         }

         this.addBend(ois.readFloat(), ois.readFloat());
         ++i;
      }

      // The label reads its data before addLabel sets its owner, as in readV1.
      EdgeLabel label = this.createLabel();
      label.readData(ois);
      this.addLabel(label);
      this.setLineColor((Color)ois.readObject());
      byte targetCode = ois.readByte();
      readTarget: {
         if (targetCode != 0) {
            this.setTargetArrow(ArrowStyle.fromCode(targetCode));
            if (!flag) {
               break readTarget;
            }
         }

         ArrowStyle arrow = ArrowStyle.fromName((String)ois.readObject());
         if (arrow != null) {
            this.setTargetArrow(arrow);
         }
      }

      this.lineStyle = LineStyle.create(ois.readByte(), ois.readByte());

      try {
         readSourcePort: {
            if (ois.readBoolean()) {
               this.sourcePort = new c();
               if (!flag) {
                  break readSourcePort;
               }
            }

            String className = (String)ois.readObject();
            // old class names fall back to the default port class
            if (className.startsWith("y.graph")) {
               className = "com.welneria.obf.B.I.c";
            }

            this.sourcePort = newPort(className);
            this.sourcePort.readData(ois);
         }

         if (ois.readBoolean()) {
            this.targetPort = new c();
            if (!flag) {
               this.setPorts(this.sourcePort, this.targetPort);
               return;
            }
         }

         String className = (String)ois.readObject();
         if (className.startsWith("y.graph")) {
            className = "com.welneria.obf.B.I.c";
         }

         this.targetPort = newPort(className);
         this.targetPort.readData(ois);
         this.setPorts(this.sourcePort, this.targetPort);
      } catch (IllegalAccessException e) {
         throw new CorruptDataException("Could not construct Port!");
      } catch (InstantiationException e) {
         throw new CorruptDataException("Could not instantiate Port!");
      }
   }
}
