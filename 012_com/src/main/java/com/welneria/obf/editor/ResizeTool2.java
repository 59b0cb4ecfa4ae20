/*
 * Resizes the selected nodes of a diagram when the user drags one of the eight handles on a
 * selected node's view. pressAt finds the first selected view whose handle was hit and records the
 * handle, the start point and the pointer's offset from the grabbed edge. It also marks the
 * selected nodes and the edges attached to them, then saves the marks. Each dragTo turns the
 * pointer movement into new frames for every selected node, rescales edge anchor offsets, and may
 * clamp the pointer or flip the handle. endDrag commits snapped sizes, so calls must run pressAt,
 * then dragTo, then endDrag; dragTo does nothing until a press hits a handle.
 */
package com.welneria.obf.editor;

import com.welneria.obf.graph.base.CellIterator;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeList;
import com.welneria.obf.graph.base.Node;
import com.welneria.obf.graph.geom.Point2;

import java.awt.Cursor;

public class ResizeTool2 extends Tool {

  public ResizeTool2(Editor editor) {
    super(editor);
  }

  public ResizeTool2() {}
  
  Diagram diagram;
  
  /**
   * Drag origin for the next delta; dragTo moves it to the current point after resizing the
   * pressed node, so each event applies only the movement since the previous one.
   */
  double startX, startY;
  
  // Handle codes: 0..2 top row (left, middle, right), 3..5 bottom row
  // (left, middle, right), 6 left, 7 right; 8 means no handle was hit.
  byte handle;
  double lastX, lastY;
  boolean pendingRedraw;
  
  boolean dragging;
  public void setMode(byte mode) {
    this.mode = mode;
  }
  public byte getMode() {
    return mode;
  }
  /**
   * Chooses the extra behaviour in dragTo: MODE_CLAMP limits the pointer, MODE_FLIP mirrors the
   * handle when a side collapses, and MODE_NORMAL does neither.
   */
  byte mode = MODE_NORMAL;
  
  public static final byte MODE_NORMAL = 0;
  public static final byte MODE_CLAMP = 1;
  public static final byte MODE_FLIP = 2;
  
  /**
   * Only the first selected node whose handle is hit starts a drag; the break stops the search
   * there.
   */
  public void pressAt(double x, double y) {
    Diagram d = getDiagram();
    for (CellIterator iter = d.nodes(); iter.isValid(); iter.advance()) {
      ItemView view = d.getView(iter.current());
      if (!view.isSelected()) continue;
      if (view.handleAt(x, y) != 8) {
        dragging = true;
        pressedNode = iter.current();
        setEditing(true);
        handle = view.handleAt(x, y);
        startX = x;
        startY =  y;
        showCursor(handle);
        // ModeChange!
        editor.setEditMode(1);
        // The else-if adds an edge at most once: when its source is selected with a non-zero
        // source point, or else when its target is selected with a non-zero target point.
        EdgeList l = new EdgeList();
        for (EdgeCursor i = d.edges(); i.isValid(); i.advance()) {
          Edge e = i.current();
          if (d.isSelected(e.source()) && !d.getSourcePoint(e).equals(Point2.ZERO)) {
            l.add(e);
          } else if (d.isSelected(e.target()) && !d.getTargetPoint(e).equals(Point2.ZERO)) {
            l.add(e);
          }
        }
        d.clearMarks();
        d.markNodes(d.selectedNodes());
        d.markEdges(l.cursor());
       d.saveMarked();
        // Must run after pressedNode and handle are set, because computeOffset reads both.
        offset = computeOffset(x, y);
        break;
      }
    }
  }
  Node pressedNode;

  Point2 offset;
  
  public void dragTo(double x, double y) {
    if (!dragging) return;
    
    // Clamp the point against the pressed node's bounds,
    // keeping the offset measured when the drag started.
    if (mode == MODE_CLAMP) {
      Point2 p = clampToBounds(x, y);
      x = p.x;
      y = p.y;
    }
    
    Diagram d = getDiagram();
    
    // The switch makes the delta grow the size when the pointer moves outward from the grabbed
    // side, and zeroes any axis the handle does not move. Handle 5 keeps both deltas as they are.
    // For handle 0, moving left by 10 gives idX = 10, so the width grows by 10 while signX stays
    // -1.
    double idX = x - startX;
    double idY = y - startY;
    double signX = idX > 0 ? 1 : -1;
    double signY = idY > 0 ? 1 : -1;
    switch (handle) {
    case 0:
      idX = -(idX); idY = -(idY);
      break;
    case 1:
      idX = 0; signX = 0; idY = -(idY);
      break;
    case 2:
      idY = -(idY);
      break;
    case 3:
      idX = -(idX);
      break;
    case 4:
      idX = 0; signX = 0;
      break;
    case 6:
      idX = -(idX); idY = 0; signY = 0;      
      break;
    case 7:
      idY = 0; signY = 0;
      break;
  }
    
    for (CellIterator i = d.selectedNodes(); i.isValid(); i.advance()) {
      ItemView view = d.getView(i.current());
      
      double w = view.getWidth();
      double h = view.getHeight();
      double w2 = w + idX;
      double h2 = h + idY;
      
      // Keep the new size at least 1.
      if (w2 < 1) w2 = 1;
      if (h2 < 1) h2 = 1;
      
      // The shift keeps the far edge fixed. For handle 6 dragged left by 10: w2 = w + 10,
      // deltaLeft = -10, so x2 = x - 5 - 5 = x - 10, and the right edge stays put. For handle 7
      // dragged right by 10: x2 = x + 5 - 5 = x.
      double deltaLeft = Math.abs(w2 - view.getWidth()) * signX;
      double deltaTop = Math.abs(h2 - view.getHeight()) * signY;
      double deltaLeftD2  = deltaLeft / 2;
      double deltaTopD2 = deltaTop / 2;
      
      double x2 = view.getX() + deltaLeftD2 + (w - w2) / 2;
      double y2 = view.getY() + deltaTopD2 + (h - h2) / 2;
      applyBounds(view, x2, y2, w2, h2);
      
      // Children are scaled by the size the view reports after applyBounds, not by w2 and h2.
      double w3 = view.getWidth();
      double h3 = view.getHeight();
      
      scaleChildren(d, i.current(), w, h, w3, h3);      

      if (i.current() == pressedNode) {
        startX = x;
        startY = y;
        
        // Flip mode.
        if (mode == MODE_FLIP) {
          // When a side that was wider than 1 is pinned at 1, the handle swaps to the opposite
          // side so that further dragging grows the node the other way.
          if (w > 1 && w2 <= 1) {
            handle =  flipDirectionX();
            showCursor(handle);
          }
          if (h > 1 && h2 <= 1) {
            handle =  flipDirectionY();
            showCursor(handle);
          }
        }
      }
    }
    editor.repaint();
  }
  
  protected void scaleChildren(Diagram d, Node node, double oldWidth, double oldHeight,
      double newWidth, double newHeight) {
    
    // A ratio of new to old size; an old size of 0 leaves the offsets unscaled.
    double scaleX = oldWidth > 0 ? newWidth / oldWidth : 1;
    double scaleY = oldHeight > 0 ? newHeight / oldHeight : 1;
    
    Edge first = node.firstOutEdge();
    if (first != null) {
      // take proportions and multiply with new size
      for (Edge e = first; e != null; e = e.nextOutEdge()) {
        EdgeAnchor p = d.getEdgeView(e).getSourceAnchor();
        p.setOffset(p.getOffsetX() * scaleX, p.getOffsetY() * scaleY);
      }
    }
    
    first = node.firstInEdge();
    if (first != null) {
      // take proportions and multiply with new size
      for (Edge e = first; e != null; e = e.nextInEdge()) {
        EdgeAnchor p = d.getEdgeView(e).getTargetAnchor();
        p.setOffset(p.getOffsetX() * scaleX, p.getOffsetY() * scaleY);
      }
    }
  }
  
  /**
   * Mirrors left and right handles; the middle handles 1 and 4 are returned unchanged.
   */
  byte flipDirectionX() {
    switch (handle) {
      case 0: return 2;
      case 2: return 0;
      case 3: return 5;
      case 5: return 3;
      case 7: return 6;
      case 6: return 7;
      default: return handle;
    }
  }
  /**
   * Mirrors top and bottom handles; the side handles 6 and 7 are returned unchanged.
   */
  byte flipDirectionY() {
    switch (handle) {
      case 0: return 3;
      case 1: return 4;
      case 2: return 5;
      case 3: return 0;
      case 4: return 1;
      case 5: return 2;
      default: return handle;
    }
  }
  
  
  /**
   * The single place where a new frame is written, so subclasses can override it.
   */
  protected void applyBounds(ItemView view, double x2, double y2,
      double w2, double h2) {
    view.setFrame(x2, y2, w2, h2);
  }
  
  /**
   * The coordinates are ignored; ending a drag commits sizes, resets the edit mode to 0 and ends
   * the diagram update.
   */
  public void endDrag(double x, double y) {
    if (dragging) {
      dragging = false;
      commitSizes();
      // ModeChange!
      editor.setEditMode(0);
      getDiagram().endUpdate();
      setEditing(false);
      deactivate();
    }
  }
  /**
   * Writes each selected view's target size back through the snap functions.
   */
  void commitSizes() {
    Diagram d = getDiagram();
    for (CellIterator i = d.nodes(); i.isValid(); i.advance()) {
      ItemView view = d.getView(i.current());
      if (!view.isSelected()) continue;
      double nw = view.getTargetWidth();
      double nh = view.getTargetHeight();
      view.setSize(snapWidth(nw), snapHeight(nh));
    }
  }
  
  /**
   * Handle code 8, or any other unknown value, gives the default cursor.
   */
  public static Cursor cursorFor(byte handle) {
    switch (handle) {
      case 0: return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
      case 1: return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
      case 2: return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
      case 3: return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
      case 4: return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
      case 5: return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
      case 6: return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
      case 7: return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
      default: return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }
  }
  private void showCursor(byte handle) {
    editor.setViewCursor(ResizeTool2.cursorFor(handle));
  }
  /**
   * Keeps the pointer from passing the opposite edge of the pressed node, less the grab offset.
   * For example, a right handle grabbed 3 units outside keeps x at or above left + 3.
   */
  Point2 clampToBounds(double x, double y) {
    Diagram d = editor.getDiagram();
    double left = d.getX(pressedNode);
    double top = d.getY(pressedNode);
    double right = left + d.getWidth(pressedNode);
    double bottom = top + d.getHeight(pressedNode);
    double dx = offset.x;
    double dy = offset.y;
    
    switch (handle) {
      case 2:
      case 5:
      case 7:
        if (x < left + dx) x = left + dx;
        break;
    }
    
    switch (handle) {
      case 0:
      case 3:
      case 6:
        if (x > right - dx) x = right - dx;
        break;
    }
    
    switch (handle) {
      case 0:
      case 1:
      case 2:
        if (y > bottom - dy) y = bottom -dy;
        break;
    }
    
    switch (handle) {
      case 3:
      case 4:
      case 5:
        if (y < top + dy) y = top + dy;
        break;
    }
    
    return new Point2(x, y);
  }
  
  /**
   * Distance from the press to the grabbed edge, positive when the press lies outside the node.
   * With right = 100 and a press at x = 103 on handle 7, dx = 3.
   */
  Point2 computeOffset(double x, double y) {
    Diagram d = editor.getDiagram();
    double left = d.getX(pressedNode);
    double top = d.getY(pressedNode);
    double right = left + d.getWidth(pressedNode);
    double bottom = top + d.getHeight(pressedNode);
    double dx = 0.0;
    double dy = 0.0;
    
    switch (handle) {
      case 0:
      case 1:
      case 2:
        dy = top - y;
        break;
    }
    
    switch (handle) {
      case 0:
      case 6:
      case 3:
        dx = left - x;
        break;
    }
    
    switch (handle) {
      case 2:
      case 7:
      case 5:
        dx = x - right;
        break;
    }
    
    switch (handle) {
      case 3:
      case 4:
      case 5:
        dy = y - bottom;
        break;
    }
    
    
    
    return new Point2(dx, dy);
  }
  
  /**
   * Finishes the drag through endDrag, so the sizes reached so far are committed.
   */
  public void cancel() throws UnsupportedOperationException {
    if (isEditing()) {
      endDrag(startX, startY);
    }
  }

}
