/*
 * Lazy item whose label decorations come from the view itself. The view is fetched through
 * instantiateNow, so asking for an icon or highlight creates the view without late-initializing
 * it.
 */
package com.welneria.framework.gui.lazy;

import com.welneria.framework.gui.viewselector.ViewItem;

import javax.swing.Icon;

public class LateInitItem<T extends ViewItem> extends CallbackItem<T> {

	public LateInitItem(String name, Class<? extends T> viewClass, LateInitView<? extends T> view) {
		super(name, viewClass, view);
	}
	
	public LateInitView<? extends T> getLateInitView() {
		return (LateInitView) super.getHolder();
	}
	
	@Override
	public boolean isHighlighted() {
		return getView().isHighlighted();
	}
	
	@Override
	public Icon getIcon(boolean selected) {
		return getView().getIcon(selected);
	}
	
	@Override
	public Icon getPrefixIcon() {
		return getView().getPrefixIcon();
	}
	
	/**
	 * A view that already exists is returned as it is, whether or not it has been
	 * late-initialized.
	 */
	protected T getView() {
		return getLateInitView().instantiateNow();
	}
	
	@Override
	public LazyHolder getHolder() {
		return getLateInitView();
	}
	
}
