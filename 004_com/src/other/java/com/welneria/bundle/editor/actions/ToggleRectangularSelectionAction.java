/*
 * Toggles rectangular selection on its CodeEditorPane. It keeps no state of its own: each call
 * reads the editor's current mode, and updateCheckBoxItem mirrors that mode onto a check box menu
 * item.
 */
package com.welneria.bundle.editor.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;

public class ToggleRectangularSelectionAction extends EditorAction<CodeEditorPane> {

	public ToggleRectangularSelectionAction(CodeEditorPane editor) {
		super(editor);
		
		putValue(NAME, EditorMessages.getString("rectangular.selection.action"));
		putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);

	}
	
	@Override
	protected String getTrackingName() {
		return "Toggle Rectangular Selection";
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Flips the current mode: false becomes true, and true becomes false.
		getGroupSize().setSelectionRectangular(!getGroupSize().isSelectionRectangular());
	}
	
	@Override
	public void updateCheckBoxItem(JCheckBoxMenuItem menuItem) {
		// Overrides the empty base hook so that the check box shows the editor's mode at the time
		// of the call.
		menuItem.setSelected(getGroupSize().isSelectionRectangular());
	}
	
}
