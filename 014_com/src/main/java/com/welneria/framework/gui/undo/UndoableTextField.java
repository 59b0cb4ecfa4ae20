/*
 * A JTextField with its own UndoSupport. Its history is cleared when the text is replaced through
 * setText and whenever the field loses focus, so undo only reaches edits made during the current
 * focus.
 */
package com.welneria.framework.gui.undo;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * Undoable Text Field
 */
@SuppressWarnings("serial")
public class UndoableTextField extends JTextField {
	
	private UndoSupport undoSupport;
	
	public UndoableTextField(){
		initUndoSupport();
	}
	
	public UndoableTextField(String text) {
		super(text);
		initUndoSupport();
	}

	public UndoableTextField(int columns) {
		super(columns);
		initUndoSupport();
	}

	public UndoableTextField(String text, int columns) {
		super(text, columns);
		initUndoSupport();
	}

	public UndoableTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
		initUndoSupport();
	}
	
	private void initUndoSupport() {
		undoSupport = new UndoSupport(this);
		this.addFocusListener(new FocusAdapter() {
            @Override
			public void focusLost(FocusEvent e) {
                undoSupport.reset();
            }
        });
	}
	
	@Override
	public void setText(String text){
		super.setText(text);
        // undoSupport is still null if setText runs inside a superclass constructor, before
        // initUndoSupport.
        if(undoSupport != null){
        	undoSupport.reset();
        }
	}
}
