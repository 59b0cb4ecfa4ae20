/*
 * A JideButton showing a drop-down icon that drives an attached combo box. Its DropDownButtonModel
 * keeps it pressed while the popup shows, and each click is forwarded to the combo box.
 */
package com.welneria.framework.gui;

import com.jidesoft.combobox.AbstractComboBox;
import com.jidesoft.swing.JideButton;

import javax.swing.Icon;

/**
 * The Drop Down Button, which goes right next to combobox.
 */
public class DropDownButton extends JideButton {
  private static final Icon DROP_DOWN_ICON = IconLoader.loadIcon( "drop_down_chooser_12.png" );

  /**
   * Package-private so the model and click listener can reach the combo box.
   */
  AbstractComboBox comboBox;

  public DropDownButton( AbstractComboBox comboBox ) {
    super( DROP_DOWN_ICON );
    this.comboBox = comboBox;
    setButtonStyle( 2 );
    setModel( new DropDownButtonModel( this ) );

    addActionListener( new DropDownClickListener( this ) );
  }
}
