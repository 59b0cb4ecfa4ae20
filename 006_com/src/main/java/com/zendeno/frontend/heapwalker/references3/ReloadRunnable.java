/*
 * Deferred task that asks the owning tree model's panel to update its tree, passing false.
 */
package com.zendeno.frontend.heapwalker.references3;

class ReloadRunnable implements Runnable {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    final TreeModelBase owner;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    ReloadRunnable(TreeModelBase owner) {
        this.owner = owner;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    public void run() {
        // Runs on the Swing event thread, because TreeModelBase.reload posts it through
        // invokeLater.
        owner.getPanel2().updateTree(false);
    }
}
