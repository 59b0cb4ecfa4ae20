/*
 * Runnable queued by ItemChooserList.scheduleUpdate() that later refreshes the dialog's primary
 * button on the event thread.
 */
package com.welneria.framework.chooser;

class ListRefresher implements Runnable
{
   final ItemChooserList owner;

   ListRefresher(ItemChooserList owner)
   {
      this.owner = owner;
   }

   @Override
   public void run()
   {
      owner.getOwner().updateOkButton();
   }
}
