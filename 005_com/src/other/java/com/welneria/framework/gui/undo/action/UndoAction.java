/*
 * The undo, or backward, toolbar action of an UndoHistory. Its labels, icons and shortcut depend
 * on whether the history uses undo labels. The action triggers an undo, and its split-button menu
 * lists the undoable edits from last to first.
 */
package com.welneria.framework.gui.undo.action;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.undo.UndoIcons;
import com.welneria.framework.gui.undo2.UndoHistory;
import com.welneria.framework.gui.undo2.UndoableChange;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.ListIterator;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class UndoAction<I extends UndoableChange> extends UndoRedoAction<I> {
	private static final Icon smallIcon = CommonIcons.loadCommonIcon("browser_backward_16.png");
	private static final Icon largeIcon = CommonIcons.loadCommonIcon("browser_backward_24.png");
	/**
	 * The fallback shortcut is the menu shortcut modifier plus Alt plus the left arrow.
	 */
	private static final KeyStroke keyStroke =
			KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
					ShortcutMenu.menuShortcutMask | InputEvent.ALT_DOWN_MASK);

	public UndoAction(UndoHistory<I> manager) {
		super(manager);
		// When true, the undo texts and UndoIcons are used; otherwise the backward texts with the
		// local icons and keystroke.
		boolean j = manager.usesUndoLabels();
		setName4(j ? Messages2.getString("undo.action") : Messages2.getString("backward.action"));
		putValue(Action.SMALL_ICON, j ? UndoIcons.smallIcon : smallIcon);
		putValue("largeIcon", j ? UndoIcons.largeIcon : largeIcon);
		setToolbarText(j ? Messages2.getString("undo.toolbar") : Messages2.getString("backward.toolbar"));
		putValue(Action.ACCELERATOR_KEY, j ? UndoIcons.shortcut : keyStroke);
		// The action starts disabled; the setEnabled override sets the tooltip from
		// getUndoDescription, so that method already runs inside this constructor.
		setEnabled(false);
	}

	@Override
	protected String getTooltip() {
		return newToggleButton().getUndoDescription();
	}

	@Override
	protected EditAction<I> createEdit(I edit) {
		return new UndoEditAction<I>(edit, newToggleButton());
	}

	@Override
	protected void populateMenu(JPopupMenu menu) {
		List<I> edits = this.newToggleButton().getUndoEdits();
		// The iterator starts past the last element and walks backwards, so the last entry of
		// getUndoEdits comes first in the menu; an empty list adds nothing.
		ListIterator<I> li = edits.listIterator(edits.size());
		while (li.hasPrevious()) {
			menu.add(createEdit(li.previous()));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A CannotUndoException is ignored by the history, which then updates both actions.
		newToggleButton().undo();
	}
}
