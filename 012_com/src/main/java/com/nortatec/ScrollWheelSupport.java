/*
 * install routes wheel events on the panel to its scroll methods. Unit-scroll events move the
 * chosen bar by the wheel's scroll amount in unit increments, and block-scroll events move it one
 * block. An event is ignored when no bar is visible. Both bars are made non-focusable, so they
 * never take keyboard focus.
 */
package com.nortatec;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;

/**
<h3>ScrollWheelSupport</h3>
attaches a mouse wheel listener to the scroll panel. The vertical scroll bar is scrolled
when it is visible, otherwise the horizontal one
*/
public class ScrollWheelSupport
{
  public static void install(final ScrollPanel sp)
  {
    sp.getVerticalBar().setFocusable(false);
    sp.getHorizontalBar().setFocusable(false);

    sp.addMouseWheelListener(new MouseWheelListener()
    {
      public void mouseWheelMoved(MouseWheelEvent e)
      {
        // An event with no scroll amount does nothing.
        if(e.getScrollAmount() == 0)
          return;

        JScrollBar bar = getActiveBar(sp);
        if(bar == null)
          return;

        // Only the sign of the rotation counts. Example: rotation 2 with amount 3 and unit
        // increment 16 moves 48 down.
        int dir = e.getWheelRotation() < 0 ? -1 : 1;

        if(e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
        {
          sp.scrollByUnits(bar, dir, e.getScrollAmount());
        }
        else if(e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL)
        {
          sp.scrollByBlocks(bar, dir);
        }
      }
    });
  }
  
  private static JScrollBar findVisibleBar(ScrollPanel sp)
  {
    JScrollBar vb = sp.getVerticalBar();
    JScrollBar hb = sp.getHorizontalBar();
    boolean vScroll = vb.isVisible();
    boolean hScroll = hb.isVisible();
    if(vScroll)
    {
      return vb;
    }
    else if(hScroll)
    {
      return hb;
    }
    else return null;
  }

  /**
   * Package access to the bar that the wheel would move.
   */
  static JScrollBar getActiveBar(ScrollPanel sp)
  {
    return findVisibleBar(sp);
  }
}
