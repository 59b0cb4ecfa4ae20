/*
 * Runnable queued by FieldEditorDelegate that puts keyboard focus back into the delegate's text
 * field.
 */
package com.welneria.framework.gui;

class FocusRequestTask implements Runnable {
	final FieldEditorDelegate delegate;

	FocusRequestTask(FieldEditorDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void run() {
		delegate.field.requestFocus();
	}
}
