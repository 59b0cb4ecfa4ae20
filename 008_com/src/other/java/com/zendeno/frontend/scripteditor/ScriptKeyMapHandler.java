/*
 * Editor actions for the script editor. Each handler adds one show-history action to the secondary
 * menu and the edit menu, and its keymap is named "zendeno.scripts.keyMap". A static block
 * registers that action once under the shortcut label, so a key press finds the action of the
 * editor it targets.
 */
package com.zendeno.frontend.scripteditor;

import com.beldarex.ui.actions.EditorTargetAction;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zaldevex.editor.JavaEditorActions;
import com.jidesoft.editor.action.InputHandler;
import com.zendeno.frontend.script.history2.ShowHistoryAction;

import javax.swing.Action;

public class ScriptKeyMapHandler extends JavaEditorActions {
	private static final String KEY_MAP_NAME = "zendeno.scripts.keyMap";

	static {
		// This runs once, when the class loads. The lookup goes through each editor's handler, so
		// every editor fires its own action.
		InputHandler.addAction(ShowHistoryShortcuts.SHOW_HISTORY_LABEL, new EditorTargetAction<ScriptEditor>(ScriptEditor.class) {
			@Override
			protected Action createAction(ScriptEditor scriptEditor) {
				return scriptEditor.getKeyMapHandler().getAction();
			}
		});
	}

	private ShowHistoryAction action;

	public ScriptKeyMapHandler(ScriptEditor editor) {
		super(editor);
		action = new ShowHistoryAction(editor);
	}
	

	public ShowHistoryAction getAction() {
		return action;
	}

	@Override
	public void registerSecondaryActions(MenuBuilder menu) {
		super.registerSecondaryActions(menu);
		// The same priority is used in both menus, so the action appears at matching positions.
		menu.addAction(action, MenuBuilder.PRIORITY_NORMAL + 28);
	}

	@Override
	public void populateEditMenu(MenuBuilder menu) {
		super.populateEditMenu(menu);
		menu.addAction(action, MenuBuilder.PRIORITY_NORMAL + 28);
	}

	@Override
	protected String getKeyMapName() {
		return KEY_MAP_NAME;
	}

}
