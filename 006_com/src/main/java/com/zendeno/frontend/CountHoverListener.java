/*
 * Hover listener for the status bar's active-entries label. While the owner's activeEntries list
 * is non-null and non-empty, entering shows a rollover version of the static activeIcon and
 * exiting restores the plain icon. With no entries, both events leave the label unchanged.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.RolloverIcons;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CountHoverListener extends MouseAdapter {
  final StatusBar owner;

  CountHoverListener(StatusBar owner) {
    this.owner = owner;
  }

  @Override
  public void mouseEntered(MouseEvent event) {
    if(this.owner.activeEntries != null && this.owner.activeEntries.size() > 0) {
      this.owner.activeLabel.setIcon(RolloverIcons.create(StatusBar.activeIcon, this.owner));
    }

  }

  @Override
  public void mouseExited(MouseEvent event) {
    if(this.owner.activeEntries != null && this.owner.activeEntries.size() > 0) {
      this.owner.activeLabel.setIcon(StatusBar.activeIcon);
    }

  }
}
