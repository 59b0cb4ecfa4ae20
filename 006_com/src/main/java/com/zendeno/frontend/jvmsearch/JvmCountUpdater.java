/*
 * Runnable that JvmLocator posts after each registered JVM; it reports the list size at the moment
 * it runs, not at the moment it was posted.
 */
package com.zendeno.frontend.jvmsearch;

class JvmCountUpdater implements Runnable {

    final JvmLocator owner;

    JvmCountUpdater(JvmLocator owner) {
        this.owner = owner;
    }

    public void run() {
        owner.listener.setJVMsFound(owner.jvms.size());
    }

}
