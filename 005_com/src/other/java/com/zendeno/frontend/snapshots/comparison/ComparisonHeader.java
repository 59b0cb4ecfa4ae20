/*
 * Panel that shows a comparison's description as a bold, enlarged caption, followed by one title
 * and value row for each titled entry in the view's data. It reads the data once, in the
 * constructor, so later changes appear only in a newly built header.
 */
package com.zendeno.frontend.snapshots.comparison;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.probe.SystemEnvironment;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ComparisonHeader extends JPanel {

    private AbstractComparisonView view;

    public ComparisonHeader(AbstractComparisonView view) {
        this.view = view;

        buildHeader();
    }

    private void buildHeader() {
        setBackground(SwingUtils.getControlBackgroundColor());
        // Two columns, with the caption spanning both; wrap gives each title and value pair its
        // own row.
        setLayout(new MigLayout(SwingUtils.largeInsetsSpec(Edge.TOP) + ", wrap", "[]unrel[grow]", "[]unrel[][]"));

        ComparisonData data = view.getData();

        JLabel caption = new JLabel(data.getDescription());
        Font font = caption.getFont();

        final Font font2;
        // Bold at 1.1 times the base size on Mac and 1.3 times elsewhere; a 12-point font becomes
        // 13.2 or 15.6 points.
        if (SystemEnvironment.isMac()) {
            font2 = font.deriveFont(Font.BOLD, font.getSize() * 1.1f);
        } else {
            font2 = font.deriveFont(Font.BOLD, font.getSize() * 1.3f);
        }
        caption.setFont(font2);
        add(caption, "spanx, wrap para");

        for (ComparisonEntry value : data.getEntries().values()) {
            // Entries with a null title are left out here, although addItems still lists them.
            if (value.getTitle() != null) {                
                addEntryRow(value);
            }

        }
    }

    private void addEntryRow(ComparisonEntry value) {
        add(new JLabel(value.getTitle() + ":"));

        JLabel data = new JLabel(value.getText());
        Icon icon = value.getIcon();
        if (icon != null) {
            data.setIcon(icon);
            // Puts an 8-pixel gap between an entry's icon and its text.
            data.setIconTextGap(8);
        }

        add(data);
    }
}
