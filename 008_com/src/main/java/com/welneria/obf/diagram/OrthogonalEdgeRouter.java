/*
 * Lets the user drag a bend or a segment of an edge while its route stays made of horizontal and
 * vertical legs. On a left press the hit edge is first normalized by isHorizontalStart into
 * alternating legs. A bend is then picked or new bends are inserted, and SnapPairs are recorded
 * for the anchors that must move together, along with Bounds taken from the end nodes. Each drag
 * goes through adjustRoute, which clamps the pointer and then either lets the SnapController snap
 * it or works out a consistent position with RouteContext and AxisState. It then shifts every pair
 * by the offset from anchorPoint. A release makes one last move, reports the moved bends, removes
 * degenerate bends, can strip bends inside the end nodes, and finally cancels, which unregisters
 * both listeners; a press must come before any move or release.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.diagram.base.EdgeList;
import com.welneria.obf.diagram.base.GraphEvent;
import com.welneria.obf.diagram.base.NodeCursor;
import com.welneria.obf.diagram.util.DataFactory;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Relies on the inherited activeView, pressEvent, dragEvent and releaseEvent, so its routing
 * methods assume a press is in progress; currentPath, segmentPairs, bounds and anchorPoint
 * describe the single edit in progress.
 */
public class OrthogonalEdgeRouter extends MouseInputMode {
  // segments shorter than this are removed while normalizing a path
  private static final double MIN_SEGMENT_LENGTH = 3.0d;
  
  // whether the moved bends get selected
  private boolean adjustSegments = true;

  // whether new bends may be created when a segment is dragged
  private boolean allowBends = true;
  
  // edge currently being edited
  private Overlay currentPath;
  
  // segment pairs to adjust
  private List segmentPairs = new ArrayList(3);
  
  // snap editor
  private SnapController editor;
  
  // whether to clear the bend selection on press
  private boolean adjustNodes = true;
  
  // whether to clear the node selection on press
  private boolean adjustEdges = true;
  
  // whether the snap editor is used
  private boolean editorEnabled = true;
  
  // anchor point from the initial click location
  private com.welneria.obf.diagram.geom.Point2 anchorPoint;
  
  // bounds for the drag position
  private Bounds bounds = new Bounds();
  
  // whether bends inside the end nodes are removed on release
  private boolean finishOnRelease;
  
  // path removal watcher
  private com.welneria.obf.diagram.base.Element2 pathListener;
  
  // last known coordinates
  private double lastX;
  /**
   * Updated on each press and move so that stopEditing can replay a release at the last position
   * the pointer reached.
   */
  private double lastY;
  
  // listens for the graph of the view being replaced
  private PropertyChangeListener graphListener;

  // modifier mask
  private int modifierMask4 = MouseEvent.CTRL_MASK;
  
  /**
   * Builds the graph-replacement listener once so that every edit registers and unregisters the
   * identical instance.
   */
  public OrthogonalEdgeRouter() {
    graphListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        // The path listener is removed from the outgoing graph taken from the event, because that
        // is the object it was added to.
        if(pathListener != null && evt.getOldValue() instanceof GraphView) {
          ((GraphView)evt.getOldValue()).removeListener(pathListener);
          pathListener = null;
        }
        // Finish any active edit.
        stopEditing();
      }
    };
  }
  
  public boolean isFinishOnRelease() {
    return finishOnRelease;
  }
  
  public void setFinishOnRelease(boolean finish) {
    finishOnRelease = finish;
  }
  
  public boolean isAdjustNodes() {
    return adjustNodes;
  }
  
  public void setAdjustNodes(boolean adjustNodes) {
    this.adjustNodes = adjustNodes;
  }
  
  public boolean isAdjustEdges() {
    return adjustEdges;
  }
  
  public void setAdjustEdges(boolean adjustEdges) {
    this.adjustEdges = adjustEdges;
  }
  
  public int getModifierMask4() {
    return modifierMask4;
  }
  
  public void setModifierMask4(int modifierMask4) {
    this.modifierMask4 = modifierMask4;
  }
  
  /**
   * Any single overlapping bit is enough: with mask CTRL_MASK an event carrying CTRL and SHIFT
   * matches, and a null event never does.
   */
  protected boolean matchesModifiers(MouseEvent event) {
    return event != null && (event.getModifiers() & getModifierMask4()) != 0;
  }

  /**
   * A subclass whose createEditor returns null leaves the field null, so creation is tried again
   * on every call and all editor steps are skipped.
   */
  public SnapController getEditor() {
    if(editor == null) {
      editor = createEditor();
    }
    return editor;
  }
  
  public void setEditor(SnapController editor) {
    // The replaced editor is reset first so that it does not keep the snapping state of an edit
    // still in progress.
    if (this.editor != null) { this.editor.reset(); }
    this.editor = editor;
  }
  
  public boolean isEditorEnabled() {
    return editorEnabled;
  }
  
  public void setEditorEnabled(boolean editorEnabled) {
    this.editorEnabled = editorEnabled;
  }
  
  /**
   * The editor is bound to whatever activeView is at creation time; onLeftPress calls setView
   * again on every press.
   */
  protected SnapController createEditor() {
    SnapController snap = new SnapController(activeView);
    snap.setIncludeAll(false);
    snap.setSnapToSegments(true);
    snap.setSnapVertical(false);
    snap.setTrackPairs(true);
    snap.setShowGuides(false);
    snap.setEnabled(false);
    return snap;
  }
  
  /**
   * Returns whether new bends may be created when a segment is dragged.
   * @return <code>true</code> to permit creating bends; <code>false</code> otherwise.
   */
  public boolean isAllowBends() {
    return allowBends;
  }
  
  /**
   * Sets whether new bends may be created when a segment is dragged.
   * @param allowBends <code>true</code> to permit creating bends; <code>false</code> otherwise.
   */
  public void setAllowBends(boolean allowBends) {
    this.allowBends = allowBends;
  }
  
  /**
   * Returns whether the moved bends get selected.
   * @return <code>true</code> to select the moved bends; <code>false</code> otherwise.
   */
  public boolean isAdjustSegments() {
    return adjustSegments;
  }
  
  /**
   * Sets whether the moved bends get selected.
   * @param adjustSegments <code>true</code> to select the moved bends; <code>false</code> otherwise.
   */
  public void setAdjustSegments(boolean adjustSegments) {
    this.adjustSegments = adjustSegments;
  }

  /**
   * Clears the previous selection and pairs, normalizes the hit edge, records the pairs and bounds
   * for this drag, and sets up snapping and the listeners; with no pairs it cancels without
   * entering editing.
   */
  public void onLeftPress(double leftPressX, double leftPressY) {
    // Stored so that stopEditing can finish at this point if no move follows.
    lastX = leftPressX;
    lastY = leftPressY;

    anchorPoint = new com.welneria.obf.diagram.geom.Point2(leftPressX, leftPressY);
    HitInfo hitInfo = findCell(leftPressX, leftPressY);
    Overlay path = null;
    // Cleared before routing so that a failed press leaves no edge marked as being edited.
    currentPath = null;
    Bend bendHit = hitInfo.getBend();

    // Rebinds the editor to the current view before routing, because the view may have changed
    // since the editor was created.
    if (isEditorEnabled() && getEditor() != null) getEditor().setView(activeView);

    segmentPairs.clear();
    
    // clear selection
    if(adjustNodes) {
      // Moves the cursor after clearing each entry, because the loop reads current() before
      // calling next().
      BendIterator bendIterator = getViewModel().getSelectedLabels();
      while(bendIterator.hasNext()) {
        bendIterator.current().setSelected(false);
        bendIterator.next();
      }
    }
    if(adjustEdges) {
      NodeCursor selected = getViewModel().getSelectedNodes();
      while (selected.hasNext()) {
        getViewModel().setNodeSelected(selected.current(), false);
        selected.next();
      }
    }
    
    // A fresh unbounded instance keeps the limits from an earlier edit from carrying into this
    // one.
    bounds = new Bounds();
    
    // A bend hit takes priority over an edge hit; the edge-changed event is fired before the route
    // is modified.
    if (bendHit != null) {
      getViewModel().fireEdgesChanged((new EdgeList(bendHit.getEdge())).toEvent());
      path = getViewModel().getEdgeRealizer(bendHit.getEdge());
      routeFromEndpoint(bounds, path, bendHit, segmentPairs);
    } else {
      com.welneria.obf.diagram.base.Edge edge = hitInfo.getEdge();
      if(edge != null) {
        getViewModel().fireEdgesChanged((new EdgeList(edge)).toEvent());
        path = getViewModel().getEdgeRealizer(edge);
        routeFromPoint(bounds, path, leftPressX, leftPressY, segmentPairs);
      }
    }
    
    // No pairs can occur, for example, when the press hits nothing or when a straight edge with
    // coinciding ends may not get bends; the mode then cancels straight away.
    if (segmentPairs.isEmpty()) {
      currentPath = null;
      cancel();
      return;
    }
    currentPath = path;
    
    // setup editor
    if (getEditor() != null && isEditorEnabled()) {
      getEditor().setView(activeView);
      
      // PortSegment extends NodeAnchor, so port-bound ends land in handlePoints and bend anchors
      // in segmentPoints; the sets drop anchors shared by several pairs.
      Set handlePoints = new HashSet();
      Set segmentPoints = new HashSet();
      Iterator snapsIt=segmentPairs.iterator();
      while(snapsIt.hasNext()) {
        SnapController.SnapPair pair = (SnapController.SnapPair)snapsIt.next();
        if(pair.getSecond() instanceof SnapController.ShapeAnchor) {
          segmentPoints.add(pair.getSecond());
        } else if(pair.getSecond() instanceof SnapController.NodeAnchor) {
          handlePoints.add(pair.getSecond());
        }
        if(pair.getFirst() instanceof SnapController.ShapeAnchor) {
          segmentPoints.add(pair.getFirst());
        } else if(pair.getFirst() instanceof SnapController.NodeAnchor) {
          handlePoints.add(pair.getFirst());
        }
      }
      getEditor().startSnapping(anchorPoint, Collections.EMPTY_SET, segmentPoints, handlePoints, DataFactory.createDefault(null));
      
      // Stays true only while no pair has an attached PortSegment; such segments add their own
      // constraint anchors, and otherwise one anchor clamps to bounds.
      boolean bounded = true;
      snapsIt=segmentPairs.iterator();
      while(snapsIt.hasNext()) {
        SnapController.SnapPair pair = (SnapController.SnapPair)snapsIt.next();
        getEditor().addSnapPair(pair);
        byte orientation = segmentOrientation(pair);
        if(pair.getFirst() instanceof PortSegment) {
          PortSegment info = (PortSegment)pair.getFirst();
          if(info.isAttached()) {
            getEditor().addAnchor(createSegmentHandler(info, orientation));
            bounded = false;
          }
        }
        if(pair.getSecond() instanceof PortSegment) {
          PortSegment info = (PortSegment)pair.getSecond();
          if(info.isAttached()) {
            getEditor().addAnchor(createSegmentHandler(info, orientation));
            bounded = false;
          }
        }
      }
      if(bounded) {
        // Returns bit 1 when x was clamped and bit 2 when y was, ORed with the incoming position;
        // with maxX 100, an update at (120, 50) becomes (100, 50) and returns 1 | position.
        getEditor().addAnchor(new Anchor(Double.MAX_VALUE) {
          public byte constrain(com.welneria.obf.diagram.geom.Point2 anchor, Point2D.Double update, byte position) {
            double origX = update.x;
            double origY = update.y;
            bounds.clampPoint(update);
            return (byte)((origX != update.x ? 1 : 0x00) | (origY != update.y ? 2 : 0x00) | position);
          }
          public boolean blocks(com.welneria.obf.diagram.geom.Point2 p, com.welneria.obf.diagram.geom.Point2 m, byte position) { return false; }
        });
      }
    }
    
    // Created once and then kept across presses until cancel clears it; it abandons the edit when
    // an event of type 5 names the edited edge.
    if(pathListener == null) {
      pathListener = new com.welneria.obf.diagram.base.Element2() {
        public void graphChanged(GraphEvent evt) {
          if(evt.getType() == 5 && evt.getSource().equals(currentPath.getEdge())) {
            cancelRouting();
          }
        }
      };
      getViewModel().addListener(pathListener);
    }

    // setEditing(true) comes last, so stopEditing does nothing until the setup above has finished.
    activeView.addPropertyChangeListener("Graph2D", graphListener);
    setEditing(true);
  }
  
  /**
   * Finishes the current edit at the last known location if one is active.
   */
  public void stopEditing() {
    // Replays a full release at the last known coordinates, so the pending moves, simplification
    // and commit are all still applied.
    if(isEditing()) {
      onLeftRelease(lastX, lastY);
    }
  }
  
  /**
   * Abandons the edit without release processing: onHandleMoved, simplifyEnds and commitPath are
   * skipped, and the bends stay wherever the last move left them.
   */
  private void cancelRouting() {
    if (getEditor() != null && isEditorEnabled()) getEditor().reset();
    setEditing(false);
    currentPath = null;
    segmentPairs.clear();
    cancel();
  }
  
  /**
   * Reached at the end of both release and cancelRouting; removing the listeners here keeps them
   * from outliving the edit.
   */
  public void cancel() {
    if(pathListener != null) {
      getViewModel().removeListener(pathListener);
      pathListener = null;
    }
    activeView.removePropertyChangeListener("Graph2D", graphListener);
    super.cancel();
  }
  
  /**
   * Builds a snap anchor for one port-bound segment; constrain asks the port where it would land
   * for the pointer offset and replaces only the coordinate along the pair's axis.
   */
  private Anchor createSegmentHandler(final PortSegment info, final byte constrainAxis) {
    return new Anchor(Double.MAX_VALUE) {
      
      public boolean blocks(com.welneria.obf.diagram.geom.Point2 p, com.welneria.obf.diagram.geom.Point2 m, byte position) { return false; }
      
      public byte constrain(com.welneria.obf.diagram.geom.Point2 anchor, Point2D.Double update, byte position) {
        double origX = update.x;
        double origY = update.y;
        
        double dx = origX - anchorPoint.x;
        double dy = origY - anchorPoint.y;
        
        com.welneria.obf.diagram.geom.Point2 roundPoint = info.portPoint(dx, dy);
        
        // Built fresh on each call, so the AxisState rules against reversing direction apply here
        // but earlier values are never carried over.
        RouteContext ctx = new RouteContext(anchorPoint, origX, origY);
        
        com.welneria.obf.diagram.geom.Point2 chunkLocation = info.getPosition();
        // Case 0 replaces y and case 1 replaces x; the value -1 from segmentOrientation leaves the
        // update untouched.
        switch(constrainAxis) {
          case 0:
            update.setLocation(origX, ctx.yState.computeValue(roundPoint.getY() - chunkLocation.getY()));
            break;
          case 1:
            update.setLocation(ctx.xState.computeValue(roundPoint.getX() - chunkLocation.getX()), origY);
            break;
        }
        
        // Bit 1 is set when the port could not follow the x offset exactly, and bit 2 for y;
        // unlike the bounds anchor, the incoming position is not ORed in.
        return (byte)(((dx != roundPoint.getX()) ? 1 : 0x00) |
            ((dy != roundPoint.getY()) ? 2 : 0x00));
      }
    };
  }
  
  protected Overlay getCurrentPath() {
    return currentPath;
  }
  
  /**
   * Uses the world position of pressEvent, not the hit bend, to pick the handle; the path is
   * normalized first, so bends may already have been added or moved.
   */
  protected Bend routeFromEndpoint(Bounds outBounds, Overlay path, Bend handle, Collection outPairs) {
    double worldX = activeView.toWorldX(pressEvent.getX());
    double worldY = activeView.toWorldY(pressEvent.getY());
    boolean rootStartsHorizontal = isHorizontalStart(path);
    // find nearest bend
    Bend snapHandle = path.getFirstBend();
    // With no bends, the distance stays at Double.MAX_VALUE, so new bends are inserted instead.
    double snapDistance = Double.MAX_VALUE;
    for(int i=0; i<path.getBendCount(); i++) {
      Bend pointHandle = path.getBend(i);
      double bendDistance = com.welneria.obf.diagram.geom.Point2.distance(worldX, worldY, pointHandle.getX(), pointHandle.getY());
      if (bendDistance < snapDistance) {
        snapHandle = pointHandle;
        snapDistance = bendDistance;
      }
    }
    // A bend within 10 world units of the press wins over the hit bend passed in.
    if (snapDistance < 10) {
      handle = snapHandle;
    } else {
      // create handle at nearest segment
      int segmentIndex = path.getSegmentIndexAt(worldX, worldY);
      // A segment index of 0 or less adds nothing, so the handle passed in is kept.
      if (segmentIndex > 0) {
        // Beyond the last bend, two bends are appended and the first of them becomes the handle.
        if (segmentIndex > path.getBendCount() - 1) {
          com.welneria.obf.diagram.geom.Point2 farLoc = pointAt(path, path.getBendCount() - 1);
          handle = path.addBend(farLoc.getX(), farLoc.getY());
          path.addBend(path.getLastBend().getX(), path.getLastBend().getY());
        } else {
          Bend existingBend = path.getBend(segmentIndex);
          // Two bends are inserted at the existing bend's position, which leaves a zero-length
          // leg; dragging the handle pulls that leg open.
          handle = path.insertBend(existingBend.getX(), existingBend.getY(), existingBend, 1);
          path.insertBend(existingBend.getX(), existingBend.getY(), existingBend, 1);
        }
      }
    }
    
    if(handle != null && adjustSegments) {
      handle.setSelected(true);
    }
    
    if (handle != null) {
      int bendIndex = indexOfHandle(path, handle);
      boolean hasTail = bendIndex > 0;
      boolean hasHead = bendIndex < path.getBendCount() - 1;
      // Legs alternate, so the parity of the index fixes the orientation: if the route starts
      // horizontally, bend 1 gives true and bend 2 gives false.
      boolean handleHorizontal = (rootStartsHorizontal == (bendIndex % 2 == 1));
      boolean neighborHorizontal = !handleHorizontal;
      SnapController.ShapeAnchor handleInfo = new SnapController.ShapeAnchor(
          handle, new com.welneria.obf.diagram.geom.Point2(handle.getX(), handle.getY()), (byte) 3
      );
      
      if (hasTail) {
        // previous neighbor
        Bend tailHandle = path.getBend(bendIndex - 1);
        SnapController.ShapeAnchor tailPt = new SnapController.ShapeAnchor(
            tailHandle, new com.welneria.obf.diagram.geom.Point2(tailHandle.getX(), tailHandle.getY()),
            handleHorizontal ? (byte) 1 : (byte) 2
        );
        
        outPairs.add(new SnapController.SnapPair(handleInfo, tailPt));
      } else {
        // handle at source
        PortSegment info = new PortSegment(NodePort.sourcePortOf(path), path.getSourcePort(), pointAt(path, 0), handleHorizontal ? (byte) 1 : (byte) 2);
        // A handle at the source may only move within the range that keeps the source port on its
        // node, along the axis that this leg moves.
        clampBounds(outBounds, worldX, worldY, path.getSourceRealizer(), path.getSourcePort(), !handleHorizontal, handleHorizontal);
        outPairs.add(new SnapController.SnapPair(handleInfo, info));
      }
      
      if (hasHead) {
        // next neighbor
        Bend headHandle = path.getBend(bendIndex + 1);
        SnapController.ShapeAnchor headPt = new SnapController.ShapeAnchor(
            headHandle, new com.welneria.obf.diagram.geom.Point2(headHandle.getX(), headHandle.getY()),
            neighborHorizontal ? (byte) 1 : (byte) 2
        );

        outPairs.add(new SnapController.SnapPair(handleInfo, headPt));
      } else {
        // handle at target
        PortSegment info = new PortSegment(NodePort.targetPortOf(path), path.getTargetPort(), pointAt(path, path.getBendCount() + 1), neighborHorizontal ? (byte) 1 : (byte) 2);
        // Same limit as at the source, using the target node and port and the orientation of the
        // leg after the handle.
        clampBounds(outBounds, worldX, worldY, path.getTargetRealizer(), path.getTargetPort(), !neighborHorizontal, neighborHorizontal);
        outPairs.add(new SnapController.SnapPair(handleInfo, info));
      }
    }
    // Refreshes the view after the bends were inserted or selected.
    getViewModel().updateInteractions();
    return handle;
  }
  
  /**
   * Handles a press on a segment away from any bend: it either inserts bends that form the dragged
   * leg, drags an existing leg by its two bends, or moves an end leg together with its port.
   */
  protected void routeFromPoint(Bounds outBounds, Overlay path, double worldX, double worldY, Collection outPairs) {
    boolean rootStartsHorizontal = isHorizontalStart(path);
    if(path.getBendCount() == 0) {
      routeStraight(outBounds, path, worldX, worldY, outPairs, rootStartsHorizontal);
      return;
    }
    // A press on the first segment or a miss is treated as segment 1, so handleInsert is never
    // below 1.
    int handleInsert = Math.max(1, path.getSegmentIndexAt(worldX, worldY));
    
    double lockX = snapX(worldX);
    double lockY = snapY(worldY);
    // Example: if the route starts horizontally, handleInsert 2 gives true and handleInsert 1
    // gives false.
    boolean handleHorizontal = rootStartsHorizontal == (handleInsert % 2 == 0);
    byte bendAxis = handleHorizontal ? (byte) 1 : (byte) 2;
    
    {
      Bend newHandle = null;
      Bend firstHandle = null;
      Bend secondHandle = null;
      if (handleInsert >= 1) {
        if (handleInsert <= path.getBendCount()) {
          Bend snapHandle = path.getBend(handleInsert - 1);
          // Parsed as modifier OR (first segment AND allowBends), so on an inner segment bends are
          // inserted only while the modifier is held.
          if(isModifierPressed(pressEvent) || handleInsert == 1 && allowBends) {
            // On the first segment, two coinciding bends are placed next to the first bend at the
            // locked press coordinate; the existing first bend becomes secondHandle.
            if(handleInsert == 1) {
              com.welneria.obf.diagram.geom.Point2 farLoc = pointAt(path, handleInsert);
              if(!handleHorizontal) {
                firstHandle = path.insertBend(lockX, farLoc.y, snapHandle, 1);
                bendAxis = 3;
                newHandle = path.insertBend(lockX, farLoc.y, snapHandle, 1);
                secondHandle = snapHandle;
              } else {
                firstHandle = path.insertBend(farLoc.getX(), lockY, snapHandle, 1);
                bendAxis = 3;
                newHandle = path.insertBend(farLoc.getX(), lockY, snapHandle, 1);
                secondHandle = snapHandle;
              }
            } else {
              // farLoc is the bend at index handleInsert - 1 here, which gives the coordinate kept
              // on the axis that is not dragged.
              com.welneria.obf.diagram.geom.Point2 farLoc = pointAt(path, handleInsert);
              if(!handleHorizontal) {
                newHandle = path.insertBend(lockX, farLoc.y, snapHandle, 1);
                bendAxis = 3;
                firstHandle = path.insertBend(lockX, farLoc.y, snapHandle, 1);
                // The neighbor is looked up by identity after both inserts, because the inserts
                // shift the indices.
                secondHandle = path.getBend(indexOfHandle(path, newHandle) - 1);
              } else {
                newHandle = path.insertBend(farLoc.getX(), lockY, snapHandle, 1);
                bendAxis = 3;
                firstHandle = path.insertBend(farLoc.getX(), lockY, snapHandle, 1);
                secondHandle = path.getBend(indexOfHandle(path, newHandle) - 1);
              }
            }
          } else if (handleInsert > 1) {
            // move the existing bend with its predecessor
            newHandle = snapHandle;
            secondHandle = path.getBend(handleInsert - 2);
          } else {
            // handle at source
            PortSegment info = new PortSegment(NodePort.sourcePortOf(path), path.getSourcePort(), pointAt(path, 0), handleHorizontal ? (byte) 1 : (byte) 2);
            // First segment without permission to add bends: the leg moves together with the
            // source port, within the bounds of the source node.
            clampBounds(outBounds, lockX, lockY, path.getSourceRealizer(), path.getSourcePort(), !handleHorizontal, handleHorizontal);
            SnapController.ShapeAnchor handleInfo = new SnapController.ShapeAnchor(
                path.getFirstBend(), pointAt(path, 1), handleHorizontal ? (byte) 1 : (byte) 2);
            outPairs.add(new SnapController.SnapPair(handleInfo, info));
          }
        } else {
          // appending snapped bend
          if(allowBends || isModifierPressed(pressEvent)) {
            // Any index above the bend count makes pointAt return the target location.
            com.welneria.obf.diagram.geom.Point2 farLoc = pointAt(path, path.getBendCount() + 2);
            if (!handleHorizontal) {
              newHandle = path.addBend(lockX, farLoc.y);
              bendAxis = 3;
              firstHandle = path.addBend(lockX, farLoc.y);
              secondHandle = path.getBend(indexOfHandle(path, newHandle) - 1);
            } else {
              newHandle = path.addBend(farLoc.getX(), lockY);
              bendAxis = 3;
              firstHandle = path.addBend(farLoc.getX(), lockY);
              secondHandle = path.getBend(indexOfHandle(path, newHandle) - 1);
            }
          } else {
            // handle at target
            PortSegment info = new PortSegment(NodePort.targetPortOf(path), path.getTargetPort(), pointAt(path, path.getBendCount() + 1), handleHorizontal ? (byte) 1 : (byte) 2);
            SnapController.ShapeAnchor handleInfo = new SnapController.ShapeAnchor(path.getLastBend(), pointAt(path, path.getBendCount()), handleHorizontal ? (byte) 1 : (byte) 2);
            clampBounds(outBounds, lockX, lockY, path.getTargetRealizer(), path.getTargetPort(), !handleHorizontal, handleHorizontal);
            outPairs.add(new SnapController.SnapPair(handleInfo, info));
          }
        }
      }
      
      // record snap pairs
      if (newHandle != null) {
        SnapController.ShapeAnchor newInfo = new SnapController.ShapeAnchor(
            newHandle, new com.welneria.obf.diagram.geom.Point2(newHandle.getX(), newHandle.getY()), bendAxis);
        
        if (secondHandle != null) {
          SnapController.ShapeAnchor secondInfo = new SnapController.ShapeAnchor(
              secondHandle, new com.welneria.obf.diagram.geom.Point2(secondHandle.getX(), secondHandle.getY()),
              handleHorizontal ? (byte) 1 : (byte) 2
          );
					outPairs.add(new SnapController.SnapPair(newInfo, secondInfo));
        }
        if (firstHandle != null) {
          SnapController.ShapeAnchor firstInfo = new SnapController.ShapeAnchor(
              firstHandle, new com.welneria.obf.diagram.geom.Point2(firstHandle.getX(), firstHandle.getY()), 
              handleHorizontal ? (byte) 2 : (byte) 1
          );
          outPairs.add(new SnapController.SnapPair(newInfo, firstInfo));
        }
      }
      // Selects every bend anchor in the pairs, including any left by earlier calls that shared
      // outPairs.
      if (adjustSegments && !outPairs.isEmpty()) {
        Collection handles = collectHandles(outPairs);
        Iterator handlesIt=handles.iterator();
        while(handlesIt.hasNext()) {
          Bend handle = (Bend)handlesIt.next();
          handle.setSelected(true);
        }
      }
    }
    
    getViewModel().updateInteractions();
  }
  
  /**
   * Reached only for an edge without bends. With bends allowed it adds a detour of four bends
   * through the press; otherwise the whole edge moves with both ports.
   */
  private void routeStraight(Bounds outBounds, Overlay path, double worldX, double worldY, Collection outPairs, boolean rootStartsHorizontal) {
    com.welneria.obf.diagram.geom.Point2 sourcePoint = pointAt(path, 0);
    com.welneria.obf.diagram.geom.Point2 targetPoint = pointAt(path, 1);
    double dX = sourcePoint.x - targetPoint.x;
    double dY = sourcePoint.y - targetPoint.y;
    if(allowBends || isModifierPressed(pressEvent)) {
      Bend firstHandle;
      Bend secondHandle;
      // Example: source (0,0), target (100,0), press (50,40) gives midX 25 and farX 75, and the
      // bends (25,0), (25,40), (75,40), (75,0); the middle two form the dragged leg.
      if (Math.abs(dX) > Math.abs(dY)) {
        double midX = (sourcePoint.x + worldX) * 0.5d;
        double farX = (targetPoint.x + worldX) * 0.5d;
  
        path.addBend(midX, sourcePoint.y);
        firstHandle = path.addBend(midX, worldY);
        secondHandle = path.addBend(farX, worldY);
        path.addBend(farX, targetPoint.y);
      } else {
        double midY = (sourcePoint.y + worldY) * 0.5d;
        double farY = (targetPoint.y + worldY) * 0.5d;
  
        path.addBend(sourcePoint.x, midY);
        firstHandle = path.addBend(worldX, midY);
        secondHandle = path.addBend(worldX, farY);
        path.addBend(targetPoint.x, farY);
      }

      SnapController.ShapeAnchor firstInfo = new SnapController.ShapeAnchor(firstHandle, new com.welneria.obf.diagram.geom.Point2(firstHandle.getX(), firstHandle.getY()), rootStartsHorizontal ? (byte) 2 : (byte) 1);
      SnapController.ShapeAnchor secondInfo = new SnapController.ShapeAnchor(secondHandle, new com.welneria.obf.diagram.geom.Point2(secondHandle.getX(), secondHandle.getY()), rootStartsHorizontal ? (byte) 2 : (byte) 1);
      outPairs.add(new SnapController.SnapPair(firstInfo, secondInfo));
      
      if(adjustSegments) {
        firstHandle.setSelected(true);
        secondHandle.setSelected(true);
      }
      
      getViewModel().updateInteractions();
    } else {
      // Any difference in x bounds both ends in y and moves the edge along y; an edge whose ends
      // coincide adds no pair, so the press cancels.
      if(dX != 0) {
        clampBounds(outBounds, worldX, worldY, path.getSourceRealizer(), path.getSourcePort(), true, false);
        clampBounds(outBounds, worldX, worldY, path.getTargetRealizer(), path.getTargetPort(), true, false);
        PortSegment firstSnapTarget = new PortSegment(NodePort.sourcePortOf(path), path.getSourcePort(), pointAt(path, 0), (byte) 2);
        PortSegment secondSnapTarget = new PortSegment(NodePort.targetPortOf(path), path.getTargetPort(), pointAt(path, 1), (byte) 2);
        outPairs.add(new SnapController.SnapPair(firstSnapTarget, secondSnapTarget));
      } else if(dY != 0) {
        clampBounds(outBounds, worldX, worldY, path.getSourceRealizer(), path.getSourcePort(), false, true);
        clampBounds(outBounds, worldX, worldY, path.getTargetRealizer(), path.getTargetPort(), false, true);
        PortSegment firstSnapTarget = new PortSegment(NodePort.sourcePortOf(path), path.getSourcePort(), pointAt(path, 0), (byte) 1);
        PortSegment secondSnapTarget = new PortSegment(NodePort.targetPortOf(path), path.getTargetPort(), pointAt(path, 1), (byte) 1);
        outPairs.add(new SnapController.SnapPair(firstSnapTarget, secondSnapTarget));
      }
    }
  }
  
  /**
   * Limits the drag so that the port, offset by the distance from port to press, stays within the
   * node's extent. Example: node y 10, height 40, port at y 30, press at y 35 gives pY 5 and the
   * range 15 to 55. Results intersect with the earlier limits.
   */
  private void clampBounds(final Bounds bounds, double worldX, double worldY, NodeRealizer nodeRealizer, Port port, boolean constrainY, boolean constrainX) {
    if (constrainY) {
      double pY = worldY - port.getScreenY(nodeRealizer);
      bounds.setMinY(Math.max(bounds.getMinY(), nodeRealizer.getY() + pY));
      bounds.setMaxY(Math.min(bounds.getMaxY(), nodeRealizer.getY() + nodeRealizer.getHeight() + pY));
    }
    if(constrainX) {
      double pX = worldX - port.getScreenX(nodeRealizer);
      bounds.setMinX(Math.max(bounds.getMinX(), nodeRealizer.getX() + pX));
      bounds.setMaxX(Math.min(bounds.getMaxX(), nodeRealizer.getX() + nodeRealizer.getWidth() + pX));
    }
  }
  
  /**
   * Collects the shapes of the ShapeAnchor sides into a set, so a bend shared by two pairs is
   * reported once; callers cast the results to Bend.
   */
  private Collection collectHandles(Collection pairs) {
    Set output = new HashSet();
    Iterator pairsIt=pairs.iterator();
    while(pairsIt.hasNext()) {
      SnapController.SnapPair pair = (SnapController.SnapPair)pairsIt.next();
      if(pair.getSecond() instanceof SnapController.ShapeAnchor) output.add(((SnapController.ShapeAnchor)pair.getSecond()).getShape());
      if(pair.getFirst() instanceof SnapController.ShapeAnchor) output.add(((SnapController.ShapeAnchor)pair.getFirst()).getShape());
    }
    return output;
  }
  
  /**
   * Compares by identity and returns -1 when the bend is not on the path.
   */
  private int indexOfHandle(Overlay path, Bend handle) {
    for (int i = 0; i < path.getBendCount(); i++) {
      if (path.getBend(i) == handle) return i;
    }
    return -1;
  }

  /**
   * The values are stored and passed on as absolute positions, because adjustRoute measures them
   * against anchorPoint.
   */
  public void onMove(double diffX, double diffY) {
    lastX = diffX;
    lastY = diffY;

    adjustRoute(diffX, diffY, !matchesModifiers(dragEvent));
  }
  /**
   * Moves all recorded anchors to match the pointer at (x, y); allowSnap chooses between snapping
   * and the plain clamped point.
   */
  private void adjustRoute(double x, double y, boolean allowSnap) {
    if(segmentPairs.isEmpty()) {
      if (getEditor() != null && isEditorEnabled()) getEditor().finish();
      return;
    }
    
    // force snaps
    double lockX = snapX(x);
    double lockY = snapY(y);
        
    Point2D.Double updated = new Point2D.Double(lockX, lockY);
    bounds.clampPoint(updated);
    lockX = updated.x;
    lockY = updated.y;
    boolean snapped = true;
    if (getEditor() != null && isEditorEnabled()) {
      // the editor will perform snapping
      if (allowSnap) {
        // Clamped again because the snapped point may fall outside the bounds.
        com.welneria.obf.diagram.geom.Point2 snapLoc = getEditor().snapPoint(new com.welneria.obf.diagram.geom.Point2(lockX, lockY));
        updated = new Point2D.Double(snapLoc.x, snapLoc.y);
        bounds.clampPoint(updated);
        lockX = updated.x;
        lockY = updated.y;
      } else {
        // With the modifier held, snapping ends and the clamped point is used as it is.
        getEditor().finish();
      }
    } else {
      // Without an editor, each pair may fix one axis through its attached ports; a conflict or an
      // out-of-bounds port throws away this move.
      double diffX = lockX - anchorPoint.x;
      double diffY = lockY - anchorPoint.y;
      
      RouteContext ctx = new RouteContext(anchorPoint, lockX, lockY);
      pairs:
      for(Iterator pairsIt=segmentPairs.iterator(); pairsIt.hasNext(); ) {
        SnapController.SnapPair pair = (SnapController.SnapPair)pairsIt.next();
        com.welneria.obf.diagram.geom.Point2 firstOrigin = null;
        com.welneria.obf.diagram.geom.Point2 secondOrigin = null;
        byte axisConstraint = segmentOrientation(pair);

        SnapController.Anchor firstAnchor = pair.getFirst();
        // The point where the port would land for this offset is shifted back along the
        // constrained axis by offsetPoint and must stay inside bounds.
        if(firstAnchor instanceof PortSegment && ((PortSegment)firstAnchor).isAttached()) {
          PortSegment firstSegment = (PortSegment)firstAnchor;
          firstOrigin = firstSegment.portPoint(diffX, diffY);
          com.welneria.obf.diagram.geom.Point2 goal = offsetPoint(firstOrigin, firstAnchor.getPosition(), axisConstraint);
          if(!bounds.contains(goal.getX(), goal.getY())) {
            ctx.invalidate();
            // A plain break leaves the loop here because it is outside the switch; inside the
            // switch the labelled break is needed.
            break;
          }
        }
        
        SnapController.Anchor secondAnchor = pair.getSecond();
        if(secondAnchor instanceof PortSegment && ((PortSegment)secondAnchor).isAttached()) {
          PortSegment secondSegment = (PortSegment)secondAnchor;
          secondOrigin = secondSegment.portPoint(diffX, diffY);
          com.welneria.obf.diagram.geom.Point2 goal = offsetPoint(secondOrigin, secondAnchor.getPosition(), axisConstraint);
          if(!bounds.contains(goal.getX(), goal.getY())) {
            ctx.invalidate();
            break;
          }
        }
        
        // When both ends are ports, they must agree along the moving axis; their average is used,
        // so offsets of 2 and 3 give 2.5.
        if(firstOrigin != null && secondOrigin != null) {
          switch(axisConstraint) {
            case 0: {
              if (!isNear(firstOrigin.getY(), secondOrigin.getY())) {
                ctx.invalidate();
                break pairs;
              }
              com.welneria.obf.diagram.geom.Point2 firstChunkLocation = firstAnchor.getPosition();
              com.welneria.obf.diagram.geom.Point2 secondChunkLocation = secondAnchor.getPosition();
              ctx.yState.update((firstOrigin.getY() - firstChunkLocation.getY() + secondOrigin.getY() - secondChunkLocation.getY()) * 0.5);
              if(!ctx.isValid()) break pairs;
              // This break only leaves the switch, and the loop goes on with the next pair.
              break;
            }
            case 1: {
              if (!isNear(firstOrigin.getX(), secondOrigin.getX())) {
                ctx.invalidate();
                break pairs;
              }
              com.welneria.obf.diagram.geom.Point2 firstChunkLocation = firstAnchor.getPosition();
              com.welneria.obf.diagram.geom.Point2 secondChunkLocation = secondAnchor.getPosition();
              ctx.xState.update((firstOrigin.getX() - firstChunkLocation.getX() + secondOrigin.getX() - secondChunkLocation.getX()) * 0.5);
              if(!ctx.isValid()) break pairs;
              break;
            }
          }
        } else if(firstOrigin != null) {
          com.welneria.obf.diagram.geom.Point2 chunkLocation = firstAnchor.getPosition();
          ctx.applyMove(firstOrigin.getX() - chunkLocation.getX(), firstOrigin.getY() - chunkLocation.getY(), axisConstraint);
          if(!ctx.isValid()) break;
        } else if(secondOrigin != null) {
          com.welneria.obf.diagram.geom.Point2 chunkLocation = secondAnchor.getPosition();
          ctx.applyMove(secondOrigin.getX() - chunkLocation.getX(), secondOrigin.getY() - chunkLocation.getY(), axisConstraint);
          if(!ctx.isValid()) break;
        }
      }
      // An invalid context skips the translate step, so the anchors keep their last accepted
      // positions.
      snapped = ctx.isValid();
      lockX = ctx.xState.getValue();
      lockY = ctx.yState.getValue();
    }
    if (snapped) {
      // The offset is measured from the press point, not from the previous move.
      translatePairs(lockX - anchorPoint.x, lockY - anchorPoint.y, segmentPairs);
      getViewModel().updateInteractions();
    }
  }
  
  /**
   * Case 0 shifts y by anchorPoint.y minus the chunk y, and case 1 does the same for x: (10, 60)
   * with anchor y 40 and chunk y 50 gives (10, 50). Other values return the input.
   */
  private com.welneria.obf.diagram.geom.Point2 offsetPoint(com.welneria.obf.diagram.geom.Point2 roundPoint, com.welneria.obf.diagram.geom.Point2 chunkPoint, byte axisConstraint) {
    switch(axisConstraint) {
      case 0:
        return new com.welneria.obf.diagram.geom.Point2(roundPoint.getX(), roundPoint.getY() + anchorPoint.y - chunkPoint.getY());
      case 1:
        return new com.welneria.obf.diagram.geom.Point2(roundPoint.getX() + anchorPoint.x - chunkPoint.getX(), roundPoint.getY());
    }
    return roundPoint;
  }
  
  private boolean isNear(double axisA, double axisB) {
    // Tolerance is 0.1 after scaling by a zoom above 1: at zoom 4 a gap of 0.02 passes and 0.03
    // fails; below zoom 1 it is 0.1 world units.
    return Math.abs(axisA - axisB) * Math.max(1.0, activeView.getZoom()) <= 0.1;
  }
  
  /**
   * Returns 1 when the anchors share x (a vertical leg, moved in x), 0 when they share y, and -1
   * otherwise. Anchors that coincide count only if their fixed flags differ: (10, 0) and (10, 30)
   * give 1.
   */
  private static byte segmentOrientation(SnapController.SnapPair pair) {
    SnapController.Anchor firstAnchor = pair.getFirst();
    SnapController.Anchor secondAnchor = pair.getSecond();
    double deltaX = firstAnchor.getPosition().x - secondAnchor.getPosition().x;
    double deltaY = firstAnchor.getPosition().y - secondAnchor.getPosition().y;
    if(deltaX == 0 && (deltaY != 0 || firstAnchor.isFixedY() != secondAnchor.isFixedY())) return 1;
    else if(deltaY == 0 && (deltaX != 0 || firstAnchor.isFixedX() != secondAnchor.isFixedX())) return 0;
    return -1;
  }
  
  private void translatePairs(double diffX, double diffY, List outAnchors) {
    for(int i=0; i<outAnchors.size(); i++) {
      ((SnapController.SnapPair)outAnchors.get(i)).applyOffset(diffX, diffY);
    }
  }
  
  /**
   * Also reached through stopEditing and the right release. Order matters: the final adjustRoute
   * runs before the editor is reset, and the bends are reported before simplifyEnds may remove
   * them.
   */
  public void onLeftRelease(double leftReleaseX, double leftReleaseY) {
    super.onLeftRelease(leftReleaseX, leftReleaseY);

    adjustRoute(leftReleaseX, leftReleaseY, !matchesModifiers(releaseEvent));
    
    if (getEditor() != null && isEditorEnabled()) getEditor().reset();
    
    Collection handles = collectHandles(segmentPairs);
    Iterator handlesIt=handles.iterator();
    while(handlesIt.hasNext()) {
      Bend handle = (Bend)handlesIt.next();
      // Gets each distinct bend once, with its coordinates after the final translation.
      onHandleMoved(handle, handle.getX(), handle.getY());
    }
    
    if(currentPath != null) {
      // Removes the zero-length legs left by inserted bends that were never pulled apart.
      simplifyEnds(currentPath);
      if(finishOnRelease) commitPath(currentPath);
      currentPath = null;
    }
    segmentPairs.clear();
    setEditing(false);
    cancel();
  }
  
  public void onRightReleaseDefault(double rightReleaseX, double rightReleaseY) {
    // Same as a normal left release.
    onLeftRelease(rightReleaseX, rightReleaseY);
  }
  
  /**
   * Index 0 is the source location, 1 to bendCount is the bend at index - 1, and anything higher
   * is the target: with 2 bends, index 3 is the target.
   */
  private static com.welneria.obf.diagram.geom.Point2 pointAt(Overlay path, int index) {
    GraphView view = (GraphView)path.getEdge().getGraph();
    if (index < 1) return view.getSourceLocation(path.getEdge());
    else if (index > path.getBendCount()) return view.getTargetLocation(path.getEdge());
    else {
      Bend bend = path.getBend(index-1);
      return new com.welneria.obf.diagram.geom.Point2(bend.getX(), bend.getY());
    }
  }
  
  /**
   * Returns if the given edge begins horizontally, normalizing its bends
   * to an orthogonal route on the way.
   */
  public static boolean isHorizontalStart(Overlay path) {
    // Returns false without changing anything if the path has fixed bends or its edge is detached;
    // pointCount counts the source, the bends and the target.
    if(path.getFixedCount() > 0 || path.getEdge() == null || path.getEdge().getGraph() == null) return false;
  
    int pointCount = path.getBendCount() + 2;
    // Duplicate points are removed first, so the special cases below see distinct points.
    pointCount = simplifyPath(path, pointCount);
  
    if(path.getEdge().isRoutable()) {
      // handle straight edge
      if (pointCount == 2) {
        com.welneria.obf.diagram.geom.Point2 sourceLoc = pointAt(path, 0);
        com.welneria.obf.diagram.geom.Point2 targetLoc = pointAt(path, 1);
        // Coinciding ends count as horizontal. For a diagonal such as (0,0) to (40,30), a corner
        // at (0,30) is added, so the route runs vertical first and false is returned.
        if (sourceLoc.equals(targetLoc)) return true;
        else if(sourceLoc.x == targetLoc.x) return false;
        else if(sourceLoc.y == targetLoc.y) return true;
        // add orthogonal bend
        path.addCorner(sourceLoc.x, targetLoc.y);
        return false;
      } else if(pointCount == 3) {
        // get points
        com.welneria.obf.diagram.geom.Point2 startLoc = pointAt(path, 0);
        com.welneria.obf.diagram.geom.Point2 preLoc = pointAt(path, 1);
        com.welneria.obf.diagram.geom.Point2 postLoc = pointAt(path, 2);
        double deltaX = preLoc.x - startLoc.x;
        double deltaY = preLoc.y - startLoc.y;
        if(Math.abs(deltaX) < Math.abs(deltaY)) {
          // vertical start
          path.getBend(0).setLocation(startLoc.x, preLoc.y);
          path.addBend(postLoc.x, preLoc.y);
          return false;
        }
        // horizontal start
        path.getBend(0).setLocation(preLoc.x, startLoc.y);
        path.addBend(preLoc.x, postLoc.y);
        return true;
      }
    }
  
    // remove short segments at ends
    int countLimit = 2;
    if(pointCount > 2) {
      // remove ending short segments
      com.welneria.obf.diagram.geom.Point2 endPoint = pointAt(path, pointCount - 1);
      double tailLength = com.welneria.obf.diagram.geom.Point2.distance(pointAt(path, pointCount - 2), endPoint);
      // The distance is measured again from the new second-to-last point to the fixed target after
      // each removal.
      while (tailLength < MIN_SEGMENT_LENGTH && pointCount > countLimit) {
        path.removeBend(path.getLastBend());
        pointCount--;
        tailLength = com.welneria.obf.diagram.geom.Point2.distance(pointAt(path, pointCount - 2), endPoint);
      }
    }
    if(pointCount > countLimit) {
      // remove beginning short segments
      com.welneria.obf.diagram.geom.Point2 sourcePoint = pointAt(path, 0);
      double headLength = com.welneria.obf.diagram.geom.Point2.distance(pointAt(path, 1), sourcePoint);
      // Same trimming at the start, measured from the source to the new first bend.
      while (headLength < MIN_SEGMENT_LENGTH && pointCount > countLimit) {
        path.removeBend(path.getFirstBend());
        pointCount--;
        headLength = com.welneria.obf.diagram.geom.Point2.distance(pointAt(path, 1), sourcePoint);
      }
    }
    
    // test next bend upright angles
    com.welneria.obf.diagram.geom.Point2 startLoc = pointAt(path, 0);
    com.welneria.obf.diagram.geom.Point2 pointLoc = pointAt(path, 1);
    com.welneria.obf.diagram.geom.Vector2 segVector = new com.welneria.obf.diagram.geom.Vector2(pointLoc, startLoc);
    // Example: from (0,0) to a first bend at (50,5), this is true and rootStartsHorizontal is
    // false; the bend then moves to (0,5) so that the first leg becomes vertical.
    boolean horizontalLast = Math.abs(segVector.getX()) > Math.abs(segVector.getY());
    boolean rootStartsHorizontal = !horizontalLast;
    // align the first bend with the start point
    if (pointCount > 2) {
      Bend firstHandle = path.getFirstBend();
      if (horizontalLast) {
        firstHandle.setLocation(startLoc.x, firstHandle.getY());
      } else {
        firstHandle.setLocation(firstHandle.getX(), startLoc.y);
      }
      startLoc = new com.welneria.obf.diagram.geom.Point2(firstHandle.getX(), firstHandle.getY());
      // From here on, horizontalLast true means the next bend keeps startLoc's x, which makes a
      // vertical leg.
      horizontalLast = !horizontalLast;
    }
  
    // remove superfluous / overlapping handles
    // make the remaining segments alternate between horizontal and vertical
    for(int i=1; i<path.getBendCount(); i++) {
      Bend bendHandle  = path.getBend(i);
      com.welneria.obf.diagram.geom.Point2 bendLoc = new com.welneria.obf.diagram.geom.Point2(bendHandle.getX(), bendHandle.getY());
      // direction from start
      segVector = new com.welneria.obf.diagram.geom.Vector2(bendLoc, startLoc);
      // A bend already aligned on the axis of the expected leg makes the previous bend redundant;
      // after removing it, i is held in place so that the same index is checked again.
      if ((segVector.getX() == 0.f && horizontalLast) || (segVector.getY() == 0.f && !horizontalLast)) {
        // superfluous next to start
        path.removeBend(path.getBend(i-1));
        startLoc = bendLoc;
        pointCount--;
        i--;
        continue;
      }
      
      // insert a corner where the direction does not alternate
      boolean orthX = Math.abs(segVector.getX()) > Math.abs(segVector.getY());

      // When the dominant direction of this leg does not alternate, a corner is inserted; i is
      // advanced so the loop continues past the new bend.
      if(orthX != horizontalLast) {
        // add corner
        Bend cornerHandle = path.insertBend(0.0, 0.0, bendHandle, 1);
        pointCount++;
        i++;
        if(horizontalLast) {
          cornerHandle.setLocation(startLoc.x, bendHandle.getY());
        } else {
          cornerHandle.setLocation(bendHandle.getX(), startLoc.y);
        }
        startLoc = new com.welneria.obf.diagram.geom.Point2(bendHandle.getX(), bendHandle.getY());
        horizontalLast = !horizontalLast;
      }
      
      // Moves the bend onto the axis of the previous leg: keeps startLoc's x when horizontalLast
      // is set and keeps startLoc's y otherwise.
      if(horizontalLast) {
        bendHandle.setLocation(startLoc.x, bendHandle.getY());
      } else {
        bendHandle.setLocation(bendHandle.getX(), startLoc.y);
      }
      startLoc = new com.welneria.obf.diagram.geom.Point2(bendHandle.getX(), bendHandle.getY());
      horizontalLast = !horizontalLast;
    }

    // direction from second to last
    startLoc = pointAt(path, pointCount - 2);
    pointLoc = pointAt(path, pointCount - 1);
    segVector = new com.welneria.obf.diagram.geom.Vector2(pointLoc, startLoc);
    // The last leg repeats the orientation of the one before it. With three points whose two legs
    // point the same way (positive dot product), the bend is doubled instead, and the method
    // returns.
    if ((segVector.getX() == 0.f && horizontalLast) || (segVector.getY() == 0.f && !horizontalLast && pointCount > 2)) {
      if (pointCount == 3) {
        com.welneria.obf.diagram.geom.Point2 prevLoc = pointAt(path, pointCount-3);
        com.welneria.obf.diagram.geom.Vector2 prevVec = new com.welneria.obf.diagram.geom.Vector2(prevLoc, startLoc);
        if(prevVec.getY() * segVector.getY() + prevVec.getX() * segVector.getX() > 0) {
          path.addBend(startLoc.getX(), startLoc.getY());
          return rootStartsHorizontal;
        }
      }
      path.removeBend(path.getLastBend());
      pointCount--;
      startLoc = pointAt(path, pointCount - 2);
      segVector = new com.welneria.obf.diagram.geom.Vector2(pointLoc, startLoc);
    }
    
    // remove short segments at the end
    while (segVector.length() < MIN_SEGMENT_LENGTH && path.getBendCount() > 0) {
      path.removeBend(path.getLastBend());
      pointCount--;
      startLoc = pointAt(path, pointCount - 2);
      pointLoc = pointAt(path, pointCount - 1);
      segVector = new com.welneria.obf.diagram.geom.Vector2(pointLoc, startLoc);
      horizontalLast = !horizontalLast;
    }
    
    // With no bends left, a diagonal edge gets two bends at the midpoint of its shorter axis:
    // (0,0) to (100,20) gets (0,10) and (100,10) and returns false.
    if(path.getBendCount() == 0) {
      if (startLoc.x == pointLoc.x || startLoc.y == pointLoc.y) return rootStartsHorizontal;
      if(Math.abs(segVector.getY()) < Math.abs(segVector.getX())) {
        double avgY = (startLoc.y + pointLoc.y) * 0.5d;
        path.addBend(startLoc.x, avgY);
        path.addBend(pointLoc.x, avgY);
        pointCount++;
        return false;
      }
      double avgX = (startLoc.x + pointLoc.x) * 0.5d;
      path.addBend(avgX, startLoc.y);
      path.addBend(avgX, pointLoc.y);
      pointCount++;
      return true;
    } else if (segVector.getX() != 0 && segVector.getY() != 0) {
      // orthogonalize final segment
      if(!horizontalLast) {
        path.getLastBend().setLocation(startLoc.x, pointLoc.getY());
      } else {
        path.getLastBend().setLocation(pointLoc.getX(), startLoc.y);
      }
    }
    return rootStartsHorizontal;
  }
  
  /**
   * Returns the new point count, which callers must use. Example: source (0,0) with bends (0,0)
   * and (10,0): the first bend equals the source and is removed, so 4 becomes 3.
   */
  public static int simplifyPath(Overlay path, int pointCount) {
    if(path.getFixedCount() > 0 || path.getEdge() == null || path.getEdge().getGraph() == null) return pointCount;
  
    // pointAt(i) is bend i - 1, so a bend equal to its predecessor is removed and the index is
    // checked again.
    for(int i=1; i<pointCount-1; i++) {
      com.welneria.obf.diagram.geom.Point2 curLoc = pointAt(path, i);
      com.welneria.obf.diagram.geom.Point2 prevLoc = pointAt(path, i-1);
      if(curLoc.equals(prevLoc)) {
        path.removeBend(path.getBend(i-1));
        pointCount--;
        i--;
      }
    }
  
    // remove a duplicate point at the end of the path
    if(pointCount > 2) {
      if(pointAt(path, pointCount - 1).equals(pointAt(path, pointCount - 2))) {
        path.removeBend(path.getBend(pointCount - 3));
        pointCount--;
      }
    }
    return pointCount;
  }
  
  /**
   * Empty hook; the release calls it once for each distinct bend that took part in the edit.
   */
  protected void onHandleMoved(Bend handle, double x, double y) {}
  
  /**
   * Removes bends that coincide with the source or the target, then removes both bends of every
   * zero-length inner leg; fixed bends or a detached edge turn it into a no-op.
   */
  protected void simplifyEnds(Overlay path) {
    if(path.getFixedCount() > 0 || path.getEdge() == null || path.getEdge().getGraph() == null) return;
  
    // remove bend handles at beginning of path
    while(path.getBendCount() > 0 && pointAt(path, 0).equals(pointAt(path, 1))) {
      path.removeBend(path.getFirstBend());
    }
    // remove bend handles at end of path
    while(path.getBendCount() > 0 && pointAt(path, path.getBendCount()).equals(pointAt(path, path.getBendCount() + 1))) {
      path.removeBend(path.getLastBend());
    }
    // remove pairs of coinciding bends
    for(int i=1; i<path.getBendCount(); i++) {
      // pointAt(i) and pointAt(i + 1) are bends i - 1 and i; both are removed and the index steps
      // back so that the new neighbor is checked.
      com.welneria.obf.diagram.geom.Point2 curLoc = pointAt(path, i);
      com.welneria.obf.diagram.geom.Point2 prevLoc = pointAt(path, i+1);
      if(curLoc.equals(prevLoc)) {
        path.removeBend(path.getBend(i));
        path.removeBend(path.getBend(i-1));
        i--;
      }
    }
  }
  
  /**
   * Removes the bends lying inside the end nodes of the given edges.
   * 
   * @param view
   *           the graph view to modify
   * @param edges
   *           the edges to process
   * @see #commitPath
   */
  static void rerouteAll(GraphView view, Collection edges) {
    for(Iterator edgesIt=edges.iterator(); edgesIt.hasNext(); ) {
      Overlay realizer = view.getEdgeRealizer((com.welneria.obf.diagram.base.Edge)edgesIt.next());
      commitPath(realizer);
    }
  }

  /**
   * Removes the bends of the given path that lie inside its source or target
   * node and reports each of them to the graph.
   * 
   * @param path
   *           the edge realizer to process
   */
  static void commitPath(Overlay path) {
    GraphView view = path.getView();
    if(path.getBendCount() <= 0 || path.getEdge() == null || path.getEdge().getGraph() == null) return;
  
    com.welneria.obf.diagram.base.Edge edge = path.getEdge();
  
    NodeRealizer sourceRealizer = path.getSourceRealizer();
    while (path.getBendCount() > path.getFixedCount() && sourceRealizer.contains(path.getFirstBend().getX(), path.getFirstBend().getY())) {
      view.addSourceBend(edge, path.getFirstBend().getValue());
      if (null == path.removeBend(path.getFirstBend())) break;
    }
  
    NodeRealizer targetRealizer = path.getTargetRealizer();
    while (path.getBendCount() > path.getFixedCount() && targetRealizer.contains(path.getLastBend().getX(), path.getLastBend().getY())) {
      view.addTargetBend(edge, path.getLastBend().getValue());
      if (null == path.removeBend(path.getLastBend())) break;
    }
  }

  /**
   * Two axis states that share one validity flag; each axis accepts its first update and then only
   * the same value again, and any conflict marks the whole move invalid.
   */
  private static final class RouteContext {
    final AxisState xState;
    final AxisState yState;
    private boolean valid;

    RouteContext(com.welneria.obf.diagram.geom.Point2 anchor, double lockedX, double lockedY) {
      xState = new AxisState(this, anchor.getX(), lockedX);
      yState = new AxisState(this, anchor.getY(), lockedY);
      valid = true;
    }

    boolean isValid() {
      return valid;
    }

    void invalidate() {
      valid = false;
    }

    /**
     * Case 0 updates y and case 1 updates x; any other value, such as -1, changes nothing.
     */
    void applyMove(double diffX, double diffY, byte axisConstraint) {
      switch(axisConstraint) {
        case 0:
          yState.update(diffY);
          return;
        case 1:
          xState.update(diffX);
          return;
      }
    }
  }

  /**
   * delta records the direction of the pointer along this axis relative to the press; value starts
   * at the pointer coordinate and changes at most once.
   */
  private static final class AxisState {
    final RouteContext owner;
    final double origin;
    final double delta;
    private double value;
    private boolean dirty;

    AxisState(RouteContext owner, double origin, double value) {
      this.owner = owner;
      this.origin = origin;
      this.value = value;
      this.delta = value - origin;
    }

    double getValue() {
      return value;
    }

    double computeValue(double diff) {
      // A diff against the pointer direction snaps back to the origin: origin 100 with the pointer
      // at 130 maps diff -5 to 100 and diff 20 to 120; with delta 0 any diff is accepted.
      if((diff < 0 && delta > 0) || (diff > 0 && delta < 0)) return origin;
      return origin + diff;
    }

    /**
     * The first call stores the candidate; later calls must give exactly the same value, otherwise
     * the owner is invalidated and the stored value is kept.
     */
    void update(double diff) {
      double candidate = computeValue(diff);
      if(dirty) {
        if(value == candidate) return;
        owner.invalidate();
        return;
      }
      value = candidate;
      dirty = true;
    }
  }

  /**
   * A node anchor that can carry a NodePort; with a null port it acts as a plain anchor and
   * isAttached is false, so no port parameters are touched.
   */
  private static final class PortSegment extends SnapController.NodeAnchor {
    private final NodePort port;

    PortSegment(NodePort port, Port p, com.welneria.obf.diagram.geom.Point2 position, byte chunkSide) {
      super(p, position, chunkSide);
      this.port = port;
    }

    /**
     * Converts the offset into a port parameter and back through the same locator, which gives
     * where the port would actually sit; a null port fails here, so callers check isAttached
     * first.
     */
    com.welneria.obf.diagram.geom.Point2 portPoint(double diffX, double diffY) {
      return port.getLocatorModel().getLocator().toPoint(port, toPortSpace(diffX, diffY));
    }

    boolean isAttached() {
      return port != null;
    }

    /**
     * After the anchor moves, the port parameter is also written, so the end of the edge follows
     * the drag.
     */
    public void applyOffset(double diffX, double diffY) {
      super.applyOffset(diffX, diffY);
      if(isAttached()) {
        port.setParameter(toPortSpace(diffX, diffY));
      }
    }

    /**
     * The coordinates for the offset come from the inherited xAt and yAt and are turned into a
     * parameter relative to the port's owner.
     */
    private ModelParameter toPortSpace(double relX, double relY) {
      NodePort p = port;
      return p.getLocatorModel().getLocator().toParameter(p.getOwner(), new com.welneria.obf.diagram.geom.Point2(xAt(relX), yAt(relY)));
    }
  }

  /**
   * Models boundaries for the edit position.
   */
  private static class Bounds {
    
    /**
     * X-lower bound.
     */
    private double minX;
    
    /**
     * Y-upper bound.
     */
    private double maxY;
    
    /**
     * X-upper bound.
     */
    private double maxX;
    
    /**
     * Y-lower bound.
     */
    private double minY;
    
    /**
     * Creates a new instance of a Bounds object with unbounded values.
     *
     */
    public Bounds() {
      // Unbounded bounds leave clampPoint without effect until clampBounds narrows them; the
      // arguments are in minX, maxX, minY, maxY order.
      this(-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE);
    }
    
    /**
     * Creates a new instance of Bounds object with certain bounds.
     */
    public Bounds(double minX, double maxX, double minY, double maxY) {
      this.minX = minX;
      this.maxX = maxX;
      this.minY = minY;
      this.maxY = maxY;
    }
    
    public double getMinX() {
      return minX;
    }

    public void setMinX(double minX) {
      this.minX = minX;
    }

    public double getMaxX() {
      return maxX;
    }

    public void setMaxX(double maxX) {
      this.maxX = maxX;
    }

    public double getMinY() {
      return minY;
    }

    public void setMinY(double minY) {
      this.minY = minY;
    }

    public double getMaxY() {
      return maxY;
    }

    public void setMaxY(double maxY) {
      this.maxY = maxY;
    }

    /**
     * Adjusts the specified {@link Point2D} such that it is contained within the bounded
     * region.
     */
    public void clampPoint(Point2D point) {
      // Upper limits are applied before lower ones, so when min exceeds max the min wins: with
      // minX 50 and maxX 40, an x of 60 becomes 50.
      if (point.getX() > getMaxX()) {
        point.setLocation(getMaxX(), point.getY());
      }
      if (point.getX() < getMinX()) {
        point.setLocation(getMinX(), point.getY());
      }
      if (point.getY() > getMaxY()) {
        point.setLocation(point.getX(), getMaxY());
      }
      if (point.getY() < getMinY()) {
        point.setLocation(point.getX(), getMinY());
      }
    }
    
    /**
     * Sets both the minimum and maximum X values to the specified parameter.
     */
    public void setX(double value) {
      // Makes the x range a single value, so clampPoint pins every x to it.
      setMinX(value);
      setMaxX(value);
    }
    
    /**
     * Sets both the minimum and maximum Y values to the specified parameter.
     */
    public void setY(double value) {
      setMinY(value);
      setMaxY(value);
    }
    
    /**
     * All four limits are inclusive, so a point exactly on an edge counts as inside.
     */
    boolean contains(double x, double y) {
      return getMinX() <= x && x <= getMaxX() && getMinY() <= y && y <= getMaxY();
    }
  }
}
