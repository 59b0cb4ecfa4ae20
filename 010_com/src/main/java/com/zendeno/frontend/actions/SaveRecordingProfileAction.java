/*
 * Toolbar action that forwards its click to the frame's recording controller to save a recording
 * profile, after setting a localized name and the shared save icon.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

public class SaveRecordingProfileAction extends ToolbarAction {
  /**
   * Loaded once for the class, shared by every instance, and applied to each one in its
   * constructor.
   */
  private final static ActionIcon icon = DialogUtil.loadIcon("save.svg");
  private Frontend frame;

  public SaveRecordingProfileAction(Frontend frame) {
    this.frame = frame;

    setActionName(FrontendMessages.getString("save.recording.profile.action"));
    icon.applyTo(this);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    frame.getRecordingController().saveRecordingProfile();
  }
}
