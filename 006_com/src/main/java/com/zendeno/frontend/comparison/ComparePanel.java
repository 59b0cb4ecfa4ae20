/*
 * Lays out the snapshot comparison screen: a white side panel with the snapshot list between a top
 * and a bottom button bar, then a vertical separator, then the frame's comparisons view. The
 * constructor creates the list before building the layout, because createSnapshotPanel adds the
 * list and asks it for both bars. Opening snapshots starts one new frontend session per file.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendApplication;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class ComparePanel extends JPanel {
    private static final Dimension defaultSize = new Dimension(250, 100);

    private SnapshotComparisonFrame context;
    private SnapshotListPanel snapshotList;

    public ComparePanel(SnapshotComparisonFrame context) {
        this.context = context;
        
        // Must run before buildLayout; createSnapshotPanel reads snapshotList, and a null field
        // there would fail the layout.
        createSnapshotList();
        buildLayout();

        initHook();
    }

    public SnapshotListPanel getSnapshotList() {
        return snapshotList;
    }

    public ComparisonsView getComparisons() {
        // The same component that buildLayout places in the third column, taken from the frame
        // rather than held here.
        return getContext().getSnapshots();
    }

    public SnapshotComparisonFrame getContext() {
        return context;
    }

    public void openSnapshots(SnapshotFile[] snapshots) {
        for (int i = 0; i < snapshots.length; i++) {
            SnapshotFile snapshot = snapshots[i];
            // Each snapshot opens in a session of its own, so opening three files creates three
            // sessions.
            FrontendApplication.getInstance().createSession(false).openFile(snapshot.getFile());
        }
    }

    private void createSnapshotList() {
        snapshotList = new SnapshotListPanel(this);
        snapshotList.setPreferredSize(defaultSize);
    }

    private void buildLayout() {
        // Three columns with no gaps; the first row holds only the spanning separator, and the
        // second row grows to hold the list panel, the vertical separator and the comparisons
        // view.
        setLayout(new MigLayout("insets 0, wrap", "[]0[]0[grow]", "[]0[grow]"));

        add(SwingUtils.horizontalSeparator(), "growx, spanx");
        add(createSnapshotPanel(), "growy");
        add(SwingUtils.verticalSeparator(), "growy");
        add(context.getSnapshots(), "grow");
    }

    private JPanel createSnapshotPanel() {
        // Five rows with 5 pixels of padding at top and bottom: title and top bar, separator, the
        // growing list, separator, bottom bar.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "5[][]0[grow]0[][]5"));
        panel.setBackground(Color.WHITE);
        panel.add(SwingUtils.makeBold(new JLabel("Available Snapshots")), "gapleft 5, split");
        // The label's "split" shares its cell with this bar, and "gapleft push" pushes the bar to
        // the right edge.
        panel.add(snapshotList.createTopBar(), "gapleft push, gapright 5, wrap");
        panel.add(new JSeparator(JSeparator.HORIZONTAL), "growx");
        panel.add(snapshotList, "grow");
        panel.add(new JSeparator(JSeparator.HORIZONTAL), "growx");
        panel.add(snapshotList.createBottomBar(), "growx, gapleft 5, gapright 5");
        return panel;
    }

    /**
     * Called last in the constructor, after the layout exists; the body is empty.
     */
    private void initHook() {
    }

}
