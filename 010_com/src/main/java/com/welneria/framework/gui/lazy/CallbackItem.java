/*
 * Runs a hook once the held view is created, after checking the view's exact class and building
 * its component first.
 */
package com.welneria.framework.gui.lazy;

import com.welneria.framework.gui.viewselector.ViewItem;

public class CallbackItem<T extends ViewItem> extends LazyItem<T> {

	public CallbackItem(String name, Class<? extends T> viewClass, LazyHolder<? extends T> view) {
		super(name, viewClass, view);
		view.addCreationListener(-100, v -> {
			// Classes are compared exactly, so an instance of a subclass of viewClass also fails
			// this check.
			if (v.getClass() != viewClass) {
				throw new RuntimeException("Expected view class " + viewClass.getName() + ", got " + v.getClass().getName());
			}
			getComponent();
			onViewReady(v);
		});
	}

	protected void onViewReady(T view) {
	}
}
