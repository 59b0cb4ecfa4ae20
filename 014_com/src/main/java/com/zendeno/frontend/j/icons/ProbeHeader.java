/*
 * Builds the probe title block: the display name in bold, the description two points smaller and
 * at most 400 pixels wide, and the large icon to the right of both. The first column grows and
 * fills, and gapleft push moves each label to its right edge, beside the icon, which spans both
 * rows.
 */
package com.zendeno.frontend.j.icons;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class ProbeHeader extends JPanel
{
    public ProbeHeader(ProbeContainer cont)
    {
        setOpaque(false);
        Probe ctx = cont.getProbeContext();
        JLabel nameLabel = new JLabel(ctx.getDisplayName());
        nameLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        Font f = nameLabel.getFont();
        nameLabel.setFont(f.deriveFont(Font.BOLD));

        JLabel desc = new JLabel(ctx.getDescription());
        desc.setHorizontalTextPosition(SwingConstants.RIGHT);
        f = desc.getFont();

        desc.setFont(f.deriveFont((float) f.getSize() - 2));
        JLabel iconLabel = new JLabel(ctx.getLargeIcon());

        setLayout(new MigLayout("fillx, insets 2",
                                "[grow, fill]8[]",
                                "[]2[]"));

        add(nameLabel, "gapleft push");
        add(iconLabel, "spany 2, aligny top, wrap");
        add(desc, "gapleft push, wmax 400");
    }
}
