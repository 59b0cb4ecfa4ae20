/*
 * Lets dialog contents receive the GlassPaneDialog showing them, so they can close it.
 */
package com.welneria.framework.gui.dialog;

public interface DialogAware<T> {
	void attachDialog(GlassPaneDialog<T> dialog);
}
