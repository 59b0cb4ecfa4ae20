/*
 * Toolbar action that clears the enabled flag of the selected entries in a list editor by calling
 * setSelectedEnabled(false). Its shortcut is Alt+minus, or Shift+Alt+D on macOS, and it also
 * stores an Alt+keypad-minus keystroke under a custom key.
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
public class DisableSelectedAction extends ToolbarAction {

	private static final KeyStroke accelerator = KeyStroke.getKeyStroke('-', InputEvent.ALT_DOWN_MASK);
	/**
	 * Keypad minus counterpart of the main Alt+minus stroke.
	 */
	private static final KeyStroke secondaryAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, InputEvent.ALT_DOWN_MASK);
	/** shift-alt-d on macOS */
	private static final KeyStroke macAccelerator = KeyStroke.getKeyStroke('D', InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);

	private ListEditor editor;

	public DisableSelectedAction( ListEditor editor ) {
		this.editor = editor;
		setActionName(Messages.getString("disable.selected.action"));
		putValue(SMALL_ICON, CommonIcons.selectionIcon);
		// Only one accelerator is set, so on macOS the Shift+Alt+D stroke takes the place of
		// Alt+minus rather than adding to it.
		putValue(ACCELERATOR_KEY, Util.isMacOS() ? macAccelerator : accelerator);
		// The "secondaryAcceleratorKey" value only takes effect if ToolbarAction or its users read
		// this custom key.
		putValue("secondaryAcceleratorKey", secondaryAccelerator);
	}

	@Override
	public void actionPerformed( ActionEvent e ) {
		this.editor.setSelectedEnabled(false);
	}
}
