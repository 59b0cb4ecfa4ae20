/*
 * Renders a table cell holding an SshHostEntry as one styled label, with host, port and the user
 * name or key file in bold. For example, host "gw", port 22 and PASSWORD with user "admin" show as
 * "SSH to gw:22 [user admin]". Any other cell value falls back to the default styled rendering.
 */
package com.zendeno.frontend.remote;

import com.jidesoft.grid.StyledTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.ssh.SshHostEntry;

import java.awt.Font;

import javax.swing.JTable;

public class SshStepRenderer extends StyledTableCellRenderer {
	//---- Constants

	//---- Class data

	//---- Instance data

	//---- Constructor

	//---- Inner classes

	//---- Methods

	@Override
	protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Only SshHostEntry values get the custom text; everything else goes to the superclass.
		if (value instanceof SshHostEntry) {
			SshHostEntry entry = (SshHostEntry)value;
			StyledLabelBuilder builder = new StyledLabelBuilder();
			builder.add("SSH to ");
			builder.add(valueOrUnset(entry.getHostName()), Font.BOLD);
			builder.add(":", Font.BOLD);
			builder.add(String.valueOf(entry.getPort()), Font.BOLD);
			builder.add(" [");

			switch(entry.getAuthentication()) {
				case PASSWORD:
					builder.add("user ");
					builder.add(valueOrUnset(entry.getUserName()), Font.BOLD);
					break;

				case PRIVATE_KEY:
					builder.add("private key ");
					builder.add(valueOrUnset(entry.getKeyFile()), Font.BOLD);
					break;

				default:
					// An AuthMethod other than PASSWORD or PRIVATE_KEY stops rendering with a
					// RuntimeException that carries the method's name.
					throw new RuntimeException(entry.getAuthentication().name());
			}

			builder.add("]");
			// Old style ranges are cleared before the builder applies the new text and styles. A
			// Swing renderer is reused for every cell, so ranges from the previous cell would
			// otherwise remain.
			clearStyleRanges();
			builder.configure(this);
		}
		else {
			super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
		}
	}

	private String valueOrUnset(String value) {
		// An empty string is shown as "<unset>" so a missing host, user or key is visible in the
		// row.
		if(value.isEmpty()) {
			return "<unset>";
		}
		else {
			return value;
		}
	}

	//---- SwingUtilities wrappers

}
