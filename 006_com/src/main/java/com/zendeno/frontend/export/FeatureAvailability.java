/*
 * Switches a view panel between its normal card and a message card as a feature becomes available
 * or unavailable. setProfiledJvm must run first: it stores the panel, builds the message from the
 * panel's name and registers it as the notAvailable card. refreshAvailability then asks the
 * subclass's isAvailable and changes the shown card only when the answer differs from the
 * remembered one.
 */
package com.zendeno.frontend.export;

public abstract class FeatureAvailability {
    private static final String NOT_AVAILABLE_KEY = "notAvailable";
    private MessagePanel notification;
    /**
     * Starts true, so the first refresh changes the card only if the feature turns out to be
     * unavailable.
     */
    private boolean available = true;
    private BaseViewPanel profiledJvm;
    private int state = 0;

    protected FeatureAvailability() {
    }

    public BaseViewPanel getProfiledJvm() {
        return profiledJvm;
    }

    public void setProfiledJvm(BaseViewPanel baseViewPanel) {
        profiledJvm = baseViewPanel;
        // profiledJvm is assigned on the line above because getUnavailableMessage reads its name.
        notification = new MessagePanel(getUnavailableMessage(), baseViewPanel);
        baseViewPanel.addCard(notification, NOT_AVAILABLE_KEY);
    }

    public int getState() {
        return state;
    }

    public void setState(int i) {
        state = i;
    }

    protected abstract boolean isAvailable();

    protected String getUnavailableMessage() {
        return profiledJvm.getName() + " is not available for the profiled JVM";
    }

    public void refreshAvailability() {
        if (isAvailable()) {
            if (!available) {
                available = true;
                markEnabled();
            }
        } else if (available) {
            available = false;
            markNotAvailable();
        }
    }

    private void markNotAvailable() {
        profiledJvm.setCurrentCard(NOT_AVAILABLE_KEY);
    }

    private void markEnabled() {
        profiledJvm.setCurrentCard("enabled");
    }
}
