/*
 * Callback for key presses; returning true stops any further handling of that key press.
 */
package com.beldarex.ui;

import java.awt.event.KeyEvent;

import javax.swing.text.BadLocationException;

public interface KeyEventHandler {
	
	boolean handleKeyEvent(KeyEvent e) throws BadLocationException;

}
