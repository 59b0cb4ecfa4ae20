/*
 * Text area with undo and redo bound to its keys through an UndoRedoSupport that every constructor
 * creates. setText wipes the history, so text set by the program cannot be undone.
 * beginCompoundEdit and endCompoundEdit forward to the support, so edits made between them undo as
 * one step.
 */
package com.welneria.framework.gui.undo;

import javax.swing.JTextArea;
import javax.swing.text.Document;

public class UndoTextArea extends JTextArea
{
    private UndoRedoSupport undoSupport;

    public UndoTextArea ( )
    {
        super();
        initUndoSupport();
    }

    public UndoTextArea ( String text )
    {
        super ( text );
        initUndoSupport();
    }

    public UndoTextArea ( int rows, int columns )
    {
        super ( rows, columns );
        initUndoSupport();
    }

    public UndoTextArea ( String text, int rows, int columns )
    {
        super ( text, rows, columns );
        initUndoSupport();
    }

    public UndoTextArea ( Document doc )
    {
        super ( doc );
        initUndoSupport();
    }

    public UndoTextArea ( Document doc, String text, int rows, int columns )
    {
        super ( doc, text, rows, columns );
        initUndoSupport();
    }

    private void initUndoSupport ( )
    {
        undoSupport = new UndoRedoSupport(this);
    }

    public UndoRedoSupport getUndoSupport ( )
    {
        return undoSupport;
    }

    public void setText ( String text )
    {
        super.setText ( text );
        undoSupport.clearHistory();
    }

    public void beginCompoundEdit()
    {
        // Must be paired with endCompoundEdit. Until then, edits collect in the pending compound
        // edit instead of the undo history, so undo cannot reach them.
        undoSupport.beginCompoundEdit();
    }
    
    public void endCompoundEdit()
    {
        undoSupport.endCompoundEdit();
    }
}
