package com.welneria.framework.gui.lazy;

import com.welneria.framework.gui.undo.NavigationHistory;
import com.welneria.framework.gui.viewselector.ViewDelegate;
import com.welneria.framework.gui.viewselector.ViewItem;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * View delegate that forwards to a lazily created item; most calls force the item to be created.
 */
public class LazyItem<T extends ViewItem> implements ViewDelegate {

	private String name;
	private Class<? extends T> itemClass;
	private LazyHolder<? extends T> holder;
	
	public LazyItem(String name, LazyHolder<? extends T> view) {
		this(name, null, view);
	}
	
	public LazyItem(String name, Class<? extends T> itemClass, LazyHolder<? extends T> view) {
		this.name = name;
		this.itemClass = itemClass;
		this.holder = view;	
	}
	
	@Override
	public boolean isLoaded() {
		return holder.isCreated();
	}

	public T getItem() {
		return holder.get();
	}
	
	public LazyHolder<? extends T> getHolder() {
		return holder;
	}
	
	@Override
	public Collection<? extends ViewItem> getChildren() {
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Icon getIcon(boolean selected) {
		return null;
	}

	@Override
	public JComponent getComponent() {
		return holder.get().getComponent();
	}

	@Override
	public void activate() {
		holder.get().activate();
	}

	@Override
	public boolean isHighlighted() {
		return false;
	}
	
	@Override
	public void select() {
		holder.get().select();
	}

	@Override
	public boolean hasChildren() {
		return false;
	}
	
	@Override
	public void deactivate() {
		holder.get().deactivate();
	}

	/**
	 * Falls back to the interface default when no item class was given.
	 */
	@Override
	public Class<?> getItemClass() {
		if(itemClass != null) {
			return itemClass;
		}
		return ViewDelegate.super.getItemClass();
	}
	
	@Override
	public NavigationHistory getNavigationHistory(MouseEvent event) {
		return holder.get().getNavigationHistory(event);
	}

	@Override
	public Object getUserObject() {
		return getItem();
	}

}
