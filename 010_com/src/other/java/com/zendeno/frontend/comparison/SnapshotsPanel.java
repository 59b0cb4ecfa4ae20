/*
 * Builds the snapshot side of the comparison window: a rounded column beside the window's
 * comparison area in a two-column MigLayout. The column holds a bold title, the list's header
 * component, the snapshot list and the list's footer. Opening snapshots passes each file on to the
 * application's main frame.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.frontend.snapshots.SnapshotMessages;

import com.welneria.framework.gui.GuiUtils;
import com.zendeno.frontend.FrontendApplication;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SnapshotsPanel extends JPanel {

  private static final Dimension listSize = new Dimension(250,100);

  private ComparisonWindow container;

  private SnapshotList snapshotList;

  /**
   * createSnapshotList must run before layoutPanel, because createHeaderPanel adds snapshotList
   * and reads its header and footer components.
   */
  public SnapshotsPanel(ComparisonWindow container) {
    this.container = container;
    createSnapshotList();
    layoutPanel();
    init();
  }

  private void init() {
  }

  public SnapshotList getSnapshotList() {
    return snapshotList;
  }

  /**
   * Returns the comparison area, fetched from the owning window on each call.
   */
  public ComparisonArea getListModel() {
    return getContainer().getComparisonArea();
  }

  public ComparisonWindow getContainer() {
    return container;
  }

  /**
   * Opens the files in array order through getMainFrame(false); an empty array does nothing.
   */
  public void openSnapshots(SnapshotFile[] files) {
    for( SnapshotFile file : files ) {
      FrontendApplication.getInstance().getMainFrame(false).openSnapshot(file.getFile());
    }
  }

  private void createSnapshotList() {
    snapshotList = new SnapshotList(this);
    snapshotList.setPreferredSize(listSize);
  }

  private void layoutPanel() {
    // Columns: the header column at its natural width, an 8 px gap, then the comparison area
    // growing to fill the rest.
    setLayout(new MigLayout("insets 0, wrap", "[]8[grow]", "[grow]"));
    setOpaque(false);
    add(createHeaderPanel(), "growy");
    add(container.getComparisonArea(), "grow");
  }

  private JPanel createHeaderPanel() {
    // Rows, top to bottom: title with header component, separator, growing list, separator,
    // footer. There are 5 px gaps at the top and bottom and none around the list.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "5[][]0[grow]0[][]5"));
    panel.setBackground(GuiUtils.getLazyTextColor());
    panel.add(GuiUtils.setBoldLabel(new JLabel(SnapshotMessages.getString("available.snapshots.label"))), "gapleft 5, split");
    panel.add(snapshotList.getHeaderComponent(), "gapleft push, gapright 5, wrap");
    panel.add(GuiUtils.newPlainSeparator(), "growx");
    panel.add(snapshotList, "grow");
    panel.add(GuiUtils.newPlainSeparator(), "growx");
    panel.add(snapshotList.getFooterComponent(), "growx, gapleft 5, gapright 5");
    GuiUtils.applyRoundedStyle(panel);
    return panel;
  }

}
