package com.welneria.framework.gui;

import javax.swing.DefaultButtonModel;

/**
 * Press and rollover stay set while the popup shows. closingPopup lets them release when the popup
 * closes. pendingRollover holds the last requested rollover so it can be applied then.
 */
class DropDownButtonModel extends DefaultButtonModel {
  boolean closingPopup = false;
  boolean pendingRollover = false;
  private boolean listenerAdded = false;
  final DropDownButton owner;

  DropDownButtonModel( DropDownButton owner ) {
    this.owner = owner;
  }

  protected boolean isPressable() {
    return true;
  }

  // We keep the model button pressed as long as the popup is showing
  // and only allow it to be released as the popup is dismissed
  public void setPressed( boolean pressed ) {
    if( pressed ) {
      super.setPressed( pressed );

      // The popup listener is added only once, on the first press.
      if( ! listenerAdded ) {
        // First time the user pressed the button, so register
        // to be called when popup will disappear
        owner.comboBox.addPopupMenuListener( new PopupCloseListener3( this ) );
        listenerAdded = true;
      }
    }
    else if( closingPopup || ! owner.comboBox.isPopupVisible() ) {
      super.setPressed( pressed );
    }
  }

  // We keep the model button rolloverd as long as the popup is showing
  // and only allow it to be released as the popup is dismissed
  public void setRollover( boolean rollover ) {
    pendingRollover = rollover;

    if( closingPopup || rollover || ! owner.comboBox.isPopupVisible() ) {
      super.setRollover( rollover );
    }
  }
}
