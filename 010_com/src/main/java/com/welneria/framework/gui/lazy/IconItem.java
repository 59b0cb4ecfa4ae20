/*
 * Lazy item that shows one fixed icon, whatever the selection state, and otherwise behaves as its
 * parent lazy item.
 */
package com.welneria.framework.gui.lazy;

import com.welneria.framework.gui.view.Item;
import com.welneria.framework.lazy.LazyValue;

import javax.swing.Icon;

public class IconItem<T extends Item> extends LazyItem<T> {

	private final Icon icon;
	
	public IconItem(String name, Icon icon, Class<? extends T> viewClass, LazyValue.Factory<? extends T> view) {
		// Wraps a bare factory in a new LazyHolder; the unchecked cast only changes the factory's
		// generic bound.
		this(name, icon, viewClass, new LazyHolder<T>((LazyValue.Factory<T>) view));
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
