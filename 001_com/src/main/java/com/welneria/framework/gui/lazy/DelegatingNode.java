/*
 * A tree item that stands in for an Item built lazily through LazyUi, holding only a title and an
 * optional item class until more is needed. Calls that need the real item (component, expansion,
 * selection, navigation history, user object) go through delegate.get(), which creates the item on
 * first use. isContentLoaded and refresh inspect the delegate without creating it.
 */
package com.welneria.framework.gui.lazy;

import com.welneria.framework.gui.undo.UndoRedoActions;
import com.welneria.framework.gui.view.DelegatingItem;
import com.welneria.framework.gui.view.Item;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

public class DelegatingNode<T extends Item> implements DelegatingItem {

	private LazyUi<? extends T> delegate;
	private String title;
	private Class<? extends T> itemClass;

	/**
	 * Without an item class, getItemClass falls back to the interface default.
	 */
	public DelegatingNode(String title, LazyUi<? extends T> delegate) {
		this(title, null, delegate);
	}
	public DelegatingNode(String title, Class<? extends T> itemClass, LazyUi<? extends T> delegate) {
		this.title = title;
		this.itemClass  = itemClass;
		this.delegate = delegate;
	}
	
	@Override
	public boolean isContentLoaded() {
		return delegate.isCreated();
	}

	/**
	 * Creates the delegate if it does not exist yet.
	 */
	public T getDelegate() {
		return delegate.get();
	}
	
	/**
	 * Gives the LazyUi itself, so callers can check or create the item without forcing creation
	 * here.
	 */
	public LazyUi<? extends T> getLazyDelegate() {
		return delegate;
	}

	@Override
	public Collection<? extends T> getChildren() {
		// Returns null rather than an empty collection.
		return null;
	}

	@Override
	public String getLabel() {
		return title;
	}

	@Override
	public Icon getIcon(boolean expanded) {
		return null;
	}

	@Override
	public JComponent getComponent() {
		return delegate.get().getComponent();
	}

	@Override
	public void expanded() {
		delegate.get().expanded();
	}

	@Override
	public boolean isHiddenNode() {
		return false;
	}

	@Override
	public void onSelected() {
		delegate.get().onSelected();
	}

	@Override
	public void refresh() {
		// An item not created yet has nothing to refresh.
		delegate.ifPresent(Item::refresh);
	}

	@Override
	public boolean isAutoExpand() {
		return false;
	}
	@Override
	public void onDeselected() {
		delegate.get().onDeselected();
	}
	@Override
	public Class<?> getItemClass() {
		// A configured class lets the item's type be known before the delegate is created.
		if (itemClass != null) {
			return itemClass;
		}
		return DelegatingItem.super.getItemClass();
	}
	
	@Override
	public UndoRedoActions getNavigationHistory(MouseEvent eve) {
		return delegate.get().getNavigationHistory(eve);
	}
	
	public Object getUserObject() {
		return getDelegate();
	}
	
}
