/*
 * List panel variant that keeps the expanding-row table but reports add, edit, remove and move as
 * not allowed.
 */
package com.welneria.framework.gui.p.table;

import java.awt.Component;

@SuppressWarnings("serial")
public abstract class NonEditableList<E> extends EditableListPanel<E>{

	public NonEditableList( Component parentComponent ){
		super(parentComponent);
	}

	@Override
	protected boolean isAddAllowed(){
		return false;
	}

	@Override
	protected boolean isEditAllowed(){
		return false;
	}

	@Override
	protected boolean isRemoveAllowed(){
		return false;
	}

	@Override
	protected boolean isMoveAllowed(){
		return false;
	}
}
