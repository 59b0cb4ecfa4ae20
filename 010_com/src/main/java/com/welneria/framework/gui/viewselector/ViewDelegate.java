package com.welneria.framework.gui.viewselector;

import com.welneria.framework.gui.view.DelegatingItem;
import com.welneria.framework.gui.view.Item;
import com.welneria.framework.listener.Lazy;

public interface ViewDelegate<T extends Item> extends Lazy<T>, DelegatingItem<T>
{
	@Override
	default Item resolveDelegate()
	{
		// This can create the lazy value; for matching without creating it, use
		// ViewSelector.matchesNode, which checks isContentLoaded first.
		return get();
	}
}
