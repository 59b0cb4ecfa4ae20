/*
 * Undo support is created during construction only when isUndoEnabled returns true, and the base
 * class returns false. An override runs from the superclass constructor chain before subclass
 * fields are set, so it should depend on nothing but constants. setText acts on the undo support
 * only when it exists.
 */
package com.welneria.framework.gui.undo;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * A text field whose undo support is created only when a subclass enables it.
 */
public class BasePanel extends JTextField implements UndoProvider {
    private UndoSupport undoSupport;

    public BasePanel() {
        initUndoSupport();
    }

    public BasePanel(String text) {
        super(text);
        initUndoSupport();
    }

    public BasePanel(int columns) {
        super(columns);
        initUndoSupport();
    }

    public BasePanel(String text, int columns) {
        super(text, columns);
        initUndoSupport();
    }

    public BasePanel(Document doc, String text, int columns) {
        super(doc, text, columns);
        initUndoSupport();
    }

    private void initUndoSupport() {
        if (isUndoEnabled()) {
            undoSupport = new UndoSupport(this);
        }
    }

    protected boolean isUndoEnabled() {
        return false;
    }

    @Override
    public UndoSupport getUndoSupport() {
        return undoSupport;
    }

    @Override
    public void setText(String t) {
        super.setText(t);
        // undoSupport is null when undo is disabled, and also while the JTextField constructor
        // sets the initial text.
        if (undoSupport!=null) {
            undoSupport.reset();
        }
    }
}
