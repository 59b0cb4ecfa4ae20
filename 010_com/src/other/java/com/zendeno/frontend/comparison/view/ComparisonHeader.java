/*
 * Draws the top of a comparison panel. It shows the comparison's display name in an enlarged bold
 * font, followed by a label and value pair for each entry that has a title. A two-column MigLayout
 * wraps after each pair, with an unrelated gap between the columns and a paragraph gap after the
 * name.
 */
package com.zendeno.frontend.comparison.view;

import com.welneria.framework.gui.GuiUtils;
import com.zendeno.frontend.snapshots.comparison.ComparisonEntry;
import com.zendeno.system.ElevationPolicy;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ComparisonHeader extends JPanel {

    private ComparisonPanel owner;

    public ComparisonHeader(ComparisonPanel owner) {
        this.owner = owner;
        buildLayout();
    }

    private void buildLayout() {
        setBackground(GuiUtils.getLazyTextColor());
        setLayout(new MigLayout(GuiUtils.getLayoutInsets(GuiUtils.Side.TOP) + ", wrap",
                "[]unrel[grow]", "[]unrel[][]"));

        ComparisonData comparison = owner.getComparison();

        JLabel firstLabel = new JLabel(comparison.getDisplayName());
        Font font = firstLabel.getFont();
        Font newFont;
        // Scales the font by 1.1 when ElevationPolicy is active and by 1.3 otherwise, so a 12 pt
        // font becomes 13.2 or 15.6 pt bold.
        if( ElevationPolicy.isActive() ) {
            newFont = font.deriveFont(Font.BOLD, font.getSize() * 1.1f);
        } else {
            newFont = font.deriveFont(Font.BOLD, font.getSize() * 1.3f);
        }
        firstLabel.setFont(newFont);
        add(firstLabel, "spanx, wrap para");

        for( ComparisonEntry entry : comparison.getEntries().values() ) {
            // Entries with a null title get no row in this header.
            if( entry.getTitle() != null ) {
                addEntry(entry);
            }
        }
    }

    private void addEntry(ComparisonEntry entry) {
        add(new JLabel(entry.getTitle() + ":"));
        JLabel label = new JLabel(entry.getText());

        Icon icon = entry.getIcon();
        // The 8 px gap between icon and text is set only when the entry has an icon.
        if( icon != null ) {
            label.setIcon(icon);
            label.setIconTextGap(8);
        }

        add(label);
    }

}
