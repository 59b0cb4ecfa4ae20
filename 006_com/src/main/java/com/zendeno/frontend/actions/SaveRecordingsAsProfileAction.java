/*
 * Toolbar action with a save icon that, when it fires, tells the frontend's info panel to save its
 * current state through saveCurrentAsSet.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

public class SaveRecordingsAsProfileAction extends ToolbarAction {
  /**
   * The icon is loaded once for the class and shared by every instance.
   */
  private static final Object icon = FrontendUtil.loadImage("save_16.png");
  private FrontendFrame frontend;

  public SaveRecordingsAsProfileAction(FrontendFrame frontend) {
    this.frontend = frontend;
    this.putValue("Name", "Save Current Recordings As Profile");
    this.putValue("SmallIcon", icon);
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    frontend.getInfoPanel().saveCurrentAsSet();
  }
}
