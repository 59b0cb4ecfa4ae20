/*
 * Lays out the snapshot list beside the host's comparison list and opens snapshots through the
 * application's main frame. The constructor creates the SnapshotList first because the layout step
 * adds it and asks it for its top and bottom toolbars.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.FrontendApplication;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SnapshotsPanel extends JPanel
{
   private static final Dimension PANEL_SIZE = new Dimension(250, 100);

   private AnalysisHost owner;
   private SnapshotList snapshotList;

   public SnapshotsPanel(AnalysisHost owner)
   {
      this.owner = owner;
      createSnapshotList();
      layoutComponents();
      addListeners();
   }

   public SnapshotList getSnapshotList()
   {
      return snapshotList;
   }

   public ComparisonList getComparisonList()
   {
      // Delegates to the host, so this is the same component that layoutComponents places in the
      // third column.
      return getHost().getComparisonList();
   }

   public AnalysisHost getHost()
   {
      return owner;
   }
   
   public void openSnapshots(Snapshot[] snapshots)
   {
      // Each snapshot's file is opened separately, in array order.
      for(Snapshot snapshot : snapshots)
         FrontendApplication.getInstance().getMainFrame(false).openSnapshot(snapshot.getFile());
   }

   private void createSnapshotList()
   {
      snapshotList = new SnapshotList(this);
      snapshotList.setPreferredSize(PANEL_SIZE);
   }

   private void layoutComponents()
   {
      // Three columns with no gaps between them: the list panel, a vertical separator, then the
      // comparison list taking the remaining width. The first row holds a full-width separator.
      setLayout(new MigLayout("insets 0, wrap", "[]0[]0[grow]", "[]0[grow]"));      
      add(SwingLafUtils.createHorizontalSeparator(), "growx, spanx");

      add(createListPanel(), "growy");
      add(SwingLafUtils.createVerticalSeparator(), "growy");
      add(owner.getComparisonList(), "grow");         
   }
   
   private JPanel createListPanel()
   {
      // Five rows: title with top toolbar, separator, growing list, separator and bottom toolbar,
      // with 5 pixel margins above and below.
      JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "5[][]0[grow]0[][]5"));
      panel.setBackground(Color.WHITE);
      
      panel.add(SwingLafUtils.makeTransparentIfStyled(new JLabel("Available Snapshots")), "gapleft 5, split");
      // Together with split on the label, gapleft push moves the toolbar to the right end of the
      // title row.
      panel.add(snapshotList.createTopToolbar(), "gapleft push, gapright 5, wrap");
      panel.add(SwingLafUtils.newSeparator(), "growx");
      panel.add(snapshotList, "grow");
      panel.add(SwingLafUtils.newSeparator(), "growx");
      panel.add(snapshotList.createBottomToolbar(), "growx, gapleft 5, gapright 5");
      return panel;
   }

   private void addListeners()
   {
   }
}
