/*
 * Editable list panel whose add, move up, move down and remove checks all return false. Rows still
 * expand into child panels.
 */
package com.welneria.framework.gui.selector.table2;

import java.awt.Component;

public abstract class ReadOnlyEditableListPanel<E> extends EditableListPanel<E> {

	public ReadOnlyEditableListPanel(Component owner) {
		super(owner);
	}

	@Override
	protected boolean canAdd() {
		return false;
	}

	@Override
	protected boolean canMoveUp() {
		return false;
	}

	@Override
	protected boolean canMoveDown() {
		return false;
	}

	@Override
	protected boolean canRemove() {
		return false;
	}

}
