package com.welneria.ssh.ui;

import com.welneria.ssh.config.AuthenticationType;
import com.welneria.ssh.config.SshHostEntry;
import com.jidesoft.grid.StyledTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Dimension;

import javax.swing.JTable;

/** Ensures that the SSH hosts are easy to understand. */
public class SshHopRenderer extends StyledTableCellRenderer {

	/** Adds some vertical padding to each row. */
	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// Adds 4 pixels of vertical padding to each row.
		size.height += 4;
		return size;
	}

	/** Shows the host, port and authentication of an SSH hop.
	 * @see com.jidesoft.grid.StyledTableCellRenderer#customizeStyledLabel(javax.swing.JTable, java.lang.Object, boolean,
	 *      boolean, int, int) */
	@Override
	protected void customizeStyledLabel(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		if (value instanceof SshHostEntry) {
			clearStyleRanges();

			// Append host name and port
			SshHostEntry hop = (SshHostEntry)value;
			// For example, host "gw" with port 22 gives "gw:22", and an empty host gives
			// "<unset>:22".
			String host = orUnset(hop.getHostName())+":"+hop.getPort();
			String description = Messages.getBoldArgumentsFormat("ssh.to.0.label", host) + " [" + describeHost(hop) + "]";
			StyledLabelBuilder.setStyledText(this, description);
		} else {
			super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
		}
	}

	/** Describes how the hop authenticates.
	 * @param hop the hop to describe
	 * @return the authentication description */
	private String describeHost(SshHostEntry hop) {
		AuthenticationType authentication = hop.getAuthentication();
		switch (authentication) {
			case PASSWORD -> {
				final String loginName = hop.getUserName();
				return Messages.getBoldArgumentsFormat("user.0.label", orUnset(loginName));
			}
			case PRIVATE_KEY -> {
				final String keyFile = hop.getKeyFile();
				return Messages.getBoldArgumentsFormat("private.key.0.label", orUnset(keyFile));
			}
			// Any authentication type other than PASSWORD or PRIVATE_KEY fails here with its name.
			default -> throw new RuntimeException(authentication.name());
		}
	}

	/** Formats a potentially empty string.
	 * @param s the string to check
	 * @return a formatted value */
	private String orUnset(final String s) {
		// The value must not be null, because isEmpty would throw.
		return s.isEmpty() ? "<unset>" : s;
	}
}
