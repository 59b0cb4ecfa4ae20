/*
 * Calls owner.widenPopup() every time the combo popup is about to show, so items added since the
 * last opening are measured too. Hiding and cancelling the popup do nothing.
 */
package com.welneria.framework.gui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * PopupMenuListener that widens its popup using WidePopupComboBox.widenPopup()
 * before becoming visible
 */
class WidenPopupListener implements PopupMenuListener {
  final WidePopupComboBox owner;

  WidenPopupListener(WidePopupComboBox owner) {
    this.owner = owner;
  }

  @Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    owner.widenPopup();
  }
  @Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {};
  @Override
	public void popupMenuCanceled(PopupMenuEvent e){};
}
