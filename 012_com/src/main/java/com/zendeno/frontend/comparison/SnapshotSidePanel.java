/*
 * Side panel of the comparison window: a white left column with the available-snapshot list and
 * its toolbars, and the window's comparison tabs filling the rest. The constructor builds the list
 * first because the left column asks it for its sort and action toolbars. Comparison lookups and
 * the opening of snapshots go through this panel, which SnapshotList reaches as its owner.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.frontend.FrontendApplication;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class SnapshotSidePanel extends JPanel {
    private static final Dimension PREFERRED_SIZE = new Dimension(250, 100);

    private ComparisonWindow container;
    private SnapshotList snapshotList;

    /**
     * Order matters: layoutPanel reads snapshotList, so createList must run before it.
     */
    public SnapshotSidePanel(ComparisonWindow container) {
        this.container = container;
        createList();
        layoutPanel();
        finishInit();
    }

    public SnapshotList getSnapshotList() {
        return snapshotList;
    }

    public ComparisonList getComparisons() {
        return getContainer().getModel();
    }

    public ComparisonWindow getContainer() {
        return container;
    }

    /**
     * Each snapshot opens in the embedded engine when the application is embedded and has one;
     * otherwise each gets its own new main window, so three snapshots make three windows.
     */
    public void openSnapshots(SnapshotFile[] snapshots) {
        for (SnapshotFile snapshot : snapshots) {
            FrontendApplication app = FrontendApplication.getInstance();
            if (app.isEmbedded() && app.getEmbeddedEngine() != null)
                app.getEmbeddedEngine().openSnapshot(snapshot.getFile());
            else
                app.createMainWindow(false).openSnapshot(snapshot.getFile());
        }
    }

    private void createList() {
        snapshotList = new SnapshotList(this);
        snapshotList.setPreferredSize(PREFERRED_SIZE);
    }

    private void layoutPanel() {
        setBorder(BorderFactory.createEmptyBorder(1, 2, 2, 1));
        setLayout(new BorderLayout());
        add(createLeftPanel(), BorderLayout.WEST);
        add(container.getModel(), BorderLayout.CENTER);
    }

    /**
     * Two-column grid: row 0 holds the stretching title and the sort toolbar at top right, rows 1
     * and 3 hold separators spanning both columns, row 2 holds the list taking all spare height,
     * and row 4 holds the action toolbar.
     */
    private JPanel createLeftPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEtchedBorder());
        panel.setBackground(Color.WHITE);
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.anchor = c.WEST;
        c.fill = c.HORIZONTAL;
        c.weightx = 1;
        c.insets.top = 3;
        c.insets.left = 3;
        JLabel title = new JLabel("Available Snapshots");
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        panel.add(title, c);

        // One constraints object is reused for every add, so insets and fill set for one cell must
        // be reset before the next cell is added.
        c.insets.left = 0;
        c.gridx++;
        c.weightx = 0;
        c.anchor = c.NORTHEAST;
        c.fill = c.NONE;
        c.insets.right = 3;
        panel.add(snapshotList.createSortToolbar(), c);

        c.insets.right = 0;
        c.gridx = 0;
        c.gridwidth = 2;
        c.weightx = 1;
        ++c.gridy;
        c.fill = c.HORIZONTAL;
        panel.add(new JSeparator(), c);

        c.weighty = 1;
        ++c.gridy;
        c.fill = c.BOTH;
        panel.add(snapshotList, c);

        ++c.gridy;
        c.fill = c.HORIZONTAL;
        c.weighty = 0;
        panel.add(new JSeparator(), c);

        ++c.gridy;
        c.insets.right = c.insets.left = 3;
        panel.add(snapshotList.createActionToolbar(), c);
        c.insets.right = c.insets.left = 0;

        return panel;
    }

    private void finishInit() {}
}
