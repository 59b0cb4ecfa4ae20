/*
 * Counterpart of the disable action that calls setSelectedEnabled(true) on the list editor. Its
 * shortcut is Alt+plus, or Shift+Alt+E on macOS, and Alt+keypad-plus is stored under the custom
 * secondaryAcceleratorKey entry.
 */
package com.welneria.framework.gui.p.action;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.list.ListEditor;
import com.install4j.api.Util;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public class EnableSelectedAction extends ToolbarAction {

	/**
	 * Built from the VK_PLUS key code, whereas the disable action builds its stroke from the '-'
	 * character.
	 */
	private static final KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, InputEvent.ALT_DOWN_MASK);
	private static final KeyStroke secondaryAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.ALT_DOWN_MASK);
	/** shift-alt-e on macOS */
	private static final KeyStroke macAccelerator = KeyStroke.getKeyStroke('E', InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);

	private ListEditor editor;

	public EnableSelectedAction( ListEditor editor ) {
		this.editor = editor;
		setActionName(Messages.getString("enable.selected.action"));
		putValue(SMALL_ICON, CommonIcons.selectionIcon);
		putValue(ACCELERATOR_KEY, Util.isMacOS() ? macAccelerator : accelerator);
		// Stored on every platform, so the keypad stroke is kept on macOS too.
		putValue("secondaryAcceleratorKey", secondaryAccelerator);
	}

	@Override
	public void actionPerformed( ActionEvent e ) {
		this.editor.setSelectedEnabled(true);
	}
}
