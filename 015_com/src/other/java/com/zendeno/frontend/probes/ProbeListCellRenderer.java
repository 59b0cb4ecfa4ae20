/*
 * Renders each probe set in a list with one reusable panel: a probe icon on the left spanning two
 * rows, the bold name, and the description below the name. getListCellRendererComponent refills
 * the same labels for every cell and returns this panel. The color overrides pass the list's
 * colors on to the labels this class adds.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.LookAndFeelType.ListRendererPanel;
import com.welneria.framework.gui.LookAndFeelType.RendererLabel;
import com.welneria.framework.gui.components.MultiLineLabel;
import com.zendeno.config.custom.ProbeSetConfig;
import com.zendeno.frontend.DialogUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

import net.miginfocom.swing.MigLayout;

public class ProbeListCellRenderer extends ListRendererPanel
{
    /**
     * Loaded once and shared by every renderer instance.
     */
    private static final Icon PROBE_ICON = DialogUtil.loadIcon("probes_32.png");

    private JLabel titleLabel;
    private MultiLineLabel descriptionLabel;

    public ProbeListCellRenderer()
    {
        titleLabel = new JLabel();

        final RendererLabel nameLabel = getNameLabel();
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));

        descriptionLabel = new MultiLineLabel();
        descriptionLabel.setOpaque(false);

        // Two columns with an 8 pixel gap, the second growing and filling; two rows with a 6 pixel
        // gap; 4 pixel insets.
        setLayout(new MigLayout("fillx, insets 4", "[]8[grow, fill]", "[]6[]"));
        add(titleLabel, "spany 2");
        add(nameLabel, "wrap");
        add(descriptionLabel);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index, boolean selected, boolean hasFocus)
    {
        super.getListCellRendererComponent(list, value, index, selected, hasFocus);

        // The panel is opaque only when selected, so unselected cells show the list background
        // instead of painting their own.
        setOpaque(selected);

        // Every list value must be a ProbeSetConfig; any other type throws ClassCastException.
        final ProbeSetConfig config = (ProbeSetConfig) value;

        getNameLabel().setText(config.getName());

        applyListColors(list, index);

        final String description = config.getDescription();
        // An empty description such as "" shows the placeholder "[No description set]" instead of
        // a blank line.
        descriptionLabel.setText(description.length() > 0 ? description : "[No description set]");

        titleLabel.setIcon(PROBE_ICON);

        return this;
    }

    @Override
    protected void applyForeground(Color color)
    {
        super.applyForeground(color);
        descriptionLabel.setForeground(color);
    }

    @Override
    protected void applyBackground(Color color)
    {
        super.applyBackground(color);
        titleLabel.setBackground(color);
        descriptionLabel.setBackground(color);
    }
}
