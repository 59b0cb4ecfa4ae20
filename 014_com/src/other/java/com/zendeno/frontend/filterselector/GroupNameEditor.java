/*
 * The inline editor for a group's name puts a bold "Group name: " label with the group icon before
 * the text field and adds nothing after it. FilterSelectorPanel registers it under
 * GROUP_NAME_CONTEXT.
 */
package com.zendeno.frontend.filterselector;

import com.welneria.framework.gui.editor.FieldEditor;
import com.jidesoft.grid.EditorContext;

import java.awt.Font;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class GroupNameEditor extends FieldEditor
{
	public static final EditorContext GROUP_NAME_CONTEXT=new EditorContext("groupName");

	@Override
	protected void addLeadingComponents(List<JComponent> components)
	{
		JLabel label=new JLabel("Group name: ");
		label.setIcon(GroupIconRenderer.GROUP_ICON);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		components.add(label);
	}

	@Override
	protected void addTrailingComponents(List<JComponent> components)
	{
	}
}
