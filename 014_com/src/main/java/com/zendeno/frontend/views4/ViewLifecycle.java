package com.zendeno.frontend.views4;

/**
 * Contract for views that can be refreshed, reset and released.
 */
public interface ViewLifecycle {
  void refresh();

  void reset();

  void release();
}
