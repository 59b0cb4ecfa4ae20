/*
 * Adapts a globally registered InputHandler action to one editor type. Each event is resolved to
 * the CodeEditor that fired it, and only editors of type T are passed to getTargetAction, whose
 * result then receives the same event.
 */
package com.welneria.bundle.editor.actions;

import com.welneria.codeeditor.view.SourceEditor;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.InputHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class TypedEditorAction<T extends SourceEditor> extends AbstractAction {

	private Class<T> targetType;
	
	protected TypedEditorAction(Class<T> type) {
		this.targetType = type;
	}
	
	protected abstract Action getTargetAction(T editor);
	
	@Override
	public void actionPerformed(ActionEvent e) {
		CodeEditor codeEditor = InputHandler.getCodeEditor(e);
		
		// isAssignableFrom also accepts subclasses of T; an editor of any other type makes the
		// action do nothing.
		if(this.targetType.isAssignableFrom(codeEditor.getClass())) {
			
			T editor = this.targetType.cast(codeEditor);
			
			Action action = getTargetAction(editor);
			// A null target action is skipped without error.
			if(action != null) {
				action.actionPerformed(e);
			}
		}
	}
}
