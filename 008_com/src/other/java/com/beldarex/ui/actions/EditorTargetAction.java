/*
 * One action shared across editors. At run time it finds the editor from the event and forwards
 * the event to a per-editor action built by the subclass.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.InputHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class EditorTargetAction<T extends ScriptEditorPane> extends AbstractAction {
    
    private Class<T> editorClass;

    @SuppressWarnings("unchecked")
    protected EditorTargetAction( Class<T> editorClass ) {
        this.editorClass = editorClass;
    }
    
    protected abstract Action createAction( T editor );

    @Override
    public void actionPerformed(ActionEvent e) {
        CodeEditor editor = InputHandler.getCodeEditor(e);
        // Only editors of the given class or a subclass are handled; other editors are ignored,
        // and so is a null action from createAction.
        if (editorClass.isAssignableFrom( editor.getClass() ) ) {
            Action action = createAction( editorClass.cast(editor) );
            if (action != null) {
                action.actionPerformed(e);
            }
        }
    }

}
