/*
 * Toolbar action that opens a probe's hot spot view, labeled "Hot Spots" and shown with a warning
 * triangle icon; createView builds a ProbeHotSpotsView. It keeps the base defaults, so it is not
 * session bound and getButtonSize returns false.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.j.icons.Probe;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.j.icons.ProbeView;
import com.zendeno.frontend.probehotspot.ProbeHotSpotsView;

import javax.swing.Icon;

public class HotSpotsAction extends ViewAction {
    private static final Icon hotSpotIcon = IconLoader.load("warning_triangle_16.png");
    private static final String viewId = "hotSpotView";

    public HotSpotsAction(Probe d) {
        super(d, viewId);
        putValue(NAME, "Hot Spots");
        putValue(SMALL_ICON, hotSpotIcon);
    }

    @Override
    public ProbeView createView(ProbeContainer container) {
        return new ProbeHotSpotsView(container);
    }
}
