package com.welneria.framework.gui.view;

import com.welneria.framework.util.DelegateHolder;

/**
 * An item that wraps another one. getDelegate must return an Item, or the cast in resolveDelegate
 * fails.
 */
public interface DelegatingItem<T extends Item> extends DelegateHolder<T>, Item {
	/**
	 * True once the wrapped item has been created; asking does not create it.
	 */
	boolean isContentLoaded();

	@Override
	default Item resolveDelegate() {
		return (Item) getDelegate();
	}
}
