/*
 * Delegating action registered under "Key Map" with InputHandler; for a given KeyMapEditor it
 * returns that editor's shared key-map action.
 */
package com.welneria.editor.keymap;

import com.welneria.editor.action.DelegatingEditorAction;

import javax.swing.Action;

final class EditAction extends DelegatingEditorAction {
    EditAction(Class clazz) {
        super(clazz);
    }

    @Override
    protected Action createAction(KeyMapEditor editor) {
        return editor.getActions().getKeyMapAction();
    }
}
