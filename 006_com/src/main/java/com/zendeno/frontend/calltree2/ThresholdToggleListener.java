/*
 * Forwards each checkbox action to the panel's updateEnabled, so the threshold widgets follow the
 * checkbox state whenever it toggles.
 */
package com.zendeno.frontend.calltree2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ThresholdToggleListener implements ActionListener
{
  final ExpansionThresholdPanel owner;

/**
 * Constructor
 */

ThresholdToggleListener(ExpansionThresholdPanel panel)
  {
  owner = panel;
  }

@Override
public void actionPerformed(ActionEvent _e)
  {
  owner.updateEnabled();
  }
}
