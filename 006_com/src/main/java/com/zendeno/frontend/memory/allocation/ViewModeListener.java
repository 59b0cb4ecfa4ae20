/*
 * Action listener on the view-mode combo, attached in onLayoutDone. It passes the combo's selected
 * mode to setViewMode, which rebuilds the trees and requests fresh data.
 */
package com.zendeno.frontend.memory.allocation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ViewModeListener implements ActionListener
{
  final AllocationCallTreeView owner;

  ViewModeListener(AllocationCallTreeView owner)
  {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    owner.setViewMode(owner.viewModeCombo.getSelectedMode());
  }
}
