/*
 * Provides the script editor's actions. A static block registers the history and classpath actions
 * under ScriptKeymap's names, each resolving to the instance owned by the pane that fires it. Each
 * handler creates one ShowHistoryAction and one ModifyClasspathAction for its pane and adds them
 * to the File and Edit menus.
 */
package com.zendeno.frontend.scripteditor;

import com.welneria.script.editor.EditorSettings;
import com.welneria.editor.action2.TargetedAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.jidesoft.editor.action.InputHandler;
import com.zendeno.frontend.scripts.classpath.ModifyClasspathAction;
import com.zendeno.frontend.scripts.classpath.ShowHistoryAction;

import javax.swing.Action;

public class ScriptInputHandler extends EditorSettings
{
    private ShowHistoryAction showHistoryAction;
    private ModifyClasspathAction modifyClasspathAction;

    /**
     * Runs once when the class loads. The names match the ScriptKeymap constants, which carry the
     * keyboard shortcuts.
     */
    static
    {
        InputHandler.addAction(ScriptKeymap.SHOW_HISTORY_ACTION, new TargetedAction<ScriptEditorPane>(ScriptEditorPane.class) {
            @Override
            protected Action createAction(ScriptEditorPane target)
            {
                // The cast relies on ScriptEditorPane.createActions returning a
                // ScriptInputHandler.
                return ((ScriptInputHandler) target.getInputHandler()).getShowHistoryAction();
            }
        });

        InputHandler.addAction(ScriptKeymap.MODIFY_CLASSPATH_ACTION, new TargetedAction<ScriptEditorPane>(ScriptEditorPane.class) {
            @Override
            protected Action createAction(ScriptEditorPane target)
            {
                return ((ScriptInputHandler) target.getInputHandler()).getModifyClasspathAction();
            }
        });
    }

    public ScriptInputHandler(ScriptEditorPane target)
    {
        super(target);

        // One instance of each action per pane is shared by the menus, the toolbar and the
        // shortcut.
        showHistoryAction = new ShowHistoryAction(target);
        modifyClasspathAction = new ModifyClasspathAction(target);

    }

    public ShowHistoryAction getShowHistoryAction()
    {
        return showHistoryAction;
    }

    public ModifyClasspathAction getModifyClasspathAction()
    {
        return modifyClasspathAction;
    }

    @Override
    public void populateFileMenu(MenuBuilder menu)
    {
        super.populateFileMenu(menu);
        // The classpath action gets low priority and history medium. History is added to both the
        // File and the Edit menu.
        menu.addAction(modifyClasspathAction, MenuBuilder.PRIORITY_LOW);
        menu.addAction(showHistoryAction, MenuBuilder.PRIORITY_MEDIUM);
    }

    @Override
    public void populateEditMenu(MenuBuilder menu)
    {
        super.populateEditMenu(menu);
        menu.addAction(showHistoryAction, MenuBuilder.PRIORITY_MEDIUM);
    }


}
