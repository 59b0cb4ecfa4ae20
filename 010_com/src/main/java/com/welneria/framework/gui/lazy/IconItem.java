package com.welneria.framework.gui.lazy;

import com.welneria.framework.gui.viewselector.ViewItem;
import com.welneria.framework.lazy.Lazy;

import javax.swing.Icon;

public class IconItem<T extends ViewItem> extends LazyItem<T> {

	private final Icon icon;
	
	/**
	 * Wraps a bare creator in a LazyHolder; the cast is unchecked.
	 */
	public IconItem(String name, Icon icon, Class<? extends T> viewClass, Lazy.Creator<? extends T> view) {
		this(name, icon, viewClass, new LazyHolder<T>((Lazy.Creator<T>) view));
	}
	
	public IconItem(String name, Icon icon, Class<? extends T> viewClass, LazyHolder<? extends T> view) {
		super(name, viewClass, view);
		this.icon = icon;
	}
	
	@Override
	public Icon getIcon(boolean selected) {
		return icon;
	}
	
}
