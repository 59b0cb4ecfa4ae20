/*
 * Mouse listener for a status bar label that stands for a recording toggle. A click runs the
 * ToggleRecordingAction only while it is enabled. Hovering swaps in a rollover version of the
 * label's icon, and leaving puts the original icon back.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.RolloverIcons;
import com.zendeno.frontend.ui.recording.ToggleRecordingAction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

class ActionHoverListener extends MouseAdapter {
  final StatusBar owner;
  private ToggleRecordingAction action;
  private JLabel label;
  /**
   * Captured once in the constructor; mouseExited always restores this icon, even if the label's
   * icon was changed somewhere else in the meantime.
   */
  private Icon normalIcon;

  public ActionHoverListener(StatusBar owner,
      ToggleRecordingAction action, JLabel label) {
    this.owner = owner;
    this.action = action;
    this.label = label;
    this.normalIcon = label.getIcon();
  }

  @Override
  public void mouseClicked(MouseEvent event) {
    if(this.action.isEnabled()) {
      // The owning status bar is passed as the event source, with id 0.
      this.action.actionPerformed(new ActionEvent(this.owner, 0, (String)null));
    }

  }

  @Override
  public void mouseEntered(MouseEvent event) {
    this.label.setIcon(RolloverIcons.create(this.normalIcon, this.owner));
  }

  @Override
  public void mouseExited(MouseEvent event) {
    this.label.setIcon(this.normalIcon);
  }
}
