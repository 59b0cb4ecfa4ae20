/*
 * Holds a set of boolean view capability flags and the NodeAction subclass they apply to. Each
 * setter returns this same instance, so flags can be chained. Once lock() has been called, every
 * setter throws IllegalStateException, so all flags must be set before locking. The getters keep
 * working after the lock.
 */
package com.zendeno.frontend.analysis.views;

public class ActionContext {

	private boolean sortable;
	private boolean expandable;
	private boolean selectable;
	private boolean groupable;
	private boolean collapsible;
	
	private Class<? extends NodeAction> viewType;

	/**
	 * Starts false and is set only by lock(), never cleared, so locking is one-way.
	 */
	private boolean locked;
	
	public ActionContext(Class<? extends NodeAction> viewType) {
		this.viewType = viewType;
	}
	
	public ActionContext setSortable(boolean sortable) {
		checkNotLocked();
		
		this.sortable = sortable;
		return this;
	}

	public ActionContext setExpandable(boolean expandable) {
		checkNotLocked();
		
		this.expandable = expandable;
		return this;
	}

	public ActionContext setSelectable(boolean selectable) {
		checkNotLocked();
		
		this.selectable = selectable;
		return this;
	}

	public ActionContext setGroupable(boolean groupable) {
		checkNotLocked();
		
		this.groupable = groupable;
		return this;
	}

	public ActionContext setCollapsible(boolean collapsible) {
		checkNotLocked();
		
		this.collapsible = collapsible;
		return this;
	}

	/**
	 * Returns this so a context can be configured and locked in one chained expression.
	 */
	public ActionContext lock() {
		this.locked = true;
		return this;
	}

	public Class<? extends NodeAction> getViewType() {
		return this.viewType;
	}

	public boolean isSortable() {
		return this.sortable;
	}
	
	public boolean isExpandable() {
		return this.expandable;
	}
	
	public boolean isSelectable() {
		return this.selectable;
	}
	
	public boolean isGroupable() {
		return this.groupable;
	}
	
	public boolean isCollapsible() {
		return this.collapsible;
	}
	
	/**
	 * Shared guard for every setter; it throws without a message when the context is locked.
	 */
	private void checkNotLocked() {
		if (this.locked) {
			throw new IllegalStateException();
		}
	}	

}
