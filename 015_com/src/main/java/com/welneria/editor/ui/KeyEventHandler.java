package com.welneria.editor.ui;

import java.awt.event.KeyEvent;

import javax.swing.text.BadLocationException;

/**
 * Entry point for intercepting key events.
 * 
 */
public interface KeyEventHandler {
	
	/**
	 * @return if true, the key event will not be propagated
	 */
	public boolean handleKeyEvent(KeyEvent keyEvent) throws BadLocationException;
	
}
