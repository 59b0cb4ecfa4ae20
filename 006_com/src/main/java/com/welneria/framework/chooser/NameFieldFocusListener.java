/*
 * When the name field gains focus, clears the list selection, so the dialog's result falls back to
 * looking up the typed name.
 */
package com.welneria.framework.chooser;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class NameFieldFocusListener extends FocusAdapter
{
   final ItemChooserList owner;

   NameFieldFocusListener(ItemChooserList owner)
   {
      this.owner = owner;
   }

   @Override
   public void focusGained(FocusEvent e)
   {
      owner.setSelectedItem((Object) null);
   }
}
