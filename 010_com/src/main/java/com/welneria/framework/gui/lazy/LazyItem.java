/*
 * Presents a lazily created view as a ViewDelegate under a fixed label. Status queries (isLoaded,
 * isCreated, isContentLoaded) only ask the holder whether the value exists. Every call that needs
 * the view itself, such as get, getComponent, selection, refresh and navigation history, goes
 * through holder.get and so creates it on first use. Tree answers are constant: no children, no
 * icon, not hidden, not auto-expanded.
 */
package com.welneria.framework.gui.lazy;

import com.welneria.framework.gui.undo.UndoRedoActions;
import com.welneria.framework.gui.view.Item;
import com.welneria.framework.gui.viewselector.ViewDelegate;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

public class LazyItem<T extends Item> implements ViewDelegate<T> {

	private String name;
	private Class<? extends T> itemClass;
	private LazyHolder<? extends T> holder;
	
	/**
	 * Leaves the item class null, so getItemClass falls back to the ViewDelegate default.
	 */
	public LazyItem(String name, LazyHolder<? extends T> view) {
		this(name, null, view);
	}
	
	public LazyItem(String name, Class<? extends T> itemClass, LazyHolder<? extends T> view) {
		this.name = name;
		this.itemClass = itemClass;
		this.holder = view;	
	}
	
	public boolean isLoaded() {
		return holder.isCreated();
	}

	@Override
	public boolean isCreated() {
		return isLoaded();
	}

	@Override
	public boolean isContentLoaded() {
		return isLoaded();
	}

	public T getItem() {
		return holder.get();
	}

	@Override
	public T get() {
		return getItem();
	}

	@Override
	public T getDelegate() {
		return getItem();
	}
	
	public LazyHolder<? extends T> getHolder() {
		return holder;
	}
	
	@Override
	public Collection<? extends Item> getChildren() {
		return null;
	}

	@Override
	public String getLabel() {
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
	public void onSelected() {
		holder.get().onSelected();
	}

	@Override
	public boolean isHiddenNode() {
		return false;
	}
	
	@Override
	public void refresh() {
		holder.get().refresh();
	}

	@Override
	public boolean isAutoExpand() {
		return false;
	}
	
	@Override
	public void onDeselected() {
		holder.get().onDeselected();
	}

	@Override
	public Class<?> getItemClass() {
		// A class given to the three-argument constructor wins; otherwise the interface's default
		// answer is used.
		if(itemClass != null) {
			return itemClass;
		}
		return ViewDelegate.super.getItemClass();
	}
	
	@Override
	public UndoRedoActions getNavigationHistory(MouseEvent event) {
		return holder.get().getNavigationHistory(event);
	}

	public Object getUserObject() {
		return getItem();
	}

}
