/*
 * Lays out the summary at the top of a comparison tab on a white panel with a GridBagLayout. It
 * shows the comparison title in bold across both columns, then one label pair per property that
 * has text. All rows share a single GridBagConstraints object, so each step changes that object
 * and sets it back for the next row.
 */
package com.zendeno.frontend.comparison.view;

import com.app.core.PlatformInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ComparisonSummaryPanel extends JPanel {

    private ComparisonTab owner;

    public ComparisonSummaryPanel(ComparisonTab owner) {
        this.owner = owner;
        buildLayout();
    }

    /**
     * Reads the owner's info during construction, so the owner must already return non-null info
     * when this panel is built.
     */
    private void buildLayout() {
        setBackground(Color.white);
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 5, 10, 5));

        ComparisonInfo info = owner.getInfo();

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;

        // title
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.gridwidth = 2;

        JLabel valueLabel = new JLabel(info.getTitle());
        Font font = valueLabel.getFont();
        // The title grows by 10 percent under the Aqua look and feel and by 30 percent otherwise.
        // A 13-point font, for example, becomes about 14.3 or 16.9 points.
        if (PlatformInfo.isAquaLookAndFeel()) {
            Font newFont = font.deriveFont(Font.BOLD, font.getSize() * 1.1f);
            valueLabel.setFont(newFont);
        } else {
            Font newFont = font.deriveFont(Font.BOLD, font.getSize() * 1.3f);
            valueLabel.setFont(newFont);
        }
        c.insets.bottom = 5;
        add(valueLabel, c);

        c.insets.bottom = 0;
        c.insets.top = 3;
        c.gridy++;

        Map<String, ComparisonProperty> map = info.getProperties();
        // Rows appear in the iteration order of the properties map.
        for (ComparisonProperty property : map.values()) {
            // Properties with null text get no row.
            if (property.getText() != null) {
                addRow(property, c);
            }
        }
    }
    
    /**
     * Places the key label in column 0 at its natural width and the value label in column 1, which
     * takes the extra width. It then sets gridx back to 0, moves down one row and restores the
     * two-column span the caller left in place.
     */
    private void addRow(ComparisonProperty property, GridBagConstraints c) {
        c.gridwidth = 1;
        c.weightx = 0;
        c.insets.right = 10;
        JLabel titleLabel = new JLabel(property.getText() + ":");
        add(titleLabel, c);
        
        c.insets.right = 0;
        c.gridx = 1;
        c.weightx = 1;
        
        JLabel valueLabel = new JLabel(property.getDescription());
        Icon icon = property.getIcon();
        if (icon != null) {
            valueLabel.setIcon(icon);
            valueLabel.setIconTextGap(8);
        }
        add(valueLabel, c);
        
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
    }
}
