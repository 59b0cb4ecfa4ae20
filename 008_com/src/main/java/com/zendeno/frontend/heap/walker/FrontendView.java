/*
 * Panel for the heap walker's card views; getWalkerContext casts getOwner() and fails unless the
 * owner is a HeapWalkerView.
 */
package com.zendeno.frontend.heap.walker;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.cardviews.ViewPanel;

public class FrontendView extends ViewPanel<MainWindow> {

  public FrontendView(HeapWalkerView context) {
    super(context);
  }

  public HeapWalkerView getWalkerContext() {
    return (HeapWalkerView) getOwner();
  }
}
