/*
 * Runnable queued by WizardPanel.setSubtitle that puts the given description into the progress
 * display's detail text.
 */
package com.welneria.framework.wizard;

class SetSubtitleTask implements Runnable {
    final String description;
    final WizardPanel owner;

    SetSubtitleTask(WizardPanel owner, String description) {
        this.owner = owner;
        this.description = description;
    }

    public void run() {
        owner.content.setDetailText(description);
    }
}
