/*
 * Callback KeyMapEditor offers each key press; true consumes it.
 */
package com.welneria.editor.keymap;

import java.awt.event.KeyEvent;

import javax.swing.text.BadLocationException;

public interface KeyEventHandler {
    public boolean handleKeyEvent(KeyEvent ev) throws BadLocationException;
}
