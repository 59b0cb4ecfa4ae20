/*
 * Lets a component receive the helper whose close reports its result.
 */
package com.welneria.framework.gui.dialog;

public interface DialogTarget<T> {
	void attachTo(ModalDialogHelper<T> dialogHelper);
}
