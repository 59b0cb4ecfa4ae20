/*
 * Context menu for a thread history panel with two entries, call tree and hot spots for the
 * selected thread. Both first narrow the CPU view's thread selection to the thread ids of the
 * selected row and reset the panel's own selection; after that the call tree entry selects a null
 * call tree node, and the hot spots entry refreshes the hot spots.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.menu.MenuBuilder;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.data.ThreadRow;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.chart.selection.SelectionContextMenu;
import com.zendeno.frontend.chart.selection.SelectionView;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.views2.CpuView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class ThreadContextMenu extends SelectionContextMenu<ThreadRow> implements ActionListener {
  /**
   * The items are compared by identity in actionPerformed, so they must be the same instances that
   * addItems added.
   */
  private JMenuItem callTreeItem;
  private JMenuItem hotSpotsItem;

  public ThreadContextMenu(ThreadHistoryPanel dumpView) {
    super(dumpView);
    initMenu();
  }

  protected ThreadHistoryPanel getDumpView() {
    return (ThreadHistoryPanel)super.getSelectionView();
  }
  
  @Override
  protected void addItems(MenuBuilder menuBuilder) {
    callTreeItem = new JMenuItem("Show Call Tree For Selected Thread");
    callTreeItem.addActionListener(this);
    hotSpotsItem = new JMenuItem("Show Hot Spots Tree For Selected Thread");
    hotSpotsItem.addActionListener(this);
    menuBuilder.add(callTreeItem, MenuBuilder.PRIMARY_SECTION);
    menuBuilder.add(hotSpotsItem, MenuBuilder.PRIMARY_SECTION);
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    Object source = event.getSource();
    if (source == callTreeItem || source == hotSpotsItem) {
      // The CPU view is looked up in the session's main panel each time an item fires.
      CpuView cpuView = ((SessionFrame)getDumpView().getSessionFrame()).getMainPanel().findView(CpuView.class);
      cpuView.getSnapshotData().setThreadSelection(new ThreadSelection(getSelectedItem().getThreadIds()));
      getDumpView().resetSelection();
      if (source == callTreeItem) {
        cpuView.selectCallTreeNode((MethodInfo2)null);
      }
      else if (source == hotSpotsItem) {
        cpuView.refreshHotSpots();
      }
    }
  }

  /**
   * Returns the same panel as getDumpView, cast back to the selection view type.
   */
  @Override
  protected SelectionView getSelectionView() {
    return getDumpView();
  }
}
