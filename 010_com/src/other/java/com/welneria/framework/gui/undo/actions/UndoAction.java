/*
 * Undo or backward counterpart of the redo action: triggering it performs one undo, and its menu
 * holds one item per undo edit. An ordered history gets the undo name, icon and accelerator
 * defaults. An unordered one gets backward wording with the MENU_MASK modifier plus Alt and the
 * Left arrow.
 */
package com.welneria.framework.gui.undo.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.SwingMessages;
import com.welneria.framework.gui.Shortcuts;
import com.welneria.framework.gui.history.UndoDefaults;
import com.welneria.framework.gui.undo.ChangeEdit;
import com.welneria.framework.gui.undo.UndoHistory;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.ListIterator;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class UndoAction<I extends ChangeEdit> extends HistoryAction<I> {
	
	private static final KeyStroke leftKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Shortcuts.MENU_MASK | InputEvent.ALT_DOWN_MASK);
	
	public UndoAction(UndoHistory<I> toggleButtonBase) {
		super(toggleButtonBase);
		boolean ordered = toggleButtonBase.isOrdered();
		setActionName(ordered ? SwingMessages.getString("undo.action") : SwingMessages.getString("backward.action"));
		(ordered ? UndoDefaults.ICON : Icons.BACKWARD).install(this);
		setToolbarText(ordered ? SwingMessages.getString("undo.toolbar") : SwingMessages.getString("backward.toolbar"));
		putValue(Action.ACCELERATOR_KEY, ordered ? UndoDefaults.KEY_STROKE : leftKeyStroke);
		// The overridden setEnabled fetches getUndoName for the tooltip, so that name is needed
		// during construction.
		setEnabled(false);
	}

	@Override
	protected String getDescription() {
		return createToggleButtonBase().getUndoName();
	}
	
	@Override
	protected HistoryItemAction<I> createItem(I edit) {
		return new UndoItemAction<I>(edit, createToggleButtonBase());
	}

	@Override
	protected void populateMenu(JPopupMenu menu) {
		List<I> edits = createToggleButtonBase().getUndoEdits();
		// Walks from the end of the list to the start, so with undo edits [a, b, c] the menu reads
		// c, b, a.
		for (ListIterator<I> i = edits.listIterator(edits.size()); i.hasPrevious(); ) {
			menu.add(createItem(i.previous()));
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		createToggleButtonBase().performUndo();
	}
}
