/*
 * The cancel action for the progress dialog; it sets the search dialog's cancel flag.
 */
package com.welneria.framework.classbrowser;

class ShowRunnable implements Runnable {
    final ClassSearchDialog dialog;

    ShowRunnable(ClassSearchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.cancelFlag.setCancelled(true);
    }
}
