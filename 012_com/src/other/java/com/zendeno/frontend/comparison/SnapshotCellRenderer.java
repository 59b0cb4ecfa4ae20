/*
 * Draws each snapshot list entry as a panel with the count badge on the left spanning two rows,
 * the file name in bold, and the formatted time beneath it. A DefaultListCellRenderer is run for
 * each cell only to get the look and feel's selection colours and border. Those are copied onto
 * this panel and its labels.
 */
package com.zendeno.frontend.comparison;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class SnapshotCellRenderer extends JPanel implements ListCellRenderer {
    private SnapshotList snapshotList;
    private DefaultListCellRenderer defaultRenderer;
    private CountBadge countBadge;
    private JLabel nameLabel;
    private JLabel pathLabel;

    public SnapshotCellRenderer(SnapshotList list) {
        snapshotList = list;
        defaultRenderer = new DefaultListCellRenderer();
        countBadge = new CountBadge();
        nameLabel = new JLabel();
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
        pathLabel = new JLabel();
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridheight = 2;
        c.anchor = c.WEST;
        c.insets.top = 2;
        c.insets.bottom = 2;
        c.insets.right = 5;
        add(countBadge, c);
        c.insets.bottom = 0;
        c.insets.right = 0;
        c.gridx = 1;
        c.weightx = 1;
        c.fill = c.HORIZONTAL;
        c.gridheight = 1;
        add(nameLabel, c);
        c.gridy = 1;
        c.insets.top = 0;
        c.insets.bottom = 2;
        add(pathLabel, c);
    }

    /**
     * Width is the name plus the badge; height is the name plus the time row plus 4 for the
     * 2-pixel insets. A 120 by 16 name, a 32-wide badge and a 16-high time give 152 by 36.
     */
    public Dimension getPreferredSize() {
        Dimension result = nameLabel.getPreferredSize();

        result.width += countBadge.getPreferredSize().width;
        result.height += pathLabel.getPreferredSize().height + 4;

        return result;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Opaque only when selected, so unselected rows show the list's own background.
        setOpaque(isSelected);
        defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        SnapshotFile snapshot = (SnapshotFile)value;
        nameLabel.setText(snapshot.getFile().getName());
        pathLabel.setText(snapshot.getFormattedTime());

        // snapshotIndex is -1 for snapshots outside the selected comparison, giving a count of 0
        // and a blank badge; the first snapshot of the comparison shows 1.
        int count = snapshotList.getOwner().getComparisons().snapshotIndex(snapshot);
        countBadge.setCount(count + 1);
        setBackground(defaultRenderer.getBackground());
        Color fg = defaultRenderer.getForeground();
        countBadge.setForeground(fg);
        nameLabel.setForeground(fg);
        pathLabel.setForeground(fg);
        setBorder(defaultRenderer.getBorder());

        return this;
    }
}
