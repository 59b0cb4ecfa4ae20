/*
 * Redo or forward action over an undo history: triggering it performs one redo, and its
 * split-button menu holds one item per redo edit. Name, icon, toolbar text and accelerator depend
 * on isOrdered. An ordered history uses the redo defaults, and an unordered one uses forward
 * wording with the MENU_MASK modifier plus Alt and the Right arrow. The action starts disabled
 * until the history updates its buttons.
 */
package com.welneria.framework.gui.undo.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.SwingMessages;
import com.welneria.framework.gui.Shortcuts;
import com.welneria.framework.gui.history.RedoDefaults;
import com.welneria.framework.gui.undo.ChangeEdit;
import com.welneria.framework.gui.undo.UndoHistory;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class RedoAction<I extends ChangeEdit> extends HistoryAction<I> {

	private static final KeyStroke rightKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Shortcuts.MENU_MASK | InputEvent.ALT_DOWN_MASK);
	
	public RedoAction(UndoHistory<I> toggleButtonBase) {
		super(toggleButtonBase);
		boolean ordered = toggleButtonBase.isOrdered();
		setActionName(ordered ? SwingMessages.getString("redo.action") : SwingMessages.getString("forward.action"));
		(ordered ? RedoDefaults.ICON : Icons.FORWARD).install(this);
		setToolbarText(ordered ? SwingMessages.getString("redo.toolbar") : SwingMessages.getString("forward.toolbar"));
		putValue(Action.ACCELERATOR_KEY, ordered ? RedoDefaults.KEY_STROKE : rightKeyStroke);
		// This calls the overridden setEnabled, which reads getRedoName for the tooltip, so that
		// name must be available at construction.
		setEnabled(false);
	}

	@Override
	protected String getDescription() {
		return createToggleButtonBase().getRedoName();
	}

	@Override
	protected HistoryItemAction<I> createItem(I edit) {
		return new RedoItemAction<I>(edit, createToggleButtonBase());
	}

	@Override
	protected void populateMenu(JPopupMenu menu) {
		List<I> edits = createToggleButtonBase().getRedoEdits();
		// Items follow the order of the list that getRedoEdits returns.
		for (I e : edits) {
			menu.add(createItem(e));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		createToggleButtonBase().performRedo();
	}
}
