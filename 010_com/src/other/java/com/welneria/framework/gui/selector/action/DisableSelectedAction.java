/*
 * Toolbar action that marks the selector's selected entries as disabled by calling
 * setSelectedEnabled(false). Unlike the SelectorAction subclasses, it extends ToolbarAction
 * directly and keeps its own selector reference. Its accelerator depends on the platform, and it
 * also records a second keystroke.
 */
package com.welneria.framework.gui.selector.action;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.selector.Selector;
import com.install4j.api.Util;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class DisableSelectedAction extends ToolbarAction {

	private static final KeyStroke disableKey = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.ALT_DOWN_MASK);
	private static final KeyStroke disableSecondaryKey = KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, KeyEvent.ALT_DOWN_MASK);
	private static final KeyStroke disableMacKey = KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
	private Selector selector;

	public DisableSelectedAction(Selector selector) {
		this.selector = selector;
		setActionName(Messages.getString("disable.selected.action")); //$NON-NLS-1$
		// A blank icon is set instead of leaving SMALL_ICON empty.
		putValue(SMALL_ICON, GuiUtils.BLANK_ICON);
		// On macOS the accelerator is Alt+Shift+D; elsewhere it is Alt plus the main-keyboard
		// minus key.
		this.putValue(ACCELERATOR_KEY, Util.isMacOS() ? disableMacKey : disableKey);
		// The keypad minus stroke is stored on every platform, under a custom property name that
		// Swing itself does not bind.
		this.putValue("secondaryAcceleratorKey", disableSecondaryKey); //$NON-NLS-1$
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		selector.setSelectedEnabled(false);
	}
}
