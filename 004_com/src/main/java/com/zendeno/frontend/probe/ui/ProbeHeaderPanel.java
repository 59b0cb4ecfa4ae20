/*
 * Shows the descriptor's display name in bold above its description in a smaller font, with the
 * descriptor's alt icon beside both lines.
 */
package com.zendeno.frontend.probe.ui;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeHeaderPanel extends JPanel {
    public ProbeHeaderPanel(ProbeContainerPanel parent) {
        setOpaque(false);
        ProbeDescriptor descriptor = parent.getConfig();

        JLabel nameLabel = new JLabel(descriptor.getDisplayName());
        nameLabel.setHorizontalTextPosition(JLabel.RIGHT);
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));

        JLabel descLabel = new JLabel(descriptor.getDescription());
        descLabel.setHorizontalTextPosition(JLabel.RIGHT);
        Font descFont = descLabel.getFont();
        // Uses a font two points below the label default; for example, 12 becomes 10.
        descLabel.setFont(descFont.deriveFont((float) (descFont.getSize() - 2)));

        JLabel iconLabel = new JLabel(descriptor.getAltIcon());

        // Both texts are pushed right in the first column, the icon spans both rows in the second
        // column, and the description is capped at 400 wide.
        setLayout(new MigLayout("fillx, insets 2", "[grow, fill]8[]", "[]2[]"));
        add(nameLabel, "gapleft push");
        add(iconLabel, "spany 2, aligny top, wrap");
        add(descLabel, "gapleft push, wmax 400");
    }
}
