package com.welneria.framework.gui.scroll;

import java.util.EventListener;

/**
 * ScrollListener - A listener used to detect when the scroll position changes.
 * 
 */
public interface ScrollListener extends EventListener {

  /**
   * Called after either scroll bar value changes.
   */
  void onScrollChanged(ScrollPane scrollPane);
  
}
