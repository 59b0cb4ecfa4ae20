/*
 * Toolbar action that marks the selector's selected entries as enabled by calling
 * setSelectedEnabled(true). It mirrors DisableSelectedAction and holds its own selector instead of
 * extending SelectorAction. Its accelerator depends on the platform, and it also records a second
 * keystroke.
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

public class EnableSelectedAction extends ToolbarAction {

	private static final KeyStroke enableKey = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, KeyEvent.ALT_DOWN_MASK);
	private static final KeyStroke enableSecondaryKey = KeyStroke.getKeyStroke(KeyEvent.VK_ADD, KeyEvent.ALT_DOWN_MASK);
	private static final KeyStroke enableMacKey = KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
	private Selector selector;

	public EnableSelectedAction(Selector selector) {
		this.selector = selector;
		setActionName(Messages.getString("enable.selected.action")); //$NON-NLS-1$
		// A blank icon is set instead of leaving SMALL_ICON empty.
		putValue(SMALL_ICON, GuiUtils.BLANK_ICON);
		// On macOS the accelerator is Alt+Shift+E; elsewhere it is Alt plus the main-keyboard plus
		// key.
		this.putValue(ACCELERATOR_KEY, Util.isMacOS() ? enableMacKey : enableKey);
		// The keypad plus stroke is stored on every platform, under a custom property name that
		// Swing does not bind by itself.
		this.putValue("secondaryAcceleratorKey", enableSecondaryKey); //$NON-NLS-1$
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		selector.setSelectedEnabled(true);
	}

}
