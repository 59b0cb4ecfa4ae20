/*
 * Asks the editor to rescan custom code through rescanCustomCode; the constructor reads the
 * localized name from the editor message bundle and sets a blank small icon.
 */
package com.welneria.editor.action;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.script.editor.Editor;
import com.welneria.editor.action2.EditorAction;

import java.awt.event.ActionEvent;

@SuppressWarnings({"unchecked", "rawtypes"})
public class RescanCustomCodeAction extends EditorAction<Editor> {
	public RescanCustomCodeAction(Editor editor) {
		super(editor);
		setName(EditorMessages.getString("rescan.custom.code.action"));
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}

	@Override
	protected String getActionName() {
		// Constant English name, independent of the localized name set in the constructor.
		return "Rescan Custom Code Class Files";
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		getEditor().rescanCustomCode();
	}
}
