/*
 * Editor action that, when triggered for a ScriptEditorPane, resolves to the pane's show-history
 * action. The casts assume the keymap editor is a ScriptEditorPane whose host editor is a
 * ScriptKeyMapSettings.
 */
package com.zendeno.frontend.scripts.editor;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.editor.action.DelegatingEditorAction;

import javax.swing.Action;

final class HistoryActionAdapter extends DelegatingEditorAction {
    HistoryActionAdapter(Class aClass) {
        super(aClass);
    }

    protected Action getAction(ScriptEditorPane keyMapEditor) {
        return ((ScriptKeyMapSettings) keyMapEditor.getHostEditor()).getShowHistoryAction();
    }

    @Override
    protected Action createAction(KeyMapEditor keyMapEditor) {
        return getAction((ScriptEditorPane) keyMapEditor);
    }
}
