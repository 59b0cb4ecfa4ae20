/*
 * Posted by ProgressDialog.setMessage to the event dispatch thread to change the panel's primary
 * text.
 */
package com.welneria.framework.gui;

class SetMessageTask implements Runnable {

    final String text;
    final ProgressDialog owner;

    SetMessageTask(final ProgressDialog owner, final String text) {
        this.owner = owner;
        this.text = text;
    }

    public void run() {
        owner.progressPanel.setPrimaryText(text);
    }
}
