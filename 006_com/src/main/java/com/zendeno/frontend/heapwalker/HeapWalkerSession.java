/*
 * Panel wrapper for a HeapWalkerView; getHeapWalker casts the base panel's controller back to that
 * view type.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.d.b.panels.BasePanel;

public class HeapWalkerSession extends BasePanel {

	public HeapWalkerSession(HeapWalkerView view) {
		super(view);
	}

	public HeapWalkerView getHeapWalker() {
		return (HeapWalkerView) getController();
	}
}
