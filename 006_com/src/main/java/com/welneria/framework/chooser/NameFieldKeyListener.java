/*
 * Schedules a primary-button refresh for each key press and each typed character; the refresh is
 * deferred so that it sees the field's updated text.
 */
package com.welneria.framework.chooser;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class NameFieldKeyListener extends KeyAdapter
{
   final ItemChooserList owner;

   NameFieldKeyListener(ItemChooserList owner)
   {
      this.owner = owner;
   }

   @Override
   public void keyPressed(KeyEvent e)
   {
      owner.scheduleUpdate();
   }

   @Override
   public void keyTyped(KeyEvent e)
   {
      owner.scheduleUpdate();
   }
}
