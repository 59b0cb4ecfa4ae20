/*
 * Toolbar action that calls redo on its history. Depending on isUndoMode, it is labelled as a Redo
 * command with the framework redo icons and the menu-shortcut Y key, or as a Forward browsing step
 * with its own arrow icons and menu-shortcut Alt Right.
 */
package com.zendeno.frontend.view.common.undo.action;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.undo.UndoHistory;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class RedoAction extends ToolbarAction
{
	private static final Icon forwardSmallIcon = IconLoader.loadIcon("browser_forward_16.png");
	private static final Icon forwardLargeIcon = IconLoader.loadIcon("browser_forward_24.png");
	private static final KeyStroke redoKey = KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyBindings.MENU_SHORTCUT_MASK);
	private static final KeyStroke forwardKey = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyBindings.MENU_SHORTCUT_MASK | InputEvent.ALT_MASK);

	private UndoHistory history;

	public RedoAction(UndoHistory history)
	{
		this.history = history;
		// The mode is read once, here, so a later change in isUndoMode does not relabel an
		// existing action.
		boolean undoMode = history.isUndoMode();
		putValue(Action.NAME, undoMode ? "Redo" : "Forward");
		String historyName = history.getHistoryName();
		putValue(Action.SHORT_DESCRIPTION, undoMode ? ("Redo the last undo in the " + historyName) : ("Go one step forward in the " + historyName + " browsing history"));
		putValue(Action.SMALL_ICON, undoMode ? com.welneria.framework.gui.undo.RedoAction.smallIcon : forwardSmallIcon);
		putValue("largeIcon", undoMode ? com.welneria.framework.gui.undo.RedoAction.largeIcon : forwardLargeIcon);
		putValue("toolbarText", undoMode ? "Redo" : "Forward");
		putValue(Action.ACCELERATOR_KEY, undoMode ? redoKey : forwardKey);
		// Starts disabled until the history's updateButtons finds an edit that can be redone.
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e)
	{
		history.redo();
	}
}
