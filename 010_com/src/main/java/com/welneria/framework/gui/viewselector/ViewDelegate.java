package com.welneria.framework.gui.viewselector;

public interface ViewDelegate<T extends ViewItem> extends com.welneria.framework.lazy.LazyValue<T>, ViewItem
{
	@Override
	default ViewItem resolveDelegate()
	{
		// This can create the lazy value; for matching without creating it, use
		// ViewSelector.matchesItem, which checks isInitialized first.
		return getValue();
	}
}
