/*
 * Moves keyboard focus to the control that suits the dialog's mode each time the chooser dialog
 * becomes visible.
 */
package com.welneria.framework.chooser;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ChooserShowListener extends ComponentAdapter
{
   final ItemChooserDialog dialog;

   ChooserShowListener(ItemChooserDialog dialog)
   {
      this.dialog = dialog;
   }

   @Override
   public void componentShown(ComponentEvent e)
   {
      dialog.list.focusForMode();
   }
}
