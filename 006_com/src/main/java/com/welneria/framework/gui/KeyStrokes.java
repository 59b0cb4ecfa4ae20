package com.welneria.framework.gui;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Key strokes shared by the list editors, and their display text.
 */
public class KeyStrokes {
	/** Inserts a new row. */
	public static final KeyStroke insert = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);

	private KeyStrokes() {
	}

	/**
	 * The stroke as it is shown to the user, for instance "Ctrl+Space".
	 */
	public static String formatKeyStroke(KeyStroke keyStroke) {
		return KeyBindings.keyStrokeToText(keyStroke);
	}
}
