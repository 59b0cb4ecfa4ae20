package com.welneria.codeeditor.action;

import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.InputHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * A key map entry of the input handler that forwards to the action of the editor the key event
 * came from: the editor's own action instance is looked up with createAction, so one binding per
 * key serves every editor. Events from editors of another type are ignored.
 */
public abstract class ActionBinding<T> extends AbstractAction {

	private final Class<T> targetType;

	protected ActionBinding(Class<T> type) {
		this.targetType = type;
	}

	protected abstract Action createAction(T editor);

	@Override
	public void actionPerformed(ActionEvent e) {
		CodeEditor codeEditor = InputHandler.getCodeEditor(e);
		if (codeEditor != null && targetType.isInstance(codeEditor)) {
			Action action = createAction(targetType.cast(codeEditor));
			// An editor without this action leaves the key unhandled.
			if (action != null) {
				action.actionPerformed(e);
			}
		}
	}
}
