/*
 * A JTextArea that creates its own UndoSupport in every constructor, exposes it, and forwards
 * compound-edit bracketing to it. Replacing the whole text through setText clears the undo
 * history, so loading text in code cannot be undone.
 */
package com.welneria.framework.gui.undo;

import javax.swing.JTextArea;
import javax.swing.text.Document;

/**
 * Undoable Text Area
 *
 */
@SuppressWarnings("serial")
public class UndoableTextArea extends JTextArea {
	
	private UndoSupport undoSupport;
	
	public UndoableTextArea(){
		initUndoSupport();
	}
	
	public UndoableTextArea(String text) {
		super(text);
		initUndoSupport();
	}

	public UndoableTextArea(int rows, int columns) {
		super(rows, columns);
		initUndoSupport();
	}

	public UndoableTextArea(String text, int rows, int columns) {
		super(text, rows, columns);
		initUndoSupport();
	}

	public UndoableTextArea(Document doc) {
		super(doc);
		initUndoSupport();
	}

	public UndoableTextArea(Document doc, String text, int rows, int columns) {
		super(doc, text, rows, columns);
		initUndoSupport();
	}
	
	/**
	 * Runs after the superclass constructor, so UndoSupport listens to the document that
	 * constructor installed.
	 */
	private void initUndoSupport() {
		undoSupport = new UndoSupport(this);
	}
	
	public UndoSupport getUndoSupport(){
		return(undoSupport);
	}
	
	@Override
	public void setText(String text){
		super.setText(text);
		// the superclass constructor calls setText before undo support exists
        if(undoSupport != null){
        	undoSupport.reset();
        }
	}
	
	public void beginCompoundEdit(){
		undoSupport.beginCompoundEdit();
	}
	
	public void endCompoundEdit(){
		undoSupport.endCompoundEdit();
	}
}
