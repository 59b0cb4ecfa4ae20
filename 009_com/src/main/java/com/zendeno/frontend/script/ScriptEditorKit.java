/*
 * Editor kit for script panes that adds the show-history and modify-classpath actions to the
 * editor. A static block registers one shared delegating input action per keymap action name. Each
 * of these looks up the per-pane action from the pane's own kit, so a shortcut always acts on the
 * pane that received it. The constructor creates those per-pane actions, and the menu methods add
 * them to the popup and edit menus.
 */
package com.zendeno.frontend.script;

import com.welneria.codeeditor.editor.actions.DelegatingAction;
import com.welneria.codeeditor.ui.CodeEditorKit;
import com.jidesoft.editor.action.InputHandler;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.script.action.ModifyClasspathAction;
import com.zendeno.frontend.script.action.ShowHistoryAction;

import javax.swing.Action;

public class ScriptEditorKit extends CodeEditorKit {
	private ShowHistoryAction historyAction;
	private ModifyClasspathAction classPathAction;

	static {
		// The names match the ones ScriptKeymap binds to default keystrokes. The cast assumes the
		// pane's kit is a ScriptEditorKit, which ScriptTextPane.createKit guarantees.
		InputHandler.addAction(ScriptKeymap.SHOW_HISTORY_ACTION,
				new DelegatingAction<ScriptTextPane>(ScriptTextPane.class) {
					@Override
					protected Action resolveAction(ScriptTextPane pane) {
						return ((ScriptEditorKit) pane.getCodeKit()).getHistoryAction();
					}
				});

		InputHandler.addAction(ScriptKeymap.MODIFY_CLASSPATH_ACTION,
				new DelegatingAction<ScriptTextPane>(ScriptTextPane.class) {
					@Override
					protected Action resolveAction(ScriptTextPane pane) {
						return ((ScriptEditorKit) pane.getCodeKit()).getClassPathAction();
					}
				});
	}
	
	public ScriptEditorKit(ScriptTextPane pane) {
		super(pane);
		
		historyAction = new ShowHistoryAction(pane);
		classPathAction = new ModifyClasspathAction(pane);
	}

	public ShowHistoryAction getHistoryAction() {
		return historyAction;
	}

	public ModifyClasspathAction getClassPathAction() {
		return classPathAction;
	}

	@Override
	public void fillPopupMenu(MenuBuilder menuBuilder) {
		super.fillPopupMenu(menuBuilder);
	
		menuBuilder.add(classPathAction, MenuBuilder.GROUP_EDIT);
		// The history action goes into the low-priority band in both menus, offset by 40. The
		// classpath action appears only in the popup's edit group.
		menuBuilder.add(historyAction, MenuBuilder.PRIORITY_LOW + 40);
	}

	@Override
	public void fillEditMenu(MenuBuilder menuBuilder) {
		super.fillEditMenu(menuBuilder);
	
		menuBuilder.add(historyAction, MenuBuilder.PRIORITY_LOW + 40);
	}
}
