/*
 * Single-method selection dialog whose rows show each jclasslib MethodInfo as its name followed by
 * its verbose argument list, with the method icon.
 */
package com.zendeno.frontend.methodselection;

import com.welneria.framework.gui.renderers.DefaultListRenderer;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.images.nodes.MethodIcons;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

public class MethodInfoSelector extends MethodSelectionDialog<MethodInfo> {

	public MethodInfoSelector(boolean allowWildcardSelection) {
		super(allowWildcardSelection);
	}

	@Override
	protected ListCellRenderer createCellRenderer() {
		return new MethodInfoRenderer();
	}

	private static class MethodInfoRenderer extends DefaultListRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			MethodInfo entry = (MethodInfo) value;

			// Fallback text, shown when reading the name or descriptor throws
			// InvalidByteCodeException; the stack trace is printed and the row still renders.
			String name = "<" + FrontendMessages.getMessage("error.label") + ">";
			try {
				name = entry.getName() + SignatureParser.getVerboseArguments(entry.getDescriptor());
			} catch (InvalidByteCodeException e) {
				e.printStackTrace();
			}

			super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
			// Set after the super call, so every row carries the method icon.
			setIcon(MethodIcons.METHOD);

			return this;
		}
	}
}
