/*
 * Payload for the tree demo's leaves: it holds a title, which toString returns for display, and a
 * file URL built from the working directory plus the given file name.
 */
package com.welneria.framework.gui.hover.demo;

import java.net.MalformedURLException;
import java.net.URL;

class BookInfo {
    public String title;
    public URL url;
    public String baseUrl;
    final TreeTestFrame owner;

    public BookInfo(TreeTestFrame frame, String bookTitle, String filename) {
        this.owner = frame;
        this.baseUrl = "file:" + System.getProperty("user.dir") + System.getProperty("file.separator");
        this.title = bookTitle;

        try {
            // A malformed URL prints a message and leaves url null. The title is still set, so the
            // node can still be displayed.
            this.url = new URL(this.baseUrl + filename);
        } catch (MalformedURLException e) {
            System.err.println("Attempted to create a BookInfo with a bad URL: " + this.url);
            this.url = null;
        }

    }

    public String toString() {
        return this.title;
    }
}
