/*
 * Single-method selection dialog whose list rows show each FrameRef's description text beside the
 * method icon; mode handling and the result come from MethodSelectionDialog.
 */
package com.zendeno.frontend.methodselection;

import com.welneria.framework.gui.renderers.DefaultListRenderer;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.ui.images.nodes.MethodIcons;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class DescriptionSelector extends MethodSelectionDialog<FrameRef> {

	public DescriptionSelector(boolean allowWildcardSelection) {
		super(allowWildcardSelection);
	}

	@Override
	protected ListCellRenderer createCellRenderer() {
		return new DescriptionRenderer();
	}

	private static class DescriptionRenderer extends DefaultListRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The FrameRef is swapped for its description before the super call, so that string
			// becomes the row text; any other element type fails the cast.
			super.getListCellRendererComponent(list, ((FrameRef) value).getDescription(), index, isSelected, cellHasFocus);
			setIcon(MethodIcons.METHOD);

			return this;
		}
	}
}
