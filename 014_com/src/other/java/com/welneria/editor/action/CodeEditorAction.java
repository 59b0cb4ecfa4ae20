/*
 * Finds the editor from the event when it is dispatched and forwards the event to an action the
 * subclass supplies for that editor. One instance can therefore serve every editor of the matching
 * class.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.InputHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class CodeEditorAction<T extends TextEditor> extends AbstractAction {
    private Class<T> actionClass;

    /**
     * Creates a <code>CodeEditorAction</code>.
     */
    protected CodeEditorAction(Class<T> actionClass) {
        this.actionClass = actionClass;
    }
    
    /**
     * Called to create an action to be performed by this action.
     */
    protected abstract Action createAction(T editor);

    @Override
    public void actionPerformed(ActionEvent e) {
        CodeEditor codeEditor = InputHandler.getCodeEditor(e);
        // Events from editors of other classes are ignored. isAssignableFrom also accepts
        // subclasses of actionClass.
        if (actionClass.isAssignableFrom(codeEditor.getClass())) {
            T typedEditor = actionClass.cast(codeEditor);
            Action action = createAction(typedEditor);
            // A null from createAction means nothing runs for this event.
            if (action != null) {
                action.actionPerformed(e);
            }
        }
    }
}
