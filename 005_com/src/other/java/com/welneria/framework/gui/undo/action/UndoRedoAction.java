/*
 * The shared base for the undo and redo toolbar actions. It keeps the history, refreshes the
 * tooltip from the subclass each time the enabled state is set, and builds a split button whose
 * popup is filled by populateMenu.
 */
package com.welneria.framework.gui.undo.action;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.undo2.UndoHistory;
import com.welneria.framework.gui.undo2.UndoableChange;
import com.jidesoft.swing.JideSplitButton;

import javax.swing.Action;
import javax.swing.JPopupMenu;

public abstract class UndoRedoAction<I extends UndoableChange> extends ToolbarAction {
	private UndoHistory<I> manager;

	public UndoRedoAction(UndoHistory<I> manager) {
		this.manager = manager;
	}

	protected abstract String getTooltip();

	protected abstract EditAction<I> createEdit(I edit);

	protected abstract void populateMenu(JPopupMenu menu);

	protected UndoHistory<I> newToggleButton() {
		return manager;
	}

	@Override
	public void setEnabled(boolean b) {
		// Each enable or disable also re-reads the tooltip, so a subclass's getTooltip must work
		// as soon as the history field is set.
		super.setEnabled(b);
		updateTooltip();
	}

	private void updateTooltip() {
		putValue(Action.SHORT_DESCRIPTION, getTooltip());
	}

	public JideSplitButton createSplitButton(boolean showIcon) {
		// The callback clears the menu before filling it, so repeated calls do not pile up
		// duplicate entries.
		return createSplitButton(showIcon, menu -> {
			menu.removeAll();
			populateMenu(menu);
		});
	}
}
