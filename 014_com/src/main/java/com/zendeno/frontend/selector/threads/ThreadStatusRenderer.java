/*
 * List cell renderer for thread statuses that shows each status's label beside a color swatch,
 * reusing one icon that is recoloured for every cell.
 */
package com.zendeno.frontend.selector.threads;

import com.zendeno.core.comm.message.ThreadStatus2;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class ThreadStatusRenderer extends DefaultListCellRenderer {
	private ThreadStatusColorRenderer iconRenderer;

	public ThreadStatusRenderer() {
		iconRenderer = new ThreadStatusColorRenderer(null, Color.BLACK);
		setIconTextGap(8);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The base styling runs only when a list is given, and a null status gets nothing beyond
		// what that base call set.
		if (list != null) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		ThreadStatus2 status = (ThreadStatus2) value;
		if (status != null) {
			iconRenderer.applyStatus(status);
			setIcon(iconRenderer);
			setText(status.getLabel());
		}
		return this;
	}
}
