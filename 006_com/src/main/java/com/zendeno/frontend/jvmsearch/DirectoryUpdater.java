/*
 * Runnable that JvmLocator posts with invokeLater to pass a common-location bin directory to its
 * search listener on the event thread.
 */
package com.zendeno.frontend.jvmsearch;

import java.io.File;

class DirectoryUpdater implements Runnable {

    final JvmLocator owner;

    final File directory;

    DirectoryUpdater(JvmLocator owner, File directory) {
        this.owner = owner;
        this.directory = directory;
    }

    public void run() {
        owner.listener.setDirectory(directory.toString());
    }

}
