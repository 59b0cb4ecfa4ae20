package com.zendeno.frontend;

import com.welneria.framework.gui.RolloverIcons;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// Highlights the status bar icon on hover while its count is positive and forwards clicks to the status bar
class IconHoverListener extends MouseAdapter {
  /**
   * Both the rollover check and the click target go through this status bar, which also owns the
   * label and count.
   */
  final StatusBar owner;

  IconHoverListener(StatusBar owner) {
    this.owner = owner;
  }

  @Override
  public void mouseClicked(MouseEvent event) {
    this.owner.reload();
  }

  @Override
  public void mouseEntered(MouseEvent event) {
    // With a zero count the plain icon is left alone, so no hover highlight appears.
    if(this.owner.reloadCount > 0) {
      this.owner.reloadLabel.setIcon(RolloverIcons.create(StatusBar.reloadIcon, this.owner));
    }
  }

  @Override
  public void mouseExited(MouseEvent event) {
    if(this.owner.reloadCount > 0) {
      this.owner.reloadLabel.setIcon(StatusBar.reloadIcon);
    }
  }
}
