/*
 * Builds the comparison panel: a left column holding the snapshot list with its header and footer,
 * then a vertical separator, then the owner frame's comparison container filling the rest. The
 * constructor must create the list before laying out, because the layout reads it. The list is
 * given this panel at construction.
 */
package com.zendeno.frontend.snapshots;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendApplication;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ComparePanel extends JPanel {
    /**
     * Preferred size of the snapshot list: 250 by 100 pixels.
     */
    private static final Dimension preferredSize = new Dimension(250, 100);

    private SnapshotList snapshotList;

    private ComparisonFrame owner;

    public ComparePanel(ComparisonFrame owner) {
        this.owner = owner;
        
        // Must run before layoutComponents, which adds snapshotList and its header and footer
        // components; in the other order they would be read while still null.
        createSnapshotList();
        layoutComponents();
        postInit();
    }

    public SnapshotList getSnapshotList() {
        return snapshotList;
    }

    public ComparisonContainer getSnapshotView() {
        return getOwner().getComparisonContainer();
    }

    public ComparisonFrame getOwner() {
        return owner;
    }

    /**
     * Opens each file in its own new application window, with one createWindow call per entry; an
     * empty array opens nothing.
     */
    public void openSnapshots(SnapshotFile[] snapshotFiles) {
        for (SnapshotFile snapshotFile : snapshotFiles) {
            FrontendApplication.getInstance().createWindow(false).openSnapshot(snapshotFile.getFile());
        }
    }

    private void createSnapshotList() {
        snapshotList = new SnapshotList(this);
        snapshotList.setPreferredSize(preferredSize);
    }

    private void layoutComponents() {
        // Three columns with zero gaps: the list panel, a separator, and a growing comparison
        // area. The first row holds a full-width separator and the second row grows.
        setLayout(new MigLayout("insets 0, wrap", "[]0[]0[grow]", "[]0[grow]"));
        add(SwingUtils.horizontalSeparator(), "growx, spanx");
        add(createSnapshotPanel(), "growy");
        add(SwingUtils.verticalSeparator(), "growy");
        add(getOwner().getComparisonContainer(), "grow");
    }

    private JPanel createSnapshotPanel() {
        // Five rows: the title line, a separator, the growing list, a separator, and the footer,
        // with 5 pixels of padding at the top and bottom.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "5[][]0[grow]0[][]5"));
        panel.setBackground(SwingUtils.getControlBackgroundColor());

        // split puts the label and the header component in one cell, and gapleft push moves the
        // header component to the right edge.
        panel.add(SwingLafUtils.emphasize(new JLabel(SnapshotMessages.getString("available.snapshots.label"))), "gapleft 5, split");
        panel.add(snapshotList.getHeaderComponent(), "gapleft push, gapright 5, wrap");
        panel.add(SwingUtils.horizontalSeparator(), "growx");
        panel.add(snapshotList, "grow");
        panel.add(SwingUtils.horizontalSeparator(), "growx");
        panel.add(snapshotList.getFooterComponent(), "growx, gapleft 5, gapright 5");

        return panel;
    }

    private void postInit() {
    }

}
