/*
 * Toolbar action, created disabled, that stops recordings by asking the frontend's info panel to
 * disable them all.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class StopRecordingsAction extends ToolbarAction {
  private static final Icon smallIcon = FrontendUtil.loadImage("stop_recordings_16.png");
  private static final Icon largeIcon = FrontendUtil.loadImage("stop_recordings_24.png");
  private FrontendFrame frontend;

  public StopRecordingsAction(FrontendFrame frontend) {
    this.frontend = frontend;
    this.putValue("Name", "Stop Recordings");
    this.putValue("toolbarText", new String[]{"Stop", "Recordings"});
    this.putValue("SmallIcon", smallIcon);
    this.putValue("largeIcon", largeIcon);
    this.putValue("ShortDescription", "Stop all recordings");
    this.setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    // The action holds no recording state of its own; every trigger hands the work to the info
    // panel.
    this.frontend.getInfoPanel().disableAll();
  }
}
