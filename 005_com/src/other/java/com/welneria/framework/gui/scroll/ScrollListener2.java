/*
 * Listener told of scrolls, getting the panel and a double value.
 */
package com.welneria.framework.gui.scroll;

import java.util.EventListener;

public interface ScrollListener2 extends EventListener {
	void onScroll(ScrollPanel pane, double delta);
}
