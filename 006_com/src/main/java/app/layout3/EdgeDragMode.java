/*
 * Lets the user drag one end of an existing edge off its port and reattach it to a node, with a
 * snapped preview of where the end may land. beginEdgeDrag hit-tests the ports under the pointer,
 * records which end is dragged (fromSource), the node it sits on (targetNode) and the neighbouring
 * point (referencePoint), builds candidate points through showPreview, and registers undo and
 * property listeners. In restricted mode the drag acts on a copy of the edge in a scratch graph,
 * inside a graph beginUpdate that tempInUse tracks. dragTo snaps each pointer position through
 * snapPoint and moves the end with updateEdgeEnd. moveEndpoint commits the drag: it copies the
 * copy's bends back, reconnects the edge, applies a port candidate and calls cleanup, while
 * endEdgeDrag leaves without committing.
 */
package app.layout3;

import app.geom.Point2;
import app.layout3.helper.GraphEditorHelper;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.Edge;
import app.linked.EdgeList;
import app.linked.Node3;
import app.linked.UndoEdit;
import graph.transform.ArrayUtil;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Iterator;

/**
 * Edge drag/reattach mode with snapping and path preview.
 */
public class EdgeDragMode extends AbstractTool2 {

  public EdgeDragMode() {
    this(null);
  }

  public EdgeDragMode(Canvas2 view2D) {
    super(view2D);
    // The path builder snaps only to segments: grid and node snapping are off, with 10 as the
    // point snap distance and 20 as the segment snap distance.
    pathBuilder = new EditHandler(null);
    pathBuilder.setGridSnapping(false);
    pathBuilder.setNodeSnapping(false);
    pathBuilder.setSegmentSnapping(true);
    pathBuilder.setPaintingEnabled(true);
    pathBuilder.setSnapDistance(10.0);
    pathBuilder.setSegmentSnapDistance(20.0);
    graphListener = new GraphListener(this);
  }

  public boolean getSuppressed() {
    return suppressed;
  }

  public void setSuppressed(boolean bool) {
    suppressed = bool;
  }

  public boolean getSelecting() {
    return selecting;
  }

  public void setSelecting(boolean bool) {
    selecting = bool;
  }

  public boolean getReverse() {
    return reverse;
  }

  public void setReverse(boolean bool) {
    reverse = bool;
  }

  public boolean getFlipped() {
    return flipped;
  }

  public void setFlipped(boolean bool) {
    flipped = bool;
  }

  public EditHandler getPathBuilder() {
    return pathBuilder;
  }

  public void setPathBuilder(EditHandler it) {
    pathBuilder = it;
  }

  public boolean getAlignToGrid() {
    return alignToGrid;
  }

  public void setAlignToGrid(boolean bool) {
    alignToGrid = bool;
  }

  public boolean getAvoidObstacles() {
    return avoidObstacles;
  }

  public void setAvoidObstacles(boolean bool) {
    avoidObstacles = bool;
  }

  public boolean getPathRouting() {
    return pathRouting;
  }

  public void setPathRouting(boolean bool) {
    pathRouting = bool;
  }

  public boolean getAutoRoute() {
    return autoRoute;
  }

  public void setAutoRoute(boolean bool) {
    autoRoute = bool;
  }

  public int getModifierMask() {
    return modifierMask;
  }

  public void setModifierMask(int mask) {
    modifierMask = mask;
  }

  /**
   * True when the event's modifiers share any bit with modifierMask; the default mask 2 is
   * InputEvent.CTRL_MASK. Callers pass the result to snapPoint as loose, so a match turns snapping
   * off.
   */
  protected boolean matchesModifier(MouseEvent e) {
    return 0 != (e.getModifiers() & getModifierMask());
  }

  public boolean getRestricted() {
    return restricted;
  }

  public void setRestricted(boolean bool) {
    restricted = bool;
  }

  /**
   * Stores the result through setHitInfo, so the base tool sees the same hit as this method's
   * caller.
   */
  protected HitTestResult hitTest(double x, double y) {
    HitTestResult result = new HitTestResult(this.view, x, y, true, 0);
    setHitInfo(result);
    return result;
  }

  public void beginEdgeDrag(double worldX, double worldY) {
    boolean flag = NodeRealizer.debugFlag;
    HitTestResult result = hitTest(worldX, worldY);
    // With no port under the pointer, the code below the loop clears selectedHandle and calls
    // finish().
    if (result.hasHitPorts()) {
      Graph graphW = getGraph();
      setEditing(true);
      // The first hit port is the fallback; the scan below replaces it with the first hit port
      // that is its edge's target port, so a target end wins when both ends overlap.
      selectedHandle = result.getHitPort();
      Cursor2 it = result.hitPorts();
      while (true) {
        scan: {
          if (it.hasCurrent()) {
            EdgeHandle edgeHandle = (EdgeHandle) it.current();
            if (!flag) {
              // prefer the target port when both ends were hit
              if (edgeHandle == edgeHandle.getOwner().getTargetPort()) {
                selectedHandle = edgeHandle;
                if (!flag) {
                  lastX = worldX;
                  lastY = worldY;
                  currentEdge = selectedHandle.getOwner();
                  break scan;
                }
              }
              it.advance();
              if (!flag) {
                continue;
              }
              lastX = worldX;
              lastY = worldY;
              currentEdge = selectedHandle.getOwner();
            }
          } else {
            // Reached when the cursor is used up with no target port found; the fallback handle's
            // edge becomes currentEdge.
            lastX = worldX;
            lastY = worldY;
            currentEdge = selectedHandle.getOwner();
          }
        }
        Edge edgeW = currentEdge.getEdge();
        // The scratch graph is emptied on every start; updateEdgeEnd and syncPoints take its
        // emptiness to mean the real edge is being dragged.
        tempInUse = false;
        tempGraph.clear();
        boolean restrictedDrag = getRestricted();
        // The beginUpdate here is closed by endUpdate in moveEndpoint or endEdgeDrag, which both
        // check tempInUse.
        if (restrictedDrag) {
          graphW.beginUpdate();
          tempInUse = true;
          view.addDrawable((Drawable) tempGraph);
        }
        graphW.backupRealizers(new EdgeList(edgeW).edges());
        currentEdge = selectedHandle.getOwner();
        ends: {
          if (selectedHandle == currentEdge.getSourcePort()) {
            this.fromSource = true;
            targetNode = currentEdge.getSourceRealizer();
            portPoint = graphW.getSourcePoint(edgeW);
            // referencePoint is the point next to the dragged end: the opposite end point for a
            // straight edge, else the first bend. computeBend aligns to it.
            referencePoint = currentEdge.bendCount() == 0
                ? graphW.getTargetPoint(currentEdge.getEdge())
                : new Point2(currentEdge.firstBend().getX(), currentEdge.firstBend().getY());
            if (!restrictedDrag) {
              break ends;
            }
            // The copy's dragged end hangs on an invisible proxy node 50 units below the pointer,
            // and its other end on a copy of the fixed node.
            Node3 source = tempGraph.createNode(createNodeAt(worldX, worldY + 50.0));
            Node3 target = tempGraph.createNode(adjustNode(currentEdge.getTargetRealizer()));
            Edge tempEdge = tempGraph.createEdge(source, target, adjustEdge(currentEdge));
            // Zeroing the dragged port's offsets puts the copy's end at the proxy's center, so
            // setSourcePoint moves it freely.
            tempGraph.getEdgeRealizer(tempEdge).getSourcePort().setOffsets(0.0, 0.0);
            if (!flag) {
              break ends;
            }
          }
          this.fromSource = false;
          targetNode = currentEdge.getTargetRealizer();
          portPoint = graphW.getTargetPoint(edgeW);
          referencePoint = currentEdge.bendCount() == 0
              ? graphW.getSourcePoint(currentEdge.getEdge())
              : new Point2(currentEdge.lastBend().getX(), currentEdge.lastBend().getY());
          if (restrictedDrag) {
            Node3 source = tempGraph.createNode(adjustNode(currentEdge.getSourceRealizer()));
            Node3 target = tempGraph.createNode(createNodeAt(worldX, worldY + 50.0));
            Edge tempEdge = tempGraph.createEdge(source, target, adjustEdge(currentEdge));
            tempGraph.getEdgeRealizer(tempEdge).getTargetPort().setOffsets(0.0, 0.0);
          }
        }
        // Candidate points must exist before any snapping: nearestPoint reads pathPoints, which
        // showPreview sets.
        showPreview(targetNode, edgeW);
        graphW.refreshViews();
        currentEdge.setSelected(true);
        // In restricted mode only the scratch copy is shown until syncPoints makes the real edge
        // visible again.
        currentEdge.setVisible(!restrictedDrag);
        // lastHit records whether the edge was valid at the start; when false, updateEdgeEnd skips
        // EdgeUtil.adjustEndpoint and the path builder is not set up.
        lastHit = isEdgeValid(currentEdge.getEdge());
        updateEdgeEnd(worldX, worldY);
        if (lastHit && flipped) {
          EdgeRealizer dragEdge = tempGraph.isEmpty() ? currentEdge : tempGraph.getEdgeRealizer(tempGraph.firstEdge());
          // For an edge without bends, the end is moved by (10, 10) and back before the end bend
          // is read; if the edge still has no bend, endBend below is null and no drag setup
          // follows.
          if (dragEdge.bendCount() == 0) {
            updateEdgeEnd(worldX + 10.0, worldY + 10.0);
            updateEdgeEnd(worldX, worldY);
          }
          Point2 startPoint = new Point2(worldX, worldY);
          EntityRecord endBend;
          if (this.fromSource) {
            endBend = dragEdge.firstBend();
            if (flag) {
              endBend = dragEdge.lastBend();
            }
          } else {
            endBend = dragEdge.lastBend();
          }
          if (endBend != null) {
            int orientation;
            // Orientation 1 means the end bend shares the pointer's x, so the last segment is
            // vertical; any other position gives 2. addGuideLines takes the same code.
            if (endBend.getX() == worldX) {
              orientation = 1;
              if (flag) {
                orientation = 2;
              }
            } else {
              orientation = 2;
            }
            PortDragInfo portInfo = new PortDragInfo(selectedHandle, startPoint, (byte) 3);
            BendDragInfo bendInfo = new BendDragInfo(endBend, new Point2(endBend.getX(), endBend.getY()), (byte) orientation);
            Point2 dragPoint = new Point2(worldX, worldY);
            pathBuilder.initialize(view);
            pathBuilder.clearSnapLines();
            pathBuilder.clearResults();
            // The drag is set up with no moved nodes, the end bend and the dragged port, starting
            // at the pointer.
            pathBuilder.initializeDrag(dragPoint, Collections.EMPTY_LIST, Collections.singletonList(bendInfo),
                Collections.singletonList(portInfo), ArrayUtil.wrap((Object) null));
            if (reverse) {
              addGuideLines((byte) orientation);
            }
            if (this.avoidObstacles) {
              pathBuilder.addSnapProvider(new BendSnapProvider(this, 0.9, null, dragPoint, bendInfo));
            }
            pathBuilder.addSnapProvider(new PortSnapProvider(this, 0.9));
            if (flag) {
              pathBuilder.cleanUp();
            }
          }
        } else {
          pathBuilder.cleanUp();
        }
        // Only one undo listener is attached per drag; cleanup removes it and resets the field to
        // null.
        if (undoEdit == null) {
          undoEdit = new RerouteUndo(this, edgeW);
          graphW.addGraphListener(undoEdit);
        }
        view.addPropertyChangeListener("Graph2D", graphListener);
        // Interaction state 1 marks the drag in the view; cleanup sets it back to 0.
        view.setInteractionState(1);
        view.setViewCursor(getCrosshairCursor());
        if (flag) {
          break;
        }
        return;
      }
    }
    selectedHandle = null;
    finish();
  }

  /**
   * Ends the drag without committing: no bend copy, reconnection or port assignment happens,
   * unlike moveEndpoint.
   */
  private void endEdgeDrag() {
    view.removeDrawable(tempGraph);
    tempGraph.clear();
    this.cleanup();
    if (tempInUse) {
      getGraph().endUpdate();
      tempInUse = false;
    }

    if (isEditing()) {
      setEditing(false);
    }

    finish();
  }

  // Adds snap lines through the target node's center, spaced by the grid distance.
  private void addGuideLines(byte dir) {
    boolean flag = NodeRealizer.debugFlag;
    double centerY = targetNode.getCenterY();
    double centerX = targetNode.getCenterX();
    // Orientation 1 adds snap lines at fixed x values spanning the node's height plus 5 on each
    // side, then returns; any other orientation adds lines at fixed y values instead.
    if (dir == 1) {
      double unitX = pathBuilder.getGridDistance();
      // Nothing is added unless the grid distance is positive and the node spans fewer than 40
      // grid steps. Example: width 100 with grid 20 gives 5, so lines are added.
      if (!(unitX > 0.0) || !(targetNode.getWidth() / unitX < 40.0)) {
        return;
      }

      double minY = targetNode.getY() - 5.0;
      double maxY = targetNode.getY() + targetNode.getHeight() + 5.0;
      double fixX = centerX;

      // The scan runs left from the center while past the node's left edge, then right from one
      // step past the center. For x 0, width 100, grid 20, lines fall at 50, 30, 10, 70 and 90.
      while (true) {
        if (fixX > targetNode.getX()) {
          pathBuilder.addSnapLine(new SnapSegment((byte) 1, (byte) 16, new Point2(fixX, centerY), minY, maxY, targetNode, 0.01));
          fixX -= unitX;
          if (flag) {
            break;
          }

          if (!flag) {
            continue;
          }
        }
        fixX = centerX + unitX;
        break;
      }

      do {
        if (!(fixX < targetNode.getX() + targetNode.getWidth())) {
          return;
        }

        pathBuilder.addSnapLine(new SnapSegment((byte) 1, (byte) 16, new Point2(fixX, centerY), minY, maxY, targetNode, 0.01));
        fixX += unitX;
      } while (!flag);
    }

    double unitY = pathBuilder.getGridDistance();
    if (unitY > 0.0 && targetNode.getHeight() / unitY < 40.0) {
      double minX = targetNode.getX() - 5.0;
      double maxX = targetNode.getX() + targetNode.getWidth() + 5.0;
      double fixY = centerY;

      while (true) {
        if (fixY > targetNode.getY()) {
          pathBuilder.addSnapLine(new SnapSegment((byte) 0, (byte) 16, new Point2(centerX, fixY), minX, maxX, targetNode, 0.01));
          fixY -= unitY;
          if (flag) {
            break;
          }

          if (!flag) {
            continue;
          }
        }
        fixY = centerY + unitY;
        break;
      }

      do {
        if (!(fixY < targetNode.getY() + targetNode.getHeight())) {
          return;
        }

        pathBuilder.addSnapLine(new SnapSegment((byte) 0, (byte) 16, new Point2(centerX, fixY), minX, maxX, targetNode, 0.01));
        fixY += unitY;
      } while (!flag);
    }
  }

  /**
   * Hook for the copy of the dragged edge put into the scratch graph; it returns a plain copy.
   */
  protected EdgeRealizer adjustEdge(EdgeRealizer eps) {
    return eps.createCopy();
  }

  /**
   * Hook for the copy of the fixed end's node in the scratch graph.
   */
  protected NodeRealizer adjustNode(NodeRealizer np) {
    return np.createCopy();
  }

  /**
   * Builds the invisible 0.1 by 0.1 node that carries the dragged end of the scratch copy.
   */
  protected NodeRealizer createNodeAt(double x, double y) {
    ProxyNode result = new ProxyNode();
    result.setSize(0.1, 0.1);
    result.setVisible(false);
    result.setCenter(x, y);
    result.setShapeType((byte) 0);
    return result;
  }

  private void showPreview(NodeRealizer node, Edge edge) {
    boolean flag = NodeRealizer.debugFlag;
    view.getGraph2D();
    double grid;
    Rectangle2D.Double roughBounds;
    Cursor2 cursor;
    if (pathPreview != null) {
      view.removeDrawable(pathPreview);
    }

    // A grid resolution of zero or less falls back to 20 for the grid points of computePath.
    grid = view.getGridResolution();
    if (grid <= 0.0) {
      grid = 20.0;
    }

    pathPoints = computePath(node.getNode(), edge, grid);
    // The repaint bounds are the node box grown by 10 on each side, joined with a 20 by 20 box
    // around every candidate point.
    roughBounds = new Rectangle2D.Double(node.getX() - 10.0, node.getY() - 10.0, node.getWidth() + 20.0, node.getHeight() + 20.0);
    cursor = pathPoints.cursor();
    while (cursor.hasCurrent()) {
      Point2 p1 = (Point2) cursor.current();
      roughBounds.add(new Rectangle2D.Double(p1.x - 10.0, p1.y - 10.0, 20.0, 20.0));
      cursor.advance();
      if (flag) {
        return;
      }
      if (flag) {
        break;
      }
    }

    pathPreview = new PathPreview(this, pathPoints, roughBounds, node.getNode(), edge);
    view.addDrawable(pathPreview);
    view.updateView();
  }

  /**
   * Chooses the candidate points: with pathRouting off, the node's center and axis borders; with
   * pathRouting and autoRoute, the port candidate locations; with pathRouting alone, the node's
   * grid points.
   */
  protected ChainList computePath(Node3 node, Edge edge, double grid) {
    ChainList result;
    if (!pathRouting) {
      result = computeRoute(node, edge);
    } else if (getAutoRoute()) {
      result = collectPoints(node, edge);
    } else {
      result = view.getGraph2D().getNodeRealizer(node).createGridPoints(grid);
    }
    return result;
  }

  /**
   * Returns an empty list when the node has no port candidates, which leaves nearestPoint nothing
   * to snap to.
   */
  private ChainList collectPoints(Node3 node, Edge edge) {
    boolean flag = NodeRealizer.debugFlag;
    ChainList result = new ChainList();
    NodeRealizer nrSrc = view.getGraph2D().getNodeRealizer(node);
    if (nrSrc.portCandidateCount() > 0) {
      for (Iterator iSrc = nrSrc.portCandidates(); iSrc.hasNext(); result.add(((PortCandidate) iSrc.next()).getLocation())) {
        if (flag) {
          break;
        }
      }
    }
    return result;
  }

  protected ChainList computeRoute(Node3 node, Edge edge) {
    ChainList result = new ChainList();
    NodeRealizer nrSrc = view.getGraph2D().getNodeRealizer(node);
    double sx = nrSrc.getCenterX();
    double sy = nrSrc.getCenterY();
    if (nrSrc.contains(sx, sy)) {
      result.add(new Point2(sx, sy));
      Point2D.Double isp = new Point2D.Double();
      // Each probe runs from the center to 10 units past one side. For a node at x 0, y 0, 100 by
      // 50, the rays end at (-10, 25), (110, 25), (50, -10) and (50, 60); each crossing that
      // findIntersection reports is added.
      if (nrSrc.findIntersection(sx, sy, nrSrc.getX() - 10.0, sy, isp)) {
        result.add(new Point2(isp.x, isp.y));
      }

      if (nrSrc.findIntersection(sx, sy, nrSrc.getX() + nrSrc.getWidth() + 10.0, sy, isp)) {
        result.add(new Point2(isp.x, isp.y));
      }

      if (nrSrc.findIntersection(sx, sy, sx, nrSrc.getY() - 10.0, isp)) {
        result.add(new Point2(isp.x, isp.y));
      }

      if (nrSrc.findIntersection(sx, sy, sx, nrSrc.getY() + nrSrc.getHeight() + 10.0, isp)) {
        result.add(new Point2(isp.x, isp.y));
      }
    }

    // The edge's original end point is a candidate only while the node is still the one the
    // dragged end started on.
    if (fromSource && edge.source() == node) {
      result.add(portPoint);
    }

    if (!fromSource && edge.target() == node) {
      result.add(portPoint);
    }

    return result;
  }

  public void dragTo(double x, double y) {
    if (selectedHandle != null) {
      if (getRestricted()) {
        Node3 hitNode = findNodeAt(x, y);
        // A move onto a different node rebuilds the preview for it; the old preview bounds are
        // read first so the repaint covers both old and new.
        if (hitNode != null && hitNode != targetNode.getNode()) {
          targetNode = view.getGraph2D().getNodeRealizer(hitNode);
          Rectangle bounds = pathPreview.getBounds();
          showPreview(targetNode, selectedHandle.getOwner().getEdge());
          bounds.add(pathPreview.getBounds());
          view.updateViewRect(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
          if (NodeRealizer.debugFlag) {
            showPreview(targetNode, selectedHandle.getOwner().getEdge());
          }
        }
      } else {
        showPreview(targetNode, selectedHandle.getOwner().getEdge());
      }

      this.lastX = x;
      this.lastY = y;
      // forceFree is true when the modifier is up and selecting is false, or down and selecting is
      // true; it takes precedence over loose in snapPoint.
      Point2 snapped = snapPoint(x, y, matchesModifier(lastDragEvent), !isModifierDown(lastDragEvent) ^ selecting);
      double sx = snapped.x;
      double sy = snapped.y;
      lastX = sx;
      lastY = sy;
      updateEdgeEnd(sx, sy);
      view.updateView();
    }
  }

  /**
   * Tries in order: nearest candidate at any distance when forceFree, the raw point when loose,
   * the nearest candidate within snapDistance, the active path builder, then computeBend when
   * avoidObstacles; failing all, the raw point.
   */
  protected Point2 snapPoint(double x, double y, boolean loose, boolean forceFree) {
    if (forceFree) {
      if (pathBuilder.isActive()) {
        pathBuilder.deactivate();
      }

      // snapPoint is kept so paintHandle can draw the chosen candidate in green; the branches
      // below clear it unless a candidate is hit.
      snapPoint = nearestPoint(x, y, Double.MAX_VALUE);
      if (snapPoint != null) {
        return snapPoint;
      }
      return new Point2(x, y);
    }

    snapPoint = null;
    if (loose) {
      if (pathBuilder.isActive()) {
        pathBuilder.deactivate();
      }

      return new Point2(x, y);
    }

    Point2 result = nearestPoint(x, y, snapDistance);
    if (result != null) {
      snapPoint = result;
      return result;
    }

    if (pathBuilder.isActive()) {
      Point2 snapped = pathBuilder.snap(new Point2(x, y));
      double sx = snapped.x;
      double sy = snapped.y;
      return snapped;
    }

    // snapDistance is in screen units; at zoom 2 the limit of 10 becomes 5 world units.
    double effMax = snapDistance / view.getZoom();
    if (avoidObstacles) {
      return this.computeBend(x, y, effMax, targetNode, referencePoint);
    }
    return new Point2(x, y);
  }

  /**
   * Returns the candidate closest to (x, y) within maxDistance, or null. Only finite limits are
   * divided by the zoom.
   */
  private Point2 nearestPoint(double x, double y, double maxDistance) {
    boolean flag = NodeRealizer.debugFlag;
    Point2 probe = new Point2(x, y);
    Point2 result = null;
    double effMax = maxDistance;
    if (maxDistance < Double.MAX_VALUE) {
      effMax = maxDistance / view.getZoom();
    }

    Cursor2 cursor = pathPoints.cursor();

    double d;
    while (cursor.hasCurrent()) {
      Point2 candidate = (Point2) cursor.current();
      if (flag) {
        return probe;
      }

      d = Point2.distance(probe, candidate);
      // The limit shrinks to each closer distance, so the closest candidate wins; on equal
      // distance the earlier one stays.
      if (d < effMax) {
        effMax = d;
        result = candidate;
      }

      cursor.advance();
      if (flag) {
        break;
      }
    }

    return result;
  }

  /**
   * The node the dragged end started on is tested first, so the end stays there while the pointer
   * is inside it even if another node overlaps.
   */
  protected Node3 findNodeAt(double x, double y) {
    Node3 result = null;
    if (fromSource) {
      if (selectedHandle.getOwner().getSourceRealizer().contains(x, y)) {
        result = selectedHandle.getOwner().getEdge().source();
      }
    } else if (selectedHandle.getOwner().getTargetRealizer().contains(x, y)) {
      result = selectedHandle.getOwner().getEdge().target();
    }

    if (result == null) {
      HitTestResult res = hitTestNear(x, y);
      result = res.getHitNode();
    }

    return result;
  }

  /**
   * Node hit test with a proximity of 4 around the point.
   */
  protected HitTestResult hitTestNear(double x, double y) {
    byte proximity = 4;
    return computeHitInfo(x, y, proximity, true);
  }

  protected void updateEdgeEnd(double x, double y) {
    boolean flag = NodeRealizer.debugFlag;
    Graph target;
    EdgeRealizer ep;
    // While the scratch graph holds the copy, moves go to the copy; once it is empty they go to
    // the real edge.
    if (tempGraph.isEmpty()) {
      target = getGraph();
      ep = selectedHandle.getOwner();
      if (flag) {
        target = tempGraph;
        ep = tempGraph.getEdgeRealizer(tempGraph.firstEdge());
      }
    } else {
      target = tempGraph;
      ep = tempGraph.getEdgeRealizer(tempGraph.firstEdge());
    }

    if (fromSource) {
      target.setSourcePoint(ep.getEdge(), new Point2(x, y));
      if (flag) {
        target.setTargetPoint(ep.getEdge(), new Point2(x, y));
      }
    } else {
      target.setTargetPoint(ep.getEdge(), new Point2(x, y));
    }

    if (lastHit) {
      EdgeUtil.adjustEndpoint(this.view, ep, x, y, fromSource);
    }
  }

  /**
   * Adjusts a bend point: aligns it to ref, then pulls it onto targetNp's border when the border
   * lies within maxDist along the line from ref.
   */
  private Point2 computeBend(double x, double y, double maxDist, NodeRealizer targetNp, Point2 ref) {
    Point2 result = null;
    boolean origIn = targetNp.contains(x, y);
    double fixX = x;
    double fixY = y;
    // Each coordinate within maxDist of ref's takes ref's value, making the last segment
    // axis-parallel. Example: ref (0, 0), point (100, 3), maxDist 5 gives (100, 0).
    if (alignToGrid) {
      if (Math.abs(ref.x - x) < maxDist) {
        x = ref.x;
      }

      if (Math.abs(ref.y - y) < maxDist) {
        y = ref.y;
      }
    }

    if (avoidObstacles) {
      double dx = x - ref.x;
      double dy = y - ref.y;
      double len = Math.sqrt(dx * dx + dy * dy);
      if (len > 0.0) {
        boolean targetIn = targetNp.contains(x, y);
        // Probes maxDist back toward ref; if that probe and the point differ in being inside the
        // node, the border lies between them and findIntersection, run from the inside point to
        // the outside point, gives the result.
        double coefx = x - maxDist * dx / len;
        double coefy = y - maxDist * dy / len;
        Point2D.Double isp;
        if (targetNp.contains(coefx, coefy) != targetIn) {
          isp = new Point2D.Double();
          if (targetIn) {
            if (targetNp.findIntersection(x, y, coefx, coefy, isp)) {
              result = new Point2(isp.x, isp.y);
            }
          } else if (targetNp.findIntersection(coefx, coefy, x, y, isp)) {
            result = new Point2(isp.x, isp.y);
          }
        } else {
          // Otherwise the probe is maxDist further along the same line, beyond the point.
          coefx = x + maxDist * dx / len;
          coefy = y + maxDist * dy / len;
          if (targetNp.contains(coefx, coefy) != targetIn) {
            isp = new Point2D.Double();
            if (targetIn) {
              if (targetNp.findIntersection(x, y, coefx, coefy, isp)) {
                result = new Point2(isp.x, isp.y);
              }
            } else if (targetNp.findIntersection(coefx, coefy, x, y, isp)) {
              result = new Point2(isp.x, isp.y);
            }
          }
        }
      }
    }

    // If alignment moved a point that was inside the node to outside it and no border was found,
    // the unaligned point is returned.
    if (result == null && origIn && (fixX != x || fixY != y) && !targetNp.contains(x, y)) {
      result = new Point2(fixX, fixY);
    }

    return result != null ? result : new Point2(x, y);
  }

  protected boolean isEdgeValid(Edge edge) {
    return EdgeValidator.isValid(edge, getGraph());
  }

  /**
   * With dragging enabled this commits through hoverAt; otherwise through moveEndpoint with
   * selecting. Either way the drag ends.
   */
  public void handleDrag(double x, double y) {
    if (dragEnabled) {
      hoverAt(x, y);
      if (!NodeRealizer.debugFlag) {
        return;
      }
    }

    moveEndpoint(x, y, selecting);
  }

  /**
   * Undoes what beginEdgeDrag set on the view: path builder, cursor, interaction state, preview,
   * undo listener and property listener.
   */
  private void cleanup() {
    if (pathBuilder != null) {
      pathBuilder.cleanUp();
    }

    view.setViewCursor(getDefaultCursor());
    view.setInteractionState(0);
    view.removeDrawable(pathPreview);
    pathPreview = null;
    setEditing(false);
    Graph graph = getGraph();
    if (undoEdit != null) {
      graph.removeGraphListener(undoEdit);
      undoEdit = null;
    }

    view.removePropertyChangeListener("Graph2D", graphListener);
    graph.updateViews();
  }

  /**
   * Acts only in restricted mode: moves the dragged end of the real edge to targetNode, doing
   * nothing when the edge already ends there.
   */
  private void reconnectEdge() {
    boolean flag = NodeRealizer.debugFlag;
    if (getRestricted()) {
      Graph graph = this.getGraph();
      GraphEditorHelper dge = graph.getEditorHelper();
      Edge edge = selectedHandle.getOwner().getEdge();
      if (fromSource) {
        if (selectedHandle.getOwner().getSourceRealizer() == targetNode) {
          return;
        }
        Node3 ns = targetNode.getNode();
        Node3 nt = edge.target();
        Node3 vnewt;
        // When the editor helper holds info for the edge, the info's end is read before
        // changeEdge, the info is cleared, and it is stored again with the new node only when that
        // end differs from the edge's own.
        if (dge != null && dge.hasInfo(edge)) {
          vnewt = dge.getInfoTarget(edge);
          graph.changeEdge(edge, ns, nt);
          dge.clearInfo(edge);
          if (vnewt != nt) {
            dge.setInfo(edge, ns, vnewt);
            if (flag) {
              graph.changeEdge(edge, ns, nt);
            }
          }
        } else {
          graph.changeEdge(edge, ns, nt);
        }

        onEdgeChanged(edge);
        if (!flag) {
          return;
        }
      }

      // Target end: the same steps with the edge's source kept and targetNode as new target.
      if (selectedHandle.getOwner().getTargetRealizer() != targetNode) {
        Node3 ns = targetNode.getNode();
        Node3 nt = edge.source();
        Node3 vnewt;
        if (dge != null && dge.hasInfo(edge)) {
          vnewt = dge.getInfoSource(edge);
          graph.changeEdge(edge, nt, ns);
          dge.clearInfo(edge);
          if (vnewt != nt) {
            dge.setInfo(edge, vnewt, ns);
            if (flag) {
              graph.changeEdge(edge, nt, ns);
            }
          }
        } else {
          graph.changeEdge(edge, nt, ns);
        }

        onEdgeChanged(edge);
      }
    }
  }

  public void hover(double x, double y) {
    hoverAt(x, y);
  }

  public void dragAt(double x, double y) {
    handleDrag(x, y);
  }

  /**
   * Commits at (x, y); !selecting is passed on as snapPoint's forceFree.
   */
  public void hoverAt(double x, double y) {
    moveEndpoint(x, y, !selecting);
  }

  /**
   * Commit: snap, move the end, copy the scratch bends onto the real edge, reconnect, then move
   * the end again on the real edge, since syncPoints has emptied the scratch graph; after that
   * come port assignment and teardown.
   */
  private void moveEndpoint(double x, double y, boolean loose) {
    if (selectedHandle != null) {
      Point2 snapped = snapPoint(x, y, matchesModifier(lastReleaseEvent), loose);
      double sx = snapped.x;
      double sy = snapped.y;
      updateEdgeEnd(sx, sy);
      syncPoints();
      reconnectEdge();
      updateEdgeEnd(sx, sy);
      connectEndpoint(selectedHandle, sx, sy);
      cleanup();
    }

    // Closes the beginUpdate from a restricted start, even when no handle was selected.
    if (tempInUse) {
      getGraph().endUpdate();
      tempInUse = false;
    }

    if (isEditing()) {
      setEditing(false);
    }

    finish();
  }

  /**
   * Hook called after reconnectEdge changes an edge's end; it does nothing here.
   */
  protected void onEdgeChanged(Edge edge) {
  }

  /**
   * Only when candidates are port candidates (pathRouting and autoRoute): the one under (x, y) on
   * targetNode is applied to the dragged end; if none is found the end is left as placed.
   */
  protected void connectEndpoint(EdgeHandle picked, double x, double y) {
    if (getPathRouting() && getAutoRoute()) {
      EdgeRealizer e = picked.getOwner();
      PortCandidate ph = findHandle(x, y);
      if (ph != null) {
        if (fromSource) {
          ph.applySource(e);
          if (!NodeRealizer.debugFlag) {
            return;
          }
        }

        ph.applyTarget(e);
      }

    }
  }

  private PortCandidate findHandle(double x, double y) {
    return PortCandidate.find(targetNode, x, y);
  }

  /**
   * Copies the scratch copy's bends into currentEdge by index, then shows the real edge and
   * empties the scratch graph.
   */
  private void syncPoints() {
    boolean flag = NodeRealizer.debugFlag;
    if (!tempGraph.isEmpty()) {
      EdgeRealizer source = tempGraph.getEdgeRealizer(tempGraph.firstEdge());
      int i = 0;

      EdgeRealizer targetEdge;
      while (true) {
        if (i < source.bendCount()) {
          EntityRecord record = source.getBend(i);
          targetEdge = this.currentEdge;
          if (flag) {
            break;
          }

          // Indexes past the real edge's bend count are appended and others are moved; real bends
          // past the copy's count are left as they are.
          if (targetEdge.bendCount() <= i) {
            this.currentEdge.appendBend(record.getX(), record.getY());
            if (flag) {
              this.currentEdge.getBend(i).setLocation(record.getX(), record.getY());
            }
          } else {
            this.currentEdge.getBend(i).setLocation(record.getX(), record.getY());
          }

          ++i;
          if (!flag) {
            continue;
          }
        }

        targetEdge = this.currentEdge;
        break;
      }

      targetEdge.setVisible(true);
      view.removeDrawable(tempGraph);
      tempGraph.clear();
    }
  }

  /**
   * A handle is active when dragging is enabled or the modifier and selecting state would make
   * snapPoint's forceFree true; it is highlighted when it is the last snapped candidate.
   */
  protected void paintHandle(Graphics2D gfx, Point2 point, Node3 target, Edge edge) {
    boolean ev = getDragEnabled() || !isModifierDown(lastDragEvent) ^ selecting;
    boolean hv = point.equals(snapPoint);
    paintHandleState(gfx, point, target, edge, ev, hv);
  }

  /**
   * Active handles are green when highlighted and red otherwise; inactive ones are gray, or not
   * drawn at all while selecting.
   */
  protected void paintHandleState(Graphics2D gfx, Point2 point, Node3 target, Edge edge, boolean ev, boolean hv) {
    boolean flag = NodeRealizer.debugFlag;
    chooseColor: {
      if (ev) {
        if (hv) {
          gfx.setColor(Color.green);
          if (!flag) {
            break chooseColor;
          }
        }

        gfx.setColor(Color.red);
        if (!flag) {
          break chooseColor;
        }
      }

      if (selecting) {
        return;
      }

      gfx.setColor(Color.gray);
    }

    // Draws a 6 by 6 circle centered on the point with a black outline.
    handleShape.setFrame(point.getX() - 3.0, point.getY() - 3.0, 6.0, 6.0);
    gfx.fill(handleShape);
    gfx.setColor(Color.black);
    gfx.draw(handleShape);
  }

  public boolean getDragEnabled() {
    return dragEnabled;
  }

  public void setDragEnabled(boolean bool) {
    dragEnabled = bool;
  }

  /**
   * Commits at the last stored position when a drag is in progress.
   */
  public void reapplyEdge() throws UnsupportedOperationException {
    if (this.isEditing()) {
      this.hoverAt(lastX, lastY);
    }

  }

  protected void paintNodeBounds(Graphics2D gfx, NodeRealizer r) {
    paintNodeBorder(gfx, r);
  }

  static void paintNodeBorder(Graphics2D gfx, NodeRealizer r) {
    paintBox(gfx, (int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight());
  }

  /**
   * Draws nested corner brackets 5 and 3 pixels out in black and 4 pixels out in white, then
   * restores the previous color.
   */
  static void paintBox(Graphics2D gfx, int x, int y, int w, int h) {
    Color previousColor = gfx.getColor();
    gfx.setColor(Color.black);
    paintCorners(gfx, x, y, w, h, 5);
    paintCorners(gfx, x, y, w, h, 3);
    gfx.setColor(Color.white);
    paintCorners(gfx, x, y, w, h, 4);
    gfx.setColor(previousColor);
  }

  /**
   * Each corner gets an L of two lines z pixels long, set z pixels outside the box.
   */
  private static void paintCorners(Graphics2D gfx, int x, int y, int w, int h, int z) {
    int startX = x;
    int startY = y;
    gfx.drawLine(x - z, y - z, startX, startY - z);
    gfx.drawLine(startX - z, startY - z, startX - z, startY);
    gfx.drawLine(startX + w + z, startY - z, startX + w, startY - z);
    gfx.drawLine(startX + w + z, startY - z, startX + w + z, startY);
    gfx.drawLine(startX - z, startY + h + z, startX, startY + h + z);
    gfx.drawLine(startX - z, startY + h + z, startX - z, startY + h);
    gfx.drawLine(startX + w + z, startY + h + z, startX + w, startY + h + z);
    gfx.drawLine(startX + w + z, startY + h + z, startX + w + z, startY + h);
  }

  /**
   * An empty rectangle when there is no target node.
   */
  private Rectangle2D getTargetBounds() {
    Rectangle2D.Double result = new Rectangle2D.Double();
    if (targetNode != null) {
      targetNode.calcBounds(result);
    }

    return result;
  }

  /**
   * Returns predefined cursor type 13, Cursor.MOVE_CURSOR.
   */
  public Cursor getCrosshairCursor() {
    return Cursor.getPredefinedCursor(13);
  }

  /**
   * Returns predefined cursor type 0, Cursor.DEFAULT_CURSOR.
   */
  public Cursor getDefaultCursor() {
    return Cursor.getPredefinedCursor(0);
  }

  /**
   * This and the static methods below give other classes of the package access to private state
   * and methods.
   */
  static UndoEdit getUndoEdit(EdgeDragMode mode) {
    return mode.undoEdit;
  }

  static UndoEdit setUndoEdit(EdgeDragMode mode, UndoEdit edit) {
    mode.undoEdit = edit;
    return edit;
  }

  static double getSnapDistance(EdgeDragMode mode) {
    return mode.snapDistance;
  }

  static Point2 computeBendFor(EdgeDragMode mode, double x, double y, double maxDist, NodeRealizer targetNp, Point2 ref) {
    return mode.computeBend(x, y, maxDist, targetNp, ref);
  }

  static Point2 nearestPointFor(EdgeDragMode mode, double x, double y, double maxDistance) {
    return mode.nearestPoint(x, y, maxDistance);
  }

  static void cancelDrag(EdgeDragMode mode) {
    mode.endEdgeDrag();
  }

  static boolean getSuppressedOf(EdgeDragMode mode) {
    return mode.suppressed;
  }

  static Rectangle2D getTargetBoundsOf(EdgeDragMode mode) {
    return mode.getTargetBounds();
  }

  private boolean dragEnabled = true;
  /**
   * Last pointer position; after snapping in dragTo, the snapped position, used by reapplyEdge.
   */
  double lastX;
  double lastY;
  /**
   * Port handle of the dragged end; null when no drag is in progress.
   */
  protected EdgeHandle selectedHandle;
  PathPreview pathPreview;
  /**
   * Candidate snap points from the last showPreview.
   */
  protected ChainList pathPoints;
  /**
   * Node the dragged end is to attach to; it starts as the end's current node and dragTo changes
   * it in restricted mode.
   */
  NodeRealizer targetNode;
  EdgeRealizer currentEdge;
  /**
   * True when the source end is dragged, false for the target end.
   */
  private boolean fromSource;
  private boolean restricted;
  /**
   * Holds the copy of the dragged edge in restricted mode; empty otherwise.
   */
  private ScratchGraph tempGraph = new ScratchGraph();
  /**
   * True while a graph beginUpdate from beginEdgeDrag is still open.
   */
  private boolean tempInUse;
  private Point2 snapPoint;
  /**
   * Snap radius in screen units; divided by the view zoom before use.
   */
  private double snapDistance = 10.0;
  /**
   * Original position of the dragged end, added as a candidate while it is over its start node.
   */
  private Point2 portPoint;
  private boolean pathRouting = true;
  private boolean autoRoute = true;
  private boolean alignToGrid = true;
  private boolean avoidObstacles = true;
  private Point2 referencePoint;
  private boolean lastHit;
  private EditHandler pathBuilder;
  private boolean flipped;
  private boolean reverse;
  private boolean selecting;
  private boolean suppressed;
  private UndoEdit undoEdit;
  private PropertyChangeListener graphListener;
  /**
   * Default 2, InputEvent.CTRL_MASK; see matchesModifier.
   */
  private int modifierMask = 2;
  private final Ellipse2D handleShape = new Ellipse2D.Double();
}
