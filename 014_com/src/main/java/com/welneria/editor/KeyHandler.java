/*
 * Callback that may consume a key event; true means it was handled.
 */
package com.welneria.editor;

import java.awt.event.KeyEvent;

import javax.swing.text.BadLocationException;

public interface KeyHandler {
    boolean handleKeyEvent(KeyEvent e) throws BadLocationException;
}
