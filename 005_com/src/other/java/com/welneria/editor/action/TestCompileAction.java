/*
 * Runs the editor's testCompile when fired and, unlike the other editor actions here, is set up
 * for toolbar use: a tooltip, small and large icons and a toolbar label come from the editor
 * message bundle or the icon loader.
 */
package com.welneria.editor.action;

import com.welneria.manifest.IconLoader;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.script.editor.Editor;
import com.welneria.editor.action2.EditorAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

@SuppressWarnings({"unchecked", "rawtypes"})
public class TestCompileAction extends EditorAction<Editor> {
	// Icons are loaded once when the class initializes and shared by every instance.
	private static final Icon ICON_SMALL = IconLoader.load("script_test_16.png");
	private static final Icon ICON_LARGE = IconLoader.load("script_test_24.png");

	public TestCompileAction(Editor editor) {
		super(editor);
		setName(EditorMessages.getString("test.compile.action"));
		putValue(SHORT_DESCRIPTION, EditorMessages.getString("test.compile.description"));
		putValue(SMALL_ICON, ICON_SMALL);
		putValue("largeIcon", ICON_LARGE);
		setToolbarText(EditorMessages.getString("test.compile.toolbar"));
	}

	@Override
	protected String getActionName() {
		return "Test Compile";
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		getEditor().testCompile();
	}
}
