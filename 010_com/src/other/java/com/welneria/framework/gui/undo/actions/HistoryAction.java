/*
 * Base toolbar action for stepping through an undo history, with a split button whose popup menu
 * lists individual edits. Each setEnabled call also refreshes the tooltip from getDescription, so
 * the tooltip follows the history's name whenever the history updates its buttons.
 */
package com.welneria.framework.gui.undo.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.undo.ChangeEdit;
import com.welneria.framework.gui.undo.UndoHistory;
import com.jidesoft.swing.JideSplitButton;

import javax.swing.JPopupMenu;

public abstract class HistoryAction<I extends ChangeEdit> extends ToolbarAction {
	
	private UndoHistory<I> history;

	public HistoryAction(UndoHistory<I> toggleButtonBase) {
		history = toggleButtonBase;
	}
	
	protected abstract String getDescription();
	protected abstract HistoryItemAction<I> createItem(I edit);
	protected abstract void populateMenu(JPopupMenu menu);
	
	protected UndoHistory<I> createToggleButtonBase() {
		return history;
	}

	@Override
	public void setEnabled(boolean newValue) {
		super.setEnabled(newValue);
		updateTooltip();
	}
	
	private void updateTooltip() {
		putValue(SHORT_DESCRIPTION, getDescription());
	}

	public JideSplitButton createSplitButton(boolean toolbar) {
		return createSplitButton(toolbar, m -> {
			// Clearing first keeps entries from piling up when the menu is filled again.
			m.removeAll();
			populateMenu(m);
		});
	}
	
}
