/*
 * Abstract base for actions that show the event-data icons and the two-line toolbar text "Show
 * Events". The icons are loaded once and shared by all instances, and subclasses supply the
 * behavior.
 */
package com.zendeno.frontend.probe.tracker.actions;

import com.sylanex.ui.widgets.UiAction;
import com.zendeno.frontend.GuiHelper;

import javax.swing.Action;
import javax.swing.Icon;

public abstract class ShowEventsAction extends UiAction {
    private static final Icon SMALL_ICON = GuiHelper.loadIcon("event_data_16.png");
    private static final Icon LARGE_ICON = GuiHelper.loadIcon("event_data_24.png");

    public ShowEventsAction() {
        putValue(Action.SMALL_ICON, SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        putValue("toolbarText", new String[] {"Show", "Events"});
    }
}
