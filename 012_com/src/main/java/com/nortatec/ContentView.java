/*
 * Main view of a ScrollPanel that paints the scrollable content at both scroll bar offsets. On
 * each resize it stretches the content size to the view on the axes the painter marks as fit. It
 * can also hand mouse drags to a drag scroller that is created on request.
 */
package com.nortatec;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

/** main view showing the scrollable content **/

public class ContentView extends ViewComponent
{
  /**
   * Null until createDragger is called, so drags pass straight through.
   */
  private DragScroller dragger;
  
  public ContentView(SizedView content, ScrollPanel scrollPanel)
  {
    super(content, scrollPanel);
    setFocusable(true);
  }

  public void createDragger()
  {
    dragger = new DragScroller(this);
  }
  
  public Dimension getContentSize()
  {
    return ((SizedView)getPainter()).getContentSize();
  }

  protected int getViewY()
  {
    return getScrollPane().getVerticalValue();
  }
  
  protected int getViewX()
  {
    return getScrollPane().getHorizontalValue();
  }
  
  protected void processMouseMotionEvent(MouseEvent e)
  {
    boolean propogate = true;
    
    // The scrolling state is read before the drag is handed on, so the event that starts a drag
    // scroll still reaches normal motion handling.
    if(dragger != null && e.getID() == MouseEvent.MOUSE_DRAGGED)
    {
      propogate = ! dragger.isScrolling();
      dragger.scrollToPoint(e);
    }  
    
    if(propogate)
    {
      super.processMouseMotionEvent(e);
    }  
  }  

  public void setBounds(int x, int y, int width, int height)
  {
    super.setBounds(x, y, width, height);
    SizedView view = (SizedView)getPainter();
    Dimension size = view.getContentSize();
    boolean fitWidth = view.isFitWidth();
    boolean fitHeight = view.isFitHeight();

    // Example: a 600x400 view with fit width and content 900x1200 sets the content size to
    // 600x1200.
    if(fitWidth)
    {
      size.width = getWidth();
    }
    if(fitHeight)
    {
      size.height = getHeight();
    }
    if(fitWidth || fitHeight)
    {
      view.setContentSize(size.width, size.height);
    }
  }

  void superProcessMouseMotionEvent(MouseEvent e)
  {
    super.processMouseMotionEvent(e);
  }
}
