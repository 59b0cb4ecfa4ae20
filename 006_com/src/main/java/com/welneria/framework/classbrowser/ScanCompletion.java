/*
 * The cancel callback for the scan's progress dialog: running it sets the shared CancelFlag, so
 * the ongoing populateTree stops.
 */
package com.welneria.framework.classbrowser;

class ScanCompletion implements Runnable
{
   final CancelFlag progress;
   final ClassChooserDialog dialog;

   ScanCompletion(ClassChooserDialog dialog, CancelFlag progress)
   {
      this.dialog = dialog;
      this.progress = progress;
   }

   public void run()
   {
      progress.setCancelled(true);
   }
}
