/*
 * Toolbar action that calls undo on its history. Depending on isUndoMode, it is labelled as an
 * Undo command with the framework undo icons and the menu-shortcut Z key, or as a Backward
 * browsing step with its own arrow icons and menu-shortcut Alt Left.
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

public class UndoAction extends ToolbarAction
{
	private static final Icon backwardSmallIcon = IconLoader.loadIcon("browser_backward_16.png");
	private static final Icon backwardLargeIcon = IconLoader.loadIcon("browser_backward_24.png");
	private static final KeyStroke undoKey = KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyBindings.MENU_SHORTCUT_MASK);
	private static final KeyStroke backKey = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyBindings.MENU_SHORTCUT_MASK | InputEvent.ALT_MASK);

	private UndoHistory history;

	public UndoAction(UndoHistory history)
	{
		this.history = history;
		// The choice between the two labellings is made once, when the action is built.
		boolean undoMode = history.isUndoMode();
		putValue(Action.NAME, undoMode ? "Undo" : "Backward");
		String historyName = history.getHistoryName();
		putValue(Action.SHORT_DESCRIPTION, undoMode ? ("Undo the last change to the " + historyName) : ("Go one step backward in the " + historyName + " browsing history"));
		putValue(Action.SMALL_ICON, undoMode ? com.welneria.framework.gui.undo.UndoAction.smallIcon : backwardSmallIcon);
		putValue("largeIcon", undoMode ? com.welneria.framework.gui.undo.UndoAction.largeIcon : backwardLargeIcon);
		// In browsing mode the toolbar text is the shorter Back while the name stays Backward.
		putValue("toolbarText", undoMode ? "Undo" : "Back");
		putValue(Action.ACCELERATOR_KEY, undoMode ? undoKey : backKey);
		// Disabled until the history's updateButtons finds an edit to undo.
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e)
	{
		history.undo();
	}
}
