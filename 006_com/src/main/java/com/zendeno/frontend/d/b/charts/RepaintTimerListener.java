/*
 * Handles the panel's one-shot repaint timer by queuing a RepaintTask with invokeLater, so the
 * chart refresh runs later on the event thread.
 */
package com.zendeno.frontend.d.b.charts;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class RepaintTimerListener implements ActionListener {
   final TimelinePanel view;

   RepaintTimerListener(TimelinePanel view) {
      this.view = view;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      SwingUtilities.invokeLater(new RepaintTask(this));
   }
}
