/*
 * Renders tunnel table cells. An AuthConfig value becomes styled text with its host, port and
 * login detail; any other value falls back to the default styled rendering. Each row is four
 * pixels taller than the default.
 */
package com.welneria.ssh.config2;

import com.jidesoft.grid.StyledTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.welneria.ssh.config.AuthConfig;

import java.awt.Dimension;

import javax.swing.JTable;

public class TunnelCellRenderer extends StyledTableCellRenderer {

    public TunnelCellRenderer() {
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        preferredSize.height += 4; // Extra vertical padding per row
        return preferredSize;
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
        if (value instanceof AuthConfig) {
            clearStyleRanges(); // Reset styles left from a previous cell
            AuthConfig config = (AuthConfig) value;
            // Example: an empty host name with port 22 gives "<unset>:22".
            String endpoint = displayOrUnset(config.getHostName()) + ':' + config.getPort();
            StyledLabelBuilder.setStyledText(this, SshMessages.getString("ssh.to.0.label", endpoint) +
                    " [" + describeEndpointAuth(config) + "]");
        } else
            super.customizeStyledLabel(table, value, selected, focused, row, column);
    }

    private String describeEndpointAuth(AuthConfig config) {
        // Password logins show the user name and private-key logins show the key file, each
        // wrapped in its localized label.
        return switch(config.getAuthentication()) {
        case PASSWORD -> {
            String userName = config.getUserName();
            yield SshMessages.getString("user.0.label", displayOrUnset(userName));
        }
        case PRIVATE_KEY -> {
            String keyFile = config.getKeyFile();
            yield SshMessages.getString("private.key.0.label", displayOrUnset(keyFile));
        }
        };
    }

    private String displayOrUnset(String value) {
        // Example: "" becomes "<unset>", while "admin" is returned unchanged.
        return value.isEmpty() ? "<unset>" : value;
    }
}
