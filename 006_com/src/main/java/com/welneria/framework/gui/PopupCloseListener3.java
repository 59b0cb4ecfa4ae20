/*
 * Registered once by DropDownButtonModel. When the combo popup starts to close, it releases the
 * press and applies the rollover state the model held back while the popup showed.
 */
package com.welneria.framework.gui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupCloseListener3 implements PopupMenuListener {
  final DropDownButtonModel model;

  PopupCloseListener3( DropDownButtonModel model ) {
    this.model = model;
  }

  public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
  }

  public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
    // While closingPopup is true, the model's setPressed and setRollover accept changes that they
    // otherwise refuse as long as isPopupVisible is true. The flag is cleared again at the end.
    model.closingPopup = true;

    if( model.isPressed() ) {
      model.setPressed( false );
    }

    if( model.isRollover() ) {
      // pendingRollover holds the last rollover value requested while the change was being
      // blocked.
      model.setRollover( model.pendingRollover );
    }

    model.closingPopup = false;
  }

  public void popupMenuCanceled( PopupMenuEvent e ) {
  }
}
