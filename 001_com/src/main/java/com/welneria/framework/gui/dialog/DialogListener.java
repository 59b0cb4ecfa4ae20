/*
 * Callback receiving the answer a GlassPaneDialog was closed with through closeWith.
 */
package com.welneria.framework.gui.dialog;

public interface DialogListener<T> {
	void dialogClosed(T result);
}
