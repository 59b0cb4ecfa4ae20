/*
 * A DelegatingNode that shows one fixed icon whether expanded or not. One constructor wraps a bare
 * factory in a new LazyUi.
 */
package com.welneria.framework.gui.lazy;

import com.welneria.framework.gui.view.Item;
import com.welneria.framework.lazy.LazyValue;

import javax.swing.Icon;

public class IconNode<T extends Item> extends DelegatingNode<T> {

	private final Icon icon;

	public IconNode(String title, Icon icon, Class<? extends T> itemClass, LazyValue.Factory<? extends T> creator) {
		this(title, icon, itemClass, new LazyUi<>(creator));
	}

	public IconNode(String title, Icon icon, Class<? extends T> itemClass, LazyUi<? extends T> delegate) {
		super(title, itemClass, delegate);
		this.icon = icon;
	}

	@Override
	public Icon getIcon(boolean expanded) {
		return icon;
	}
	
	

}
