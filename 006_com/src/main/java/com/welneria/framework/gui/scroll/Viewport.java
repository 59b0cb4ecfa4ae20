/*
 * Main content view: a buffered view that paints the scroll model at both bar offsets and can
 * drive a DragScroller when a drag goes past its edge. When the model tracks width or height, each
 * setBounds pushes the new pixel size into the model's view size.
 */
package com.welneria.framework.gui.scroll;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

public class Viewport extends BufferedView {

  private DragScroller autoScroller;
  
  public Viewport(ScrollModel renderer, ScrollPane scrollPane) {
    super(renderer, scrollPane);
    // Focusable so clicks can give it focus and the pane's key bindings can fire.
    setFocusable(true);
  }
  
  /**
   * Auto-scroll while dragging is off until this is called.
   */
  public void createAutoScroller() {
    autoScroller = new DragScroller(this); 
  }

  public Dimension getViewSize() {
    return ((ScrollModel) getRenderer()).getViewSize();
  }
  
  @Override
  protected int getOffsetY() {
    return getScrollManager().getVerticalValue();
  }

  @Override
  protected int getOffsetX() {
    return getScrollManager().getHorizontalValue();
  }
  
  @Override
  protected void processMouseMotionEvent(MouseEvent e) {
    boolean callSuper = true;
    
    // While the timer runs, drags go only to the scroller, which replays a clamped copy itself;
    // isRunning is read before mouseDragged, so a drag that returns inside stops the timer without
    // being passed on.
    if (autoScroller != null && e.getID() == MouseEvent.MOUSE_DRAGGED) {
      callSuper = !autoScroller.isRunning();
      autoScroller.mouseDragged(e);
    }
    
    if (callSuper)
      super.processMouseMotionEvent(e);
  }

  @Override
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    
    ScrollModel model = (ScrollModel) getRenderer();
    Dimension viewSize = model.getViewSize();
    boolean trackingWidth = model.isTrackingWidth();
    boolean trackingHeight = model.isTrackingHeight();

    // Changes the Dimension returned by getViewSize in place, then passes its values to
    // setViewSize.
    if (trackingWidth)
      viewSize.width = getWidth();

    if (trackingHeight)
      viewSize.height = getHeight();
    
    if (trackingWidth || trackingHeight) {
      model.setViewSize(viewSize.width, viewSize.height);
    }
  }

  /**
   * Lets DragScroller reach the inherited handling, skipping this class's drag interception.
   */
  void superProcessMouseMotionEvent(MouseEvent e) {
    super.processMouseMotionEvent(e);
  }

}
