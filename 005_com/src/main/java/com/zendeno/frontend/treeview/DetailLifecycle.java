package com.zendeno.frontend.treeview;

/**
 * Detail view with lifecycle callbacks that are called by the owning {@link TreePage}.
 */
public interface DetailLifecycle extends DetailView {
  /**
   * Called from TreePage in the order onOpen, then onStart and onStop for each activation, then
   * onClose.
   */
  void onOpen();

  void onStart();

  void onStop();

  void onClose();
}
