/*
 * Shows side-selection arrows for the ends of a dragged edge segment and, when the drag is
 * applied, stores the chosen side on the source or target Terminal. The first trackMouse after a
 * reset reads the diagram selection once, keeps a lone selected Handle and adds an overlay built
 * by rebuildHandle. Later moves rebuild that overlay from the handle's current position. sideFor
 * turns that position into a side of the end node, rebuildHandle checks it against getAllowedSides
 * and buildArrow draws it. applyChanges commits the side, removes the overlay and sets needsSetup
 * so the next drag re-reads the selection.
 */
package com.welneria.obf.editor;

import com.welneria.obf.graph.model.CellIterator;
import com.welneria.obf.graph.model.Edge;
import com.welneria.obf.graph.model.Node;
import com.welneria.obf.graph.model.Terminal;
import com.welneria.obf.graph.layout.Side;
import com.welneria.obf.graph.geom.Point2;
import java.awt.Color;
import java.awt.geom.GeneralPath;

public class ConnectorEndHandles extends MoveTool
{
  /**
   * Largest gap between the handle and the node's outer edge that still picks a side in sideFor;
   * beyond it the flag-0 side is returned.
   */
  private float snapDistance = 500;
  protected Terminal source;
  protected Terminal target;
  protected Drawable handleShape;
  /**
   * True until trackMouse has read the selection for the current drag; applyChanges sets it back.
   */
  private boolean needsSetup = true;

  /**
   * The lone selected handle being dragged, or null when the selection did not qualify or the
   * overlay could not be built.
   */
  private Handle selectedSegment;

  // top, right, bottom, left
  private final static Side[] SIDE_FLAGS = new Side[] {
    Side.fromFlags((byte) 1),
    Side.fromFlags((byte) 4),
    Side.fromFlags((byte) 2),
    Side.fromFlags((byte) 8)
  };

  private static final float SHORT_OFFSET = 5.f;
  private static final float MEDIUM_OFFSET = 10.f;
  private static final float LONG_OFFSET = 15.f;

  /**
   * Seven-point arrow outline around the origin with its tip at (0, -7.5) and its base at y = 7.5,
   * so untransformed it points toward negative y.
   */
  private static final float[] ARROW_POINTS = new float[] {
    -SHORT_OFFSET/3 , LONG_OFFSET/2,
    -SHORT_OFFSET/3 , 0.f,
    -SHORT_OFFSET   , 0.f,
     0              , -LONG_OFFSET/2,
     SHORT_OFFSET   , 0.f,
     SHORT_OFFSET/3 , 0.f,
     SHORT_OFFSET/3 , LONG_OFFSET/2
  };

  private static final float TICK_SMALL = 2.5f;
  private static final float TICK_MEDIUM = 5.0f;
  private static final float TICK_LARGE = 7.5f;
  /**
   * Twelve-point outline of an X with arms reaching 7.5 from the origin, drawn over an arrow to
   * mark a side that is not allowed.
   */
  private static final float[] CROSS_POINTS = new float[] {
    0              , TICK_SMALL,
    TICK_MEDIUM    , TICK_LARGE,
    TICK_LARGE     , TICK_MEDIUM,
    TICK_SMALL     , 0,
    TICK_LARGE     , -TICK_MEDIUM,
    TICK_MEDIUM    , -TICK_LARGE,
    0              , -TICK_SMALL,
   -TICK_MEDIUM    , -TICK_LARGE,
   -TICK_LARGE     , -TICK_MEDIUM,
   -TICK_SMALL     , 0,
   -TICK_LARGE     , TICK_MEDIUM,
   -TICK_MEDIUM    , TICK_LARGE
  };

  /**
   * Calls no MoveTool constructor explicitly, so the superclass no-argument constructor runs.
   */
  public ConnectorEndHandles(Terminal source, Terminal target)
  {
    setSource(source);
    setTarget(target);
  }

  public ConnectorEndHandles(Editor editor, Terminal source, Terminal target)
  {
    super(editor);

    setSource(source);
    setTarget(target);
  }

  /**
   * Runs the move first, then writes the side only when the handle lies on the first or last
   * segment, the matching Terminal is set and the side differs from the stored one.
   */
  protected void applyChanges(double x0, double y0, double x, double y)
  {
    super.applyChanges(x0, y0, x, y);

    Edge edge = null;

    try {
      if (selectedSegment != null) {
        Side side;

        if (source != null && isFirstSegment(selectedSegment)) {
          if (hasEndpoint(selectedSegment.getItem(), true) && (side = sideFor(selectedSegment, true)) != null && !side.equals(source.getSide(selectedSegment.getItem()))) {
            source.setSide(selectedSegment.getItem(), side);
            edge = selectedSegment.getItem();
          }
        }

        if (target != null && isLastSegment(selectedSegment)) {
          if (hasEndpoint(selectedSegment.getItem(), false) && (side = sideFor(selectedSegment, false)) != null && !side.equals(target.getSide(selectedSegment.getItem()))) {
            target.setSide(selectedSegment.getItem(), side);
            edge = selectedSegment.getItem();
          }
        }

        // Drops the handle and overlay so that a later drag cannot reuse them.
        selectedSegment = null;

        if (handleShape != null) {
          Overlay.remove(handleShape);
          disposeHandle(handleShape);
          handleShape = null;
        }
      }
    } finally {
      // Runs even when setSide throws, so the next trackMouse still reads the selection again.
      needsSetup = true;
    }

    // Called once, also when a single-segment edge changed both ends, since both paths store the
    // same item.
    if (edge != null) {
      onHandleChanged(edge);
    }
  }

  protected void onHandleChanged(Edge edge)
  {}

  protected void trackMouse(double x0, double y0, double x, double y)
  {
    Diagram diagram;

    // Setup runs once per drag; later calls only rebuild the overlay.
    if (needsSetup) {
      needsSetup = false;
      diagram = getDiagram();

      CellIterator ei = diagram.getEdges();
      ItemIterator ii = diagram.getItems();
      
      // only a single selected handle and no selected edges
      if (!ei.isValid() && ii.isValid()) {
        selectedSegment = ii.current();
        ii.next();
        // A second valid item means several handles are selected, so none is used.
        if (ii.isValid()) {
          selectedSegment = null;
        }
      }
      else {
        selectedSegment = null;
      }

      if (selectedSegment != null) {
        handleShape = createHandle(selectedSegment);
        if (handleShape != null) {
          Overlay.add(handleShape);
        }
        else {
          // With no overlay there is nothing to show, so the handle is dropped and later moves
          // skip rebuilding.
          selectedSegment = null;
        }
      }
    }
    else if (selectedSegment != null) {
      // rebuildHandle builds a new group for the current handle position; the old shape is taken
      // off the overlay before the new one is added.
      Drawable newShape = rebuildHandle(handleShape, selectedSegment);
      if (newShape != handleShape) {
        if (handleShape != null) {
          Overlay.remove(handleShape);
        }

        handleShape = newShape;

        if (handleShape != null) {
          Overlay.add(handleShape);
        }
      }
    }

    super.trackMouse(x0, y0, x, y);
  }

  protected boolean isFirstSegment(Handle part)
  {
    // Compares references, so the handle must be the very object stored in the edge state.
    return getDiagram().getEdgeState(part.getItem()).get(0) == part;
  }

  protected boolean isLastSegment(Handle part)
  {
    // The edge state must hold at least one entry.
    BaseEdge edgeState = getDiagram().getEdgeState(part.getItem());
    return edgeState.get(edgeState.size() - 1) == part;
  }

  protected Drawable createHandle(Handle part)
  {
    return rebuildHandle(null, part);
  }

  protected void disposeHandle(Drawable handleShape)
  {}

  protected Side sideFor(Handle part, boolean sourceSide)
  {
    Side port;
    ItemView nodeView = getDiagram().getView(sourceSide ? part.getItem().getSourceNode() : part.getItem().getTargetNode());
    // Each size is clamped to at least 20 so that tiny nodes do not skew the ratio; dividing dx by
    // it lets wide nodes need a larger horizontal offset before a left or right side wins.
    double aspectRatio = Math.max(20d, nodeView.getWidth()) / Math.max(20d, nodeView.getHeight());
    double dx;
    double dy;

    // Treats getX/getY as the node centre; a handle within 20 of it or inside the node gets the
    // flag-0 side.
    if (Point2.distance(nodeView.getX(), nodeView.getY(), part.getX(), part.getY()) < 20.f || nodeView.contains(part.getX(), part.getY())) {
      port = Side.fromFlags((byte) 0);
    }
    else {
      // Example: node at (100, 100), 80 by 40, ratio 2, handle at (200, 120): dx = 50 and dy = 20,
      // so the horizontal branch runs; 200 - 100 - 40 = 60 is below 500, giving flag 4, right in
      // the SIDE_FLAGS order.
      dx = (part.getX() - nodeView.getX()) / aspectRatio;
      dy = part.getY() - nodeView.getY();

      if (Math.abs(dx) > Math.abs(dy)) {
        if (dx > 0) {
          // Measures from the node's right edge, not its centre; the other three branches do the
          // same for their sides.
          port = Side.fromFlags(part.getX() - nodeView.getX() - nodeView.getWidth() * 0.5 < snapDistance ? (byte) 4 : (byte) 0);
        }
        else {
          port = Side.fromFlags(nodeView.getX() - nodeView.getWidth() * 0.5 - part.getX() < snapDistance ? (byte) 8 : (byte) 0);
        }
      }
      else {
        if (dy > 0) {
          port = Side.fromFlags(part.getY() - nodeView.getY() - nodeView.getHeight() * 0.5 < snapDistance ? (byte) 2 : (byte) 0);
        }
        else {
          port = Side.fromFlags(nodeView.getY() - nodeView.getHeight() * 0.5 - part.getY() < snapDistance ? (byte) 1 : (byte) 0);
        }
      }
    }

    return port;
  }

  protected Drawable rebuildHandle(Drawable handleShape, Handle segment)
  {
    Node node;
    Edge edge;
    boolean found;
    int i;
    Side[] sides = null;
    Side[] startSpotList = null;
    Side newSource = null;
    Side[] endSpotList = null;
    Side[] sourceSpotList = null;
    Side newTarget = null;

    // sides keeps every allowed source side while the handle gives no side, and only the matching
    // side once it does.
    if (isFirstSegment(segment) && hasEndpoint(segment.getItem(), true)) {
      sides = getAllowedSides(segment.getItem(), true);
      newSource = sideFor(segment, true);
      if (newSource != null && !newSource.isNone()) {
        for (i = 0, found = false; !found && i < sides.length; ++i) {
          if (sides[i].equals(newSource)) {
            found = true;
            sides = new Side[] {newSource};
          }
        }
        // A source side outside the allowed list goes to startSpotList, which is drawn crossed
        // out.
        if (!found) {
          startSpotList = new Side[] {newSource};
          sides = null;
        }
      }
    }

    // Same for the target end: endSpotList holds allowed sides and sourceSpotList holds a rejected
    // side.
    if (isLastSegment(segment) && hasEndpoint(segment.getItem(), false)) {
      endSpotList = getAllowedSides(segment.getItem(), false);
      newTarget = sideFor(segment, false);
      if (newTarget != null && !newTarget.isNone()) {
        for (i = 0, found = false; !found && i < endSpotList.length; ++i) {
          if (endSpotList[i].equals(newTarget)) {
            found = true;
            endSpotList = new Side[] {newTarget};
          }
        }
        if (!found) {
          sourceSpotList = new Side[] {newTarget};
          endSpotList = null;
        }
      }
    }

    // This happens only when the handle is on neither an end segment with a set Terminal, so no
    // overlay is shown.
    if (sides == null && sourceSpotList == null && endSpotList == null && startSpotList == null) {
      return null;
    }

    DrawableGroup group = new DrawableGroup();

    edge = segment.getItem();
    node = edge.getSourceNode();

    if (sides != null) {
      for (i = 0; i < sides.length; ++i) {
        group.add(buildArrow(sides[i], node, edge, true, true));
      }
    }

    if (startSpotList != null) {
      for (i = 0; i < startSpotList.length; ++i) {
        group.add(buildArrow(startSpotList[i], node, edge, true, false));
      }
    }

    node = edge.getTargetNode();

    if (endSpotList != null) {
      for (i = 0; i < endSpotList.length; ++i) {
        group.add(buildArrow(endSpotList[i], node, edge, false, true));
      }
    }

    if (sourceSpotList != null) {
      for (i = 0; i < sourceSpotList.length; ++i) {
        group.add(buildArrow(sourceSpotList[i], node, edge, false, false));
      }
    }

    return group;
  }

  protected Side[] getAllowedSides(Edge edge, boolean sourceSide)
  {
    // All callers share this static array, so it must not be changed; rebuildHandle only swaps its
    // own reference.
    return SIDE_FLAGS;
  }

  protected Drawable buildArrow(Side side, Node node, Edge edge, boolean sourceSide, boolean allowed)
  {
    if (side != null && !side.isNone()) {
      ItemView nodeView = getDiagram().getView(node);
      GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, ARROW_POINTS.length);
      float centerX = (float) nodeView.getX();
      float centerY = (float) nodeView.getY();
      float c = 12.5f;
      float m00;
      float m01;
      float m10;
      float m11;

      // Source arrows, and target arrows when reversed is false, point away from the node;
      // reversed target arrows use the opposite rotation and point toward it, each centred 12.5
      // beyond the node's edge.
      if (sourceSide || !reversed) {
        if (side.isTop()) {
          m00 = 1.f;
          m01 = 0.f;
          m10 = 0.f;
          m11 = 1.f;
          centerY -= (float) nodeView.getHeight() * 0.5f + c;
        }
        else if (side.isRight()) {
          m00 = 0.f;
          m01 = 1.f;
          m10 = -1.f;
          m11 = 0.f;
          centerX += (float) nodeView.getWidth() * 0.5f + c;
        }
        else if (side.isBottom()) {
          m00 = -1.f;
          m01 = 0.f;
          m10 = 0.f;
          m11 = -1.f;
          centerY += (float) nodeView.getHeight() * 0.5f + c;
        }
        else {
          m00 = 0.f;
          m01 = -1.f;
          m10 = 1.f;
          m11 = 0.f;
          centerX -= (float) nodeView.getWidth() * 0.5f + c;
        }
      }
      else if (side.isBottom()) {
        m00 = 1.f;
        m01 = 0.f;
        m10 = 0.f;
        m11 = 1.f;
        centerY += (float) nodeView.getHeight() * 0.5f + c;
      }
      else if (side.isLeft()) {
        m00 = 0.f;
        m01 = 1.f;
        m10 = -1.f;
        m11 = 0.f;
        centerX -= (float) nodeView.getWidth() * 0.5f + c;
      }
      else if (side.isTop()) {
        m00 = -1.f;
        m01 = 0.f;
        m10 = 0.f;
        m11 = -1.f;
        centerY -= (float) nodeView.getHeight() * 0.5f + c;
      }
      else {
        m00 = 0.f;
        m01 = -1.f;
        m10 = 1.f;
        m11 = 0.f;
        centerX += (float) nodeView.getWidth() * 0.5f + c;
      }

      float[] points = allowed ? ARROW_POINTS : CROSS_POINTS;

      // Each local point (px, py) maps to (centerX + m00*px + m10*py, centerY + m01*px + m11*py);
      // for the right side the tip (0, -7.5) becomes (centerX + 7.5, centerY).
      path.moveTo(centerX + m00 * points[0] + m10 * points[1], centerY + m01 * points[0] + m11 * points[1]);

      for (int i = 2; i < points.length; i += 2) {
        path.lineTo(centerX + m00 * points[i] + m10 * points[i + 1], centerY + m01 * points[i] + m11 * points[i + 1]);
      }

      path.closePath();

      if (allowed) {
        return new StyledShape(path, Color.green, Color.black);
      }
      else {
        // A rejected side is drawn as the green arrow with a red cross on top, both at the same
        // centre.
        DrawableGroup group = new DrawableGroup();
        group.add(buildArrow(side, node, edge, sourceSide, true));
        group.add(new StyledShape(path, Color.red, Color.black));
        return group;
      }
    }

    return null;
  }

  protected boolean hasEndpoint(Edge edge, boolean sourceSide)
  {
    // The edge argument is not used; only whether the matching Terminal is set counts.
    return sourceSide ? source != null : target != null;
  }

  public Terminal getSource()
  {
    return source;
  }

  public void setSource(Terminal source)
  {
    this.source = source;
  }

  public Terminal getTarget()
  {
    return target;
  }

  public void setTarget(Terminal target)
  {
    this.target = target;
  }

  public float getSnapDistance()
  {
    return snapDistance;
  }

  public void setSnapDistance(float snapDistance)
  {
    this.snapDistance = snapDistance;
  }

  /**
   * Defaults to true, so target arrows point toward the node unless changed.
   */
  private boolean reversed = true;

  public boolean isReversed()
  {
    return reversed;
  }

  public void setReversed(boolean reversed)
  {
    this.reversed = reversed;
  }
}
