/*
 * Single-method selection dialog that renders each MethodTable.MethodEntry as its name followed by
 * the verbose argument list from its descriptor, with the method icon.
 */
package com.zendeno.frontend.methodselection;

import com.welneria.framework.gui.renderers.DefaultListRenderer;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.config.methods.MethodTable;
import com.zendeno.frontend.ui.images.nodes.MethodIcons;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class MethodSignatureSelector extends MethodSelectionDialog<MethodTable.MethodEntry> {

	public MethodSignatureSelector(boolean allowWildcardSelection) {
		super(allowWildcardSelection);
	}

	@Override
	protected ListCellRenderer createCellRenderer() {
		return new SignatureRenderer();
	}

	private static class SignatureRenderer extends DefaultListRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			MethodTable.MethodEntry entry = (MethodTable.MethodEntry) value;

			// Unlike the MethodInfo renderer, no checked exception has to be handled here, so the
			// text is built inline.
			super.getListCellRendererComponent(list, entry.getName() + SignatureParser.getVerboseArguments(entry.getDescriptor()), index, isSelected, cellHasFocus);
			setIcon(MethodIcons.METHOD);

			return this;
		}
	}
}
