/*
 * Toolbar action for a probe's tracker view, labeled "Tracker", with an icon held in a public
 * static field; createView builds a TrackerView. It returns true from getButtonSize and keeps the
 * base's non-session-bound default.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.j.icons.Probe2;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.j.icons.ProbeView;
import com.zendeno.frontend.tracking.TrackerView;

import javax.swing.Icon;

public class TrackerAction extends ViewAction {
    public static final Icon trackerIcon = IconLoader.load("probe_tracker_16.png");
    private static final String viewId = "trackerView";

    public TrackerAction (Probe2 d) {
        super(d, viewId);
        putValue(NAME, "Tracker");
        putValue(SMALL_ICON, trackerIcon);
    }

    @Override
    public ProbeView createView(ProbeContainer container) {
        return new TrackerView(container);
    }

    @Override
    public boolean getButtonSize() {
        return true;
    }
}
