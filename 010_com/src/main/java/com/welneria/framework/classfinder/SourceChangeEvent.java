/*
 * Change notice for SourceChangeListener; rebuild asks receivers to start again from an empty tree
 * rather than refresh.
 */
package com.welneria.framework.classfinder;

import java.util.EventObject;

public class SourceChangeEvent extends EventObject {
	private boolean rebuild;

	public SourceChangeEvent(Object source, boolean rebuild) {
		super(source);
		this.rebuild = rebuild;
	}
	
	public boolean isRebuild() {
		return rebuild;
	}
}
