/*
 * JTextField with its own UndoSupport. The undo history lasts only while the field has focus and
 * is cleared by setText, so undo reverts typing within one focus session but not text set from
 * code.
 */
package com.A.A.B.undo;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class UndoableTextField extends JTextField
{
    private UndoSupport undoSupport;

    public UndoableTextField()
    {
        initUndoSupport();
    }

    public UndoableTextField(String text)
    {
        super(text);
        initUndoSupport();
    }

    public UndoableTextField(int columns)
    {
        super(columns);
        initUndoSupport();
    }

    public UndoableTextField(String text, int columns)
    {
        super(text, columns);
        initUndoSupport();
    }

    public UndoableTextField (Document document, String text, int columns)
    {
        super(document, text, columns);
        initUndoSupport();
    }

    private void initUndoSupport()
    {
        undoSupport = new UndoSupport (this);

        addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                // Losing focus clears the history, so undo never reaches back into an earlier
                // focus session.
                getUndoSupport(UndoableTextField.this).discardEdits();
            }
        });
    }

    public void setText(String text)
    {
        super.setText(text);
        // JTextField constructors that take text call setText before initUndoSupport runs, when
        // undoSupport is still null. That initial text is also set before any undo listener
        // exists, so it is never undoable.
        if (undoSupport != null)
        {
            undoSupport.discardEdits();
        }
    }

    static UndoSupport getUndoSupport (UndoableTextField d)
    {
        return d.undoSupport;
    }
}
