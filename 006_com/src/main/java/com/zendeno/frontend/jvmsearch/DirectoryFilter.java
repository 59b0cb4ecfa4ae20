/*
 * Directory-only filter for JvmLocator's scan with File.listFiles; a SecurityException on an entry
 * rejects that entry instead of aborting the whole listing.
 */
package com.zendeno.frontend.jvmsearch;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter {

    final JvmLocator owner;

    DirectoryFilter(JvmLocator owner) {
        this.owner = owner;
    }

    public boolean accept(File f) {
        try {
            return f.isDirectory();
        } catch (SecurityException e) {
            return false;
        }
    }

}
