/*
 * The task given to the progress dialog; it runs the search dialog's loadClasses.
 */
package com.welneria.framework.classbrowser;

class SearchRunnable implements Runnable {
    final ClassSearchDialog dialog;

    SearchRunnable(ClassSearchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.loadClasses();
    }
}
