/*
 * Hook that BaseTextEditor asks first on each key press; returning true consumes the event.
 */
package com.welneria.editor;

import java.awt.event.KeyEvent;

import javax.swing.text.BadLocationException;

public interface KeyEventHandler
{
	public boolean handleKeyEvent(KeyEvent event) throws BadLocationException;
}
