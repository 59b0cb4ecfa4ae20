package com.zendeno.frontend.tree.objects;

/**
 * Passed to ModelHolderPanel.revealPaths so the selection-dependent actions refresh once the restored
 * view is attached.
 */
class RefreshRunnable implements Runnable
{
   final ObjectTreePanel owner;

   RefreshRunnable(ObjectTreePanel owner)
   {
      this.owner = owner;
   }

   public void run()
   {
      owner.updateSelection();
   }
}
