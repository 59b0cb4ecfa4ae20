/*
 * Callback that receives the layout menu action that was triggered.
 */
package com.zendeno.frontend.view.graph;

public interface LayoutListener {

	void onLayoutSelected(LayoutAction selected);
	
}
