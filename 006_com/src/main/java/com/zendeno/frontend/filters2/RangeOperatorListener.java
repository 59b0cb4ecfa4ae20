/*
 * Listener on the operator combo that shows or hides the second value editor whenever the selected
 * range operator changes.
 */
package com.zendeno.frontend.filters2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RangeOperatorListener implements ActionListener
{
  final RangeFilterPanel panel;

  RangeOperatorListener( RangeFilterPanel panel )
  {
    this.panel = panel;
  }

  @Override
  public void actionPerformed( ActionEvent event )
  {
    panel.updateRightVisibility();
  }
}
