/*
 * Receives thread selection changes, reload requests and disposal for a call tree.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.frontend.selector.threads.ThreadSelection;

public interface CallTreeListener {
	void selectNode(ThreadSelection action);

	void reload();
	void dispose();
}
