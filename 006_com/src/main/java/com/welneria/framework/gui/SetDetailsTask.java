/*
 * Posted by ProgressDialog.setDetails to the event dispatch thread to change the panel's secondary
 * text.
 */
package com.welneria.framework.gui;

class SetDetailsTask implements Runnable {

    final String text;
    final ProgressDialog owner;

    SetDetailsTask(final ProgressDialog owner, final String text) {
        this.owner = owner;
        this.text = text;
    }

    public void run() {
        owner.progressPanel.setSecondaryText(text);
    }
}
