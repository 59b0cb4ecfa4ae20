/*
 * Draws each ScriptProbeSet in a list as a two-line cell. A fixed probe icon sits on the left
 * across both rows, with the bold set name above and its description below. A single component
 * instance is reconfigured and returned for every cell, so all per-row values must be set again in
 * getListCellRendererComponent. The color overrides carry the base class's foreground and
 * background to the extra labels.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.labels.DescriptionLabel;
import com.welneria.framework.gui.renderer.BaseListCellRenderer;
import com.welneria.framework.gui.renderer.TitleLabel;
import com.zendeno.backend.script.ScriptProbeSet;
import com.zendeno.frontend.FrontendUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

import net.miginfocom.swing.MigLayout;

public class ScriptProbeListCellRenderer extends BaseListCellRenderer {

    /**
     * The icon is loaded once and shared by every renderer instance.
     */
    private static final Icon probeIcon = FrontendUtil.loadImage("probes_32.png");
    private JLabel nameLabel = new JLabel();
    private DescriptionLabel descriptionLabel;

    public ScriptProbeListCellRenderer() {
        TitleLabel titleLabel = getTitleLabel();
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        descriptionLabel = new DescriptionLabel();
        descriptionLabel.setOpaque(false);

        // The first column holds the icon and the second grows to fill the width, with an 8 px gap
        // between the columns and 6 px between the two rows.
        setLayout(new MigLayout("fillx, insets 4", "[]8[grow, fill]", "[]6[]"));
        add(nameLabel, "spany 2");
        add(titleLabel, "wrap");
        add(descriptionLabel);
    }


    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // The cell is opaque only when selected, so unselected rows let the list's background show
        // through.
        setOpaque(isSelected);

        ScriptProbeSet probe = (ScriptProbeSet) value;
        getTitleLabel().setText(probe.getName());
        applyRowStyle(list, index);

        String description = probe.getDescription();

        // An empty description shows placeholder text instead, so the second line is never blank.
        if (description.length() > 0) {
            descriptionLabel.setText(description);
        } else {
            descriptionLabel.setText("[No description set]");
        }

        nameLabel.setIcon(probeIcon);

        return this;
    }


    @Override
    protected void applyForeground(Color foreground) {
        // Keeps the description label in the same foreground color as the title whenever the base
        // class applies one.
        super.applyForeground(foreground);
        descriptionLabel.setForeground(foreground);
    }


    @Override
    protected void applyBackground(Color background) {
        super.applyBackground(background);
        nameLabel.setBackground(background);
        descriptionLabel.setBackground(background);
    }

}
