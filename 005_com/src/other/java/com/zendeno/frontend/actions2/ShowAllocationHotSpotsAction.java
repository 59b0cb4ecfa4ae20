/*
 * Action with the empty icon that starts disabled. Once its owner enables it, each trigger calls
 * refreshDetails on the RecordingView it was built with.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.allocation2.RecordingView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowAllocationHotSpotsAction extends ToolbarAction {

  private static final Icon icon = Resources.EMPTY_ICON;
  private RecordingView allocationView;

  public ShowAllocationHotSpotsAction(RecordingView allocationView) {
    this.allocationView = allocationView;
    setName4(FrontendMessages.getMessage("show.allocation.hot.spots.action"));

    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("show.allocation.hot.spots.description"));
    putValue(SMALL_ICON, icon);

    setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Nothing from the event is used; the view works from its own state.
    allocationView.refreshDetails();
  }
}
