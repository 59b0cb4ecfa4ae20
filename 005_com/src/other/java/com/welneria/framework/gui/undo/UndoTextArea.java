/*
 * Text area that always carries undo support, built on a caller's UndoManager or a default one.
 * setText empties the history, so text set by code cannot be undone. Compound edits pass straight
 * through to UndoSupport. processKeyBinding reports the undo and redo keystrokes as handled.
 */
package com.welneria.framework.gui.undo;

import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.Document;
import javax.swing.undo.UndoManager;

public class UndoTextArea extends JTextArea implements UndoProvider {
    private UndoSupport undoSupport;

    /**
     * Uses the caller's manager and its limit, while the other constructors create the default
     * manager.
     */
    public UndoTextArea(UndoManager undoManager) {
        undoSupport = new UndoSupport(this, undoManager);
    }

    public UndoTextArea() {
        initUndoSupport();
    }

    public UndoTextArea(String text) {
        super(text);
        initUndoSupport();
    }

    public UndoTextArea(int rows, int columns) {
        super(rows, columns);
        initUndoSupport();
    }

    public UndoTextArea(String text, int rows, int columns) {
        super(text, rows, columns);
        initUndoSupport();
    }

    public UndoTextArea(Document doc) {
        super(doc);
        initUndoSupport();
    }

    public UndoTextArea(Document doc, String text, int rows, int columns) {
        super(doc, text, rows, columns);
        initUndoSupport();
    }

    private void initUndoSupport() {
        undoSupport = new UndoSupport(this);
    }

    @Override
    public UndoSupport getUndoSupport() {
        return undoSupport;
    }

    @Override
    public void setText(String t) {
        super.setText(t);
        // the super constructor sets the initial text before undo support exists
        if (undoSupport!=null) {
            undoSupport.clearHistory();
        }
    }

    /**
     * Must be followed by endCompoundEdit, or later edits keep collecting in the open compound
     * edit.
     */
    public void beginCompoundEdit() {
        undoSupport.beginCompoundEdit();
    }

    public void endCompoundEdit() {
        undoSupport.endCompoundEdit();
    }

    @Override
    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
        // The superclass runs first, so the bound action fires. Returning true for the undo and
        // redo keystrokes then marks them consumed, so they go no further even when nothing could
        // be undone.
        return super.processKeyBinding(ks, e, condition, pressed) || ks.equals(UndoIcons.shortcut) || ks.equals(RedoIcons.shortcut);
    }
}
