/*
 * Callback that receives the panel after a scroll bar model changes, unless updates are
 * suppressed.
 */
package com.nortatec;

import java.util.EventListener;

public interface ScrollListener extends EventListener
{
  void scrollChanged(ScrollPanel scrollPanel);
}
