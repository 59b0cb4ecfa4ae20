/*
 * Turns list values into cells. Every marker row gets the same separator component. Everything
 * else goes to the default label renderer, and ClassInfo values are first turned into text.
 */
package com.zendeno.frontend.heapwalker.data;

import com.zendeno.core.model.ClassInfo;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/*
 * List cell renderer that draws a separator for SEPARATOR_MARKER and
 * labels class entries as class data.
 */

public class ClassDataCellRenderer extends DefaultListCellRenderer {
	/**
	 * Matched by identity, so only this exact instance draws as a separator.
	 */
	public static final Object SEPARATOR_MARKER = new Object();

	private JSeparator separator;
	
	public ClassDataCellRenderer() {
		separator = new JSeparator(SwingConstants.HORIZONTAL);
		// Gives the separator row a preferred height of 9 pixels.
		separator.setPreferredSize(new Dimension(100, 9));
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		if (value == SEPARATOR_MARKER) {
			return separator;
		} else if (value instanceof ClassInfo) {
			ClassInfo classInfo = (ClassInfo) value;
			value = "Class data of " + classInfo.toString();
		}
		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
}
