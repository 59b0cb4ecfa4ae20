/*
 * Routes the window's close request to the license panel's cancel handling, since the dialog
 * itself ignores close requests.
 */
package com.welneria.framework.license;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class EnterKeyWindowListener extends WindowAdapter
{
   final EnterKeyDialog dialog;
   private boolean      activated;

   EnterKeyWindowListener(EnterKeyDialog dialog)
   {
      this.dialog = dialog;
   }

   @Override
   public void windowClosing(WindowEvent we)
   {
      dialog.panel.onCancel();
   }

   @Override
   public void windowActivated(WindowEvent e)
   {
      if (!activated)
      {
         dialog.panel.getLicense().getName();
         // The flag limits this call to the dialog's first activation.
         activated = true;
      }
   }
}
