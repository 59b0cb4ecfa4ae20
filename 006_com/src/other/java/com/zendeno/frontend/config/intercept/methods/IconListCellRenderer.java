/*
 * List renderer that keeps the quick-search rendering of SearchCellRenderer2 and then sets the
 * call-method icon on every row. It returns itself, so one component is reused for every cell.
 */
package com.zendeno.frontend.config.intercept.methods;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer2;
import com.zendeno.frontend.tree.TreeIcons;

import java.awt.Component;

import javax.swing.JList;

class IconListCellRenderer extends SearchCellRenderer2 {

	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		setIcon(TreeIcons.callMethodIcon);
		return this;
	}

}
