/*
 * Posted by ProgressDialog.setStatus to the event dispatch thread to change the panel's detail
 * text.
 */
package com.welneria.framework.gui;

class SetStatusTask implements Runnable {

    final String text;
    final ProgressDialog owner;

    SetStatusTask(final ProgressDialog owner, final String text) {
        this.owner = owner;
        this.text = text;
    }

    public void run() {
        owner.progressPanel.setDetailText(text);
    }
}
