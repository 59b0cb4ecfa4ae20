/*
 * Action that finds the code editor behind an event and, only when it is an instance of the given
 * class, runs whatever action createAction builds for it; a null result means nothing runs.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.InputHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class TargetedAction<T extends BaseTextEditor> extends AbstractAction {
	private Class<T> targetClass;

	protected TargetedAction(Class<T> targetClass) {
	    this.targetClass = targetClass;
	}

	protected abstract Action createAction(T target);

	@Override
	public void actionPerformed(ActionEvent ev) {
	    CodeEditor target = InputHandler.getCodeEditor(ev);
	    // isAssignableFrom on the runtime class also matches subclasses of the target class.
	    if (this.targetClass.isAssignableFrom(target.getClass())) {
		Action a = createAction(this.targetClass.cast(target));
		if (a != null) {
		    a.actionPerformed(ev);
		}
	    }
	}
}
