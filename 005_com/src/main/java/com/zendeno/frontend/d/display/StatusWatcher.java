/*
 * Switches an attached view between its "enabled" card and a not-available card, according to
 * whether the subclass's checkAvailable reports the feature as usable. attach must run before
 * refresh or getNotAvailableMessage, because both use the view. refresh changes the card only when
 * the check result differs from the remembered state.
 */
package com.zendeno.frontend.d.display;

import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;

/**
 * Shows a "not available" card in a view while a feature is not available.
 */
public abstract class StatusWatcher<F extends ActiveViewHolder> {

    /**
     * Key for the "not available" card.
     */
    private static final String NOT_AVAILABLE_KEY = "notAvailable";

    private LabelPanel indicator;

    /**
     * Starts as true, so the first refresh switches cards only if the feature turns out to be
     * unavailable.
     */
    private boolean available = true;

    private ViewPanel<F> view;

    protected StatusWatcher() {
    }

    protected abstract boolean checkAvailable();

    public boolean isAvailable() {
        return available;
    }

    public ViewPanel<F> getView() {
        return view;
    }

    public void attach(ViewPanel<F> view) {
        this.view = view;
        // The message is built from the view's name, so the view must be stored first, as the
        // previous line does.
        indicator = new LabelPanel<F>(getNotAvailableMessage(), view);
        view.addCard(indicator, NOT_AVAILABLE_KEY);
    }

    protected String getNotAvailableMessage() {
        return FrontendMessages.getMessage("0.not.available.for.profiled.jvm", new Object[]{view.getName()});
    }

    public void refresh() {
        if (checkAvailable()) {
            if (!available) {
                available = true;
                showEnabled();
            }
        }
        else {
            if (available) {
                available = false;
                showUnavailable();
            }
        }
    }

    private void showUnavailable() {
        view.setCurrentCard(NOT_AVAILABLE_KEY);
    }

    private void showEnabled() {
        view.setCurrentCard("enabled");
    }
}
