/*
 * Text field with undo and redo bound to its keys. Every constructor attaches an UndoRedoSupport
 * and a listener that clears the history on focus loss; setText clears it too.
 */
package com.welneria.framework.gui.undo;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class UndoTextField extends JTextField {

	UndoRedoSupport undoSupport;
	public UndoTextField ( ) {
		super();
		initUndoSupport();
	}

	public UndoTextField(String text) {
	    super(text);
        initUndoSupport();
	}
	
	public UndoTextField ( int columns ) {
		super(columns);
		initUndoSupport ( );
	}
	
	public UndoTextField ( String text, int col ) {
		super(text, col);
		initUndoSupport ();
	}
	
	public UndoTextField ( Document doc, String txt, int col ) {
		super(doc, txt, col);
		initUndoSupport();
	}
	
	private void initUndoSupport ( ) {
	    undoSupport = new UndoRedoSupport(this);
		addFocusListener(new UndoFocusListener(this));
	}
	
	public void setText(String t) {
		super.setText(t);
        // JTextField constructors that get text call setText before initUndoSupport runs, so
        // undoSupport can still be null here.
        if (undoSupport != null) {
            undoSupport.clearHistory();
        }
	}
}
