/*
 * A text-field cell editor for group names. Its left side holds a styled, localized label carrying
 * the same group icon that GroupCellRenderer uses, and its right side stays empty.
 */
package com.zendeno.frontend.filter.editors;

import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.editor.TextFieldCellEditor;
import com.jidesoft.grid.EditorContext;
import com.zendeno.frontend.FrontendMessages;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class GroupNameEditor extends TextFieldCellEditor {
	/**
	 * Public editor context named "groupName", for tying cells to this editor.
	 */
	public static final EditorContext groupNameContext = new EditorContext("groupName");

	@Override
	protected void addLeftComponents(List<JComponent> leftComponentList) {
		JLabel label = ComponentUtil.styleLabel(new JLabel(FrontendMessages.getMessage("filter.group.name.label")));
		label.setIcon(GroupCellRenderer.groupIcon);
		leftComponentList.add(label);
	}

	@Override
	protected void addRightComponents(List<JComponent> rightComponentList) {
		// we don't want any browse button here
	}

}
