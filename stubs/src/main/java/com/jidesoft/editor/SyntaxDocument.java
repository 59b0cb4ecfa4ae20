// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor), written only with the members this project calls.
package com.jidesoft.editor;

import javax.swing.event.UndoableEditEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * The text of a {@link CodeEditor}, by lines. Its edits go to the undo manager set on it; edits
 * between {@link #beginCompoundEdit()} and {@link #endCompoundEdit()} are undone as one.
 */
public class SyntaxDocument extends PlainDocument {
    private UndoManager undoManager;
    private CompoundEdit compound;
    private int compoundDepth;

    public SyntaxDocument() {
        addUndoableEditListener(this::undoableEdit);
    }

    private void undoableEdit(UndoableEditEvent e) {
        if (compound != null) {
            compound.addEdit(e.getEdit());
        } else if (undoManager != null) {
            undoManager.addEdit(e.getEdit());
        }
    }

    public UndoManager getUndoManager() {
        return undoManager;
    }

    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
    }

    public void beginCompoundEdit() {
        if (compoundDepth++ == 0) {
            compound = new CompoundEdit();
        }
    }

    public void endCompoundEdit() {
        if (compoundDepth > 0 && --compoundDepth == 0) {
            CompoundEdit edit = compound;
            compound = null;
            edit.end();
            if (undoManager != null && edit.isSignificant()) {
                undoManager.addEdit(edit);
            }
        }
    }

    /** The text of the line (without its line break), or "" if there is no such line. */
    public String getLineText(int line) {
        Element root = getDefaultRootElement();
        if (line < 0 || line >= root.getElementCount()) {
            return "";
        }
        Element e = root.getElement(line);
        int start = e.getStartOffset();
        int end = Math.min(e.getEndOffset(), getLength() + 1) - 1;
        try {
            return getText(start, Math.max(0, end - start));
        } catch (BadLocationException ex) {
            return "";
        }
    }

    /** The line that holds the offset. */
    public int getLineNumber(int offset) {
        return getDefaultRootElement().getElementIndex(Math.max(0, Math.min(offset, getLength())));
    }

    /** The character at the offset. */
    public char charAt(int offset) {
        try {
            return getText(offset, 1).charAt(0);
        } catch (BadLocationException ex) {
            throw new IndexOutOfBoundsException(offset);
        }
    }
}
