/*
 * Callback that receives ModelEvents carrying a selected Bookmark.
 */
package com.zendeno.frontend.export;

public interface ZoomListener {

  void onViewEvent(ModelEvent e);
}
