package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.sections.allocation2.Messages2;
import com.zendeno.frontend.allocation2.RecordingView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Toolbar action that asks the recording view to refresh its summary; it starts disabled until the
 * owning view enables it.
 */
public class ShowAllocationTreeAction extends ToolbarAction {

  private static final Icon icon = Dialogs.EMPTY_ICON;
  private RecordingView allocationView;

  public ShowAllocationTreeAction(RecordingView allocationView) {
    this.allocationView = allocationView;
    setName4(Messages2.getString("show.allocation.tree.action"));
    putValue(SHORT_DESCRIPTION, Messages2.getString("show.allocation.tree.description"));
    putValue(SMALL_ICON, icon);
    // The owner enables it when the view can show a tree.
    setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    allocationView.refreshSummary();
  }
}
