package com.zendeno.frontend.script.dialog;

import com.welneria.javaeditor.JavaEditorActions;
import com.welneria.editor.action.CodeEditorAction;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.jidesoft.editor.action.InputHandler;
import com.zendeno.frontend.scripts.actions.ShowHistoryAction;

import javax.swing.Action;

/**
 * Editor actions that add a show-history action to the toolbar and menus.
 */
public class ShowHistoryInputHandler extends JavaEditorActions {
    static {
        InputHandler.addAction(ShowHistoryKeymap.SHOW_HISTORY_ACTION, new CodeEditorAction<ScriptTextEditor>(ScriptTextEditor.class) {
            @Override
            protected Action createAction(ScriptTextEditor editor) {
                return ((ShowHistoryInputHandler)editor.getActions()).getShowHistoryAction();
            }
        });
    }

    private ShowHistoryAction showHistoryAction;

    public ShowHistoryInputHandler(ScriptTextEditor editor) {
        super(editor);
        this.showHistoryAction = new ShowHistoryAction(editor);
    }

    public ShowHistoryAction getShowHistoryAction() {
        return showHistoryAction;
    }

    @Override
    public void addToolBarItems(MenuBuilder menuBuilder) {
        super.addToolBarItems(menuBuilder);
        menuBuilder.addAction(showHistoryAction, MenuBuilder.DEFAULT_GROUP);
    }

    @Override
    public void addMenuItems(MenuBuilder menuBuilder) {
        super.addMenuItems(menuBuilder);
        menuBuilder.addAction(showHistoryAction, MenuBuilder.DEFAULT_GROUP);
    }

    @Override
    protected String getEditorTitle() {
        return ScriptEditDialog.SCRIPT_KEYMAP_NAME;
    }
}
