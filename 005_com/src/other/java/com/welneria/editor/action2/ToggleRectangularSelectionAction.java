/*
 * Menu action that flips the editor between rectangular and normal selection and mirrors that mode
 * in a check box menu item through updateCheckBoxMenuItem.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;

public class ToggleRectangularSelectionAction extends EditorAction<BaseTextEditor>{
	public ToggleRectangularSelectionAction(BaseTextEditor editor){
		super(editor);
		setName4(EditorMessages.getString("rectangular.selection.action")); //$NON-NLS-1$
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}
	@Override
	protected String getActionName() {
		return "Toggle Rectangular Selection";
	}
	@Override
	public void actionPerformed(ActionEvent e){
		BaseTextEditor editor = getEditor();
		// Reads the current mode and sets its negation, so true becomes false and false becomes
		// true.
		editor.setSelectionRectangular(editor.isSelectionRectangular() ? false : true);
	}
	@Override
	public void updateCheckBoxMenuItem(JCheckBoxMenuItem menuItem){
		// Only syncs the check mark; it must be called again after the mode changes to stay in
		// step.
		menuItem.setSelected(getEditor().isSelectionRectangular());
	}
}
