/*
 * List cell renderer for custom probes that reuses one component for every cell: a probe icon
 * spanning two rows beside a bold name above the description. getListCellRendererComponent fills
 * in the current probe's text. The applyForeground and applyBackground overrides pass the
 * superclass's colours on to the child labels.
 */
package com.zendeno.frontend.settings.probes;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.model.custom.CustomProbe;
import com.sylanex.ui.widgets.ColoredListRenderer;
import com.sylanex.ui.widgets.labels.ColoredLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

import net.miginfocom.swing.MigLayout;

public class ProbeSetListRenderer extends ColoredListRenderer {
    /**
     * Loaded once for the class and set on every rendered cell.
     */
    private static final Icon PROBE_ICON = GuiHelper.loadIcon("probes_32.png");

    private JLabel iconLabel;
    private ColoredLabel nameLabel;
    private ColoredLabel descriptionLabel;

    public ProbeSetListRenderer() {
        iconLabel = new JLabel();
        nameLabel = new ColoredLabel();
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
        nameLabel.setBackground(Color.WHITE);
        descriptionLabel = new ColoredLabel();
        descriptionLabel.setBackground(Color.WHITE);

        // Column 1 holds the icon, spanning both rows, and the growing column 2 holds the name
        // above the description. The gap is 8 pixels between the columns and 6 between the rows.
        setLayout(new MigLayout("fillx, insets 4",
            "[]8[grow, fill]", "[]6[]"));
        add(iconLabel, "spany 2");
        add(nameLabel, "wrap");
        add(descriptionLabel);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Opaque only while selected, so unselected cells show the list behind them.
        setOpaque(isSelected);

        // value must be a CustomProbe; an empty description is shown as "[No description set]".
        CustomProbe p = (CustomProbe) value;
        nameLabel.setText(p.getName());
        String description = p.getDescription();
        descriptionLabel.setText(description.length() > 0 ? description : "[No description set]");
        iconLabel.setIcon(PROBE_ICON);

        return this;
    }

    @Override
    protected void applyForeground(Color color) {
        super.applyForeground(color);

        nameLabel.setForeground(color);
        descriptionLabel.setForeground(color);
    }
    
    @Override
    protected void applyBackground(Color color) {
        super.applyBackground(color);
        
        iconLabel.setBackground(color);
        nameLabel.setBackground(color);
        descriptionLabel.setBackground(color);
    }
}
