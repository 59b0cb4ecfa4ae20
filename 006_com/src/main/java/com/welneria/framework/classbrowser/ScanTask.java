/*
 * Fills a tree model from the chooser's current source and passes the shared CancelFlag as the
 * cancel check.
 */
package com.welneria.framework.classbrowser;

import javax.swing.tree.DefaultTreeModel;

class ScanTask implements Runnable
{
   final DefaultTreeModel model;
   final boolean rescan;
   final CancelFlag progress;
   final ClassChooserDialog dialog;

   ScanTask(ClassChooserDialog dialog, DefaultTreeModel model, boolean rescan,
         CancelFlag progress)
   {
      this.dialog = dialog;
      this.model = model;
      this.rescan = rescan;
      this.progress = progress;
   }

   public void run()
   {
      if (dialog.source != null)
      {
         // rescan is passed as the initializing flag, so a full rescan into a detached model fires
         // no model events, while an incremental one does.
         dialog.source.populateTree(model, rescan, progress);
      }
   }
}
