/*
 * Toolbar and menu action that replays the next edit of an UndoHistory. Its label, icons, toolbar
 * text and shortcut come from one of two sets, chosen once from isMultiStep. One set uses redo
 * wording with the shortcut mask plus Y; the other uses forward wording with the mask plus Alt and
 * Right arrow.
 */
package com.welneria.framework.gui.undo.actions;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.PopupMenuItem;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.edit.RedoIcons;
import com.welneria.framework.gui.undo.UndoHistory;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class RedoAction extends ToolbarAction {

	private static final Icon forwardIcon16 = IconLoader.getIcon("browser_forward_16.png");
	private static final Icon forwardIcon24 = IconLoader.getIcon("browser_forward_24.png");

	/** Redo with keyboard accelerator */
	private static final KeyStroke redoShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_Y, PopupMenuItem.shortcutKeyMask);

	/** Alternate shortcut for Redo */
	private static final KeyStroke redoAltShortcut = KeyStroke.getKeyStroke(
			KeyEvent.VK_RIGHT, PopupMenuItem.shortcutKeyMask | InputEvent.ALT_MASK);

	private UndoHistory history;

	/**
	 * Runs inside UndoHistory's constructor, so overrides of isMultiStep and redoDescription
	 * execute before that subclass's own fields are set.
	 */
	public RedoAction(UndoHistory undoHistory) {
		history = undoHistory;
		boolean multiStep = undoHistory.isMultiStep();
		putValue(Action.NAME, multiStep? Messages.getString("redo.action") : Messages.getString("forward.action"));
		putValue(Action.SHORT_DESCRIPTION, undoHistory.redoDescription());
		putValue(Action.SMALL_ICON, multiStep? RedoIcons.smallIcon : forwardIcon16);
		putValue("largeIcon", multiStep? RedoIcons.largeIcon : forwardIcon24);
		setToolbarText(multiStep? Messages.getString("redo.toolbar") : Messages.getString("forward.toolbar"));
		putValue(Action.ACCELERATOR_KEY, multiStep? redoShortcut : redoAltShortcut);
		// Starts disabled; UndoHistory.refreshButtons enables it once something can be redone.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// Calls performRedo rather than redo, so there is no canRedo check; performRedo absorbs
		// CannotRedoException and refreshes both actions.
		history.performRedo();
	}
}
