/*
 * Called with a page once its tabs have been reset after it was shown or loaded.
 */
package com.welneria.framework.gui;

public interface PageCallback {
	void onPageReady(Page p);
}
