/*
 * Forwards each click on a DropDownButton to its combo box's actionPerformed, passing a null
 * event.
 */
package com.welneria.framework.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DropDownClickListener implements ActionListener {
  final DropDownButton button;

  DropDownClickListener( DropDownButton button ) {
    this.button = button;
  }

  public void actionPerformed( ActionEvent e ) {
    button.comboBox.actionPerformed( null );
  }
}
