/*
 * Editor action set that adds a show-history action, one per editor, to both the toolbar and the
 * edit menu. It also registers a binding so that the keymap entry named
 * ShowHistoryKeymap.SHOW_HISTORY_ACTION resolves to that editor's action.
 */
package com.zendeno.frontend.script.dialog;

import com.welneria.codeeditor.completion2.EditorActionSupport;
import com.welneria.codeeditor.action.ActionBinding;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.jidesoft.editor.action.InputHandler;
import com.zendeno.frontend.scripts.actions.ShowHistoryAction;

import javax.swing.Action;

public class ShowHistoryInputHandler extends EditorActionSupport {
    static {
        // The static block runs once, when the class loads. Its cast of editor.getActions() works
        // because ScriptTextEditor.createActions returns a ShowHistoryInputHandler.
        InputHandler.addAction(ShowHistoryKeymap.SHOW_HISTORY_ACTION, new ActionBinding<ScriptTextEditor>(ScriptTextEditor.class) {
            @Override
            protected Action createAction(ScriptTextEditor editor) {
                return ((ShowHistoryInputHandler)editor.getActions()).getShowHistoryAction();
            }
        });
    }

    private ShowHistoryAction showHistoryAction;

    public ShowHistoryInputHandler(ScriptTextEditor editor) {
        super(editor);
        // A single action instance is shared by the toolbar, the edit menu, the dialog toolbar and
        // the key binding.
        this.showHistoryAction = new ShowHistoryAction(editor);
    }

    public ShowHistoryAction getShowHistoryAction() {
        return showHistoryAction;
    }

    @Override
    public void addToolbar(MenuBuilder menuBuilder) {
        super.addToolbar(menuBuilder);
        menuBuilder.addAction(showHistoryAction, MenuBuilder.GROUP_DEFAULT);
    }

    @Override
    public void addEditItems(MenuBuilder menuBuilder) {
        super.addEditItems(menuBuilder);
        menuBuilder.addAction(showHistoryAction, MenuBuilder.GROUP_DEFAULT);
    }

    protected String getEditorTitle() {
        return ScriptEditDialog.SCRIPT_KEYMAP_NAME;
    }
}
