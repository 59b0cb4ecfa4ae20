/*
 * Toolbar and menu action that reverts the last edit of an UndoHistory. Its label, icons, toolbar
 * text and shortcut come from one of two sets, chosen once from isMultiStep. One set uses undo
 * wording with the shortcut mask plus Z; the other, which is the default because isMultiStep
 * returns false, uses backward wording with the mask plus Alt and Left arrow.
 */
package com.welneria.framework.gui.undo.actions;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.PopupMenuItem;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.edit.UndoIcons;
import com.welneria.framework.gui.undo.UndoHistory;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Action used for undo operations
 */
public class UndoAction extends ToolbarAction {

	private static final Icon backIcon16 = IconLoader.getIcon("browser_backward_16.png");
	private static final Icon backIcon24 = IconLoader.getIcon("browser_backward_24.png");

	/** Perform Undo with keyboard shortcut */
	private static final KeyStroke undoShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_Z, PopupMenuItem.shortcutKeyMask);

	/** Alternate shortcut for Undo. */
	private static final KeyStroke undoAltShortcut = KeyStroke.getKeyStroke(
			KeyEvent.VK_LEFT, PopupMenuItem.shortcutKeyMask | InputEvent.ALT_MASK);

	private UndoHistory history;

	/**
	 * Runs inside UndoHistory's constructor, so overrides of isMultiStep and undoDescription
	 * execute before that subclass's own fields are set.
	 */
	public UndoAction(UndoHistory history) {
		this.history = history;
		boolean multiStep = history.isMultiStep();
		putValue(Action.NAME, multiStep? Messages.getString("undo.action") : Messages.getString("backward.action"));
		putValue(Action.SHORT_DESCRIPTION, history.undoDescription());
		putValue(Action.SMALL_ICON, multiStep? UndoIcons.smallIcon : backIcon16);
		putValue("largeIcon", multiStep? UndoIcons.largeIcon : backIcon24);
		setToolbarText(multiStep? Messages.getString("undo.toolbar") : Messages.getString("backward.toolbar"));
		putValue(Action.ACCELERATOR_KEY, multiStep? undoShortcut : undoAltShortcut);
		// Starts disabled; UndoHistory.refreshButtons enables it once something can be undone.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// No canUndo check here; performUndo absorbs CannotUndoException and refreshes both
		// actions.
		history.performUndo();
	}
}
