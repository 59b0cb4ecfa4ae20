/*
 * Action set for ScriptEditorPane that adds a Show History action. The static block registers
 * HistoryActionAdapter under the SHOW_HISTORY name once, when the class initializes. Each instance
 * creates its own ShowHistoryAction for its pane and puts it in both the popup and settings menus.
 * ScriptEditDialog places the same action on its toolbar.
 */
package com.zendeno.frontend.scripts.editor;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.editor.AbstractJavaEditor;
import com.jidesoft.editor.action.InputHandler;
import com.zendeno.frontend.scripthistory.action.ShowHistoryAction;

public class ScriptKeyMapSettings extends AbstractJavaEditor {
    private static final String KEY_MAP_KEY = "zendeno.scripts.keyMap";

    private ShowHistoryAction keyMapAction;

    static {
        InputHandler.addAction(ScriptEditorKeyMap.SHOW_HISTORY,
                new HistoryActionAdapter(ScriptEditorPane.class));
    }

    public ScriptKeyMapSettings(ScriptEditorPane editorPane) {
        super(editorPane);
        keyMapAction = new ShowHistoryAction(editorPane);
    }

    public ShowHistoryAction getShowHistoryAction() {
        return keyMapAction;
    }

    @Override
    public void addPopupMenuItems(MenuBuilder menuBuilder) {
        super.addPopupMenuItems(menuBuilder);

        menuBuilder.addAction(keyMapAction, MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    public void populateSettingsMenu(MenuBuilder menuBuilder) {
        super.populateSettingsMenu(menuBuilder);

        menuBuilder.addAction(keyMapAction, MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected String getKeyMapName() {
        return KEY_MAP_KEY;
    }
}
