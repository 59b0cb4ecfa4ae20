/*
 * Runs the selected Action when the selector list's selection changes, ignoring events still
 * adjusting and selections made through ViewSelectorBase.selectAction, which sets the owner's
 * selecting flag while it works.
 */
package com.zendeno.frontend.ui;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ViewSelectionListener implements ListSelectionListener {

  final ViewSelectorBase owner;

  ViewSelectionListener(ViewSelectorBase owner) {
    this.owner = owner;
  }

  @Override
  public void valueChanged(ListSelectionEvent event) {
    if (!owner.selecting && !event.getValueIsAdjusting()) {
      Action selectedItem = (Action) owner.list.getSelectedValue();
      selectedItem.actionPerformed(new ActionEvent(owner.list, 0, null));
    }
  }

}
