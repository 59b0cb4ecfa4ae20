/*
 * Tracks whether a feature is available and switches the attached AutoUpdatable between its
 * "enabled" card and a "not available" message card. attachFeature must run before updateState or
 * getUnavailableMessage, because both dereference the feature.
 */
package com.zendeno.frontend.widgets;

import com.zendeno.frontend.views.ProfilerWindow;

public abstract class FeatureState<F extends ProfilerWindow> {
    private static final String NOT_AVAILABLE_KEY = "notAvailable";
    private MessagePanel availabilityMessage;
    /**
     * Starts true, so a first updateState that finds the feature available switches no card.
     */
    private boolean enabled = true;
    private AutoUpdatable<F> feature;

    protected FeatureState() {
    }

    protected abstract boolean isAvailable();

    public boolean isEnabled() {
        return enabled;
    }

    public AutoUpdatable<F> getFeature() {
        return feature;
    }

    /**
     * The feature is stored before the message is built, because getUnavailableMessage reads its
     * name.
     */
    public void attachFeature(AutoUpdatable<F> feature) {
        this.feature = feature;
        availabilityMessage = new MessagePanel<F>(getUnavailableMessage(), feature);
        feature.addCard(availabilityMessage, NOT_AVAILABLE_KEY);
    }

    protected String getUnavailableMessage() {
        return feature.getName() + " is not available for the profiled JVM";
    }

    /**
     * Cards are switched only when availability changes, not on every call.
     */
    public void updateState() {
        if (isAvailable()) {
            if (! enabled) {
                enabled = true;
                markEnabled();
            }
        } else {
            if (enabled) {
                enabled = false;
                markUnavailable();
            }
        }
    }

    private void markUnavailable() {
        feature.showCard(NOT_AVAILABLE_KEY);
    }

    private void markEnabled() {
        feature.showCard("enabled");
    }
}
