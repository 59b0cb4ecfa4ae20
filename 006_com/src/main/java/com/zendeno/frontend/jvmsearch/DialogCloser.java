/*
 * Runnable that JvmChecker.run posts to the event thread to hide and then dispose the checker's
 * progress dialog.
 */
package com.zendeno.frontend.jvmsearch;

class DialogCloser implements Runnable {

    final JvmChecker checker;

    DialogCloser(JvmChecker checker) {
        this.checker = checker;
    }

    public void run() {
        checker.dialog.setVisible(false);
        checker.dialog.dispose();
    }

}
