/*
 * Lets one shared action serve any editor: the editor is taken from each event, and the subclass
 * builds the concrete action for it.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.InputHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Runs an action created for the event's editor, if the editor is of the given class.
 */
public abstract class DelegatingEditorAction extends AbstractAction {
	/**
	 * Editor type this action serves; it must be KeyMapEditor or a subclass, or the cast fails.
	 */
	private Class actionClass;
	
	protected DelegatingEditorAction(Class actionClass) {
		this.actionClass = actionClass;
	}

	/**
	 * Returning null makes the event a no-op.
	 */
	protected abstract Action createAction(KeyMapEditor delegate);

    @Override
    public void actionPerformed(ActionEvent e)
    {
        CodeEditor delegate = InputHandler.getCodeEditor(e);

        // Events from editors of any other type are silently ignored.
        if(actionClass.isAssignableFrom(delegate.getClass()))
        {
            Action a = createAction((KeyMapEditor)actionClass.cast(delegate));
            if(a != null)
            {
            	a.actionPerformed(e);
            }
        }
    }
}
