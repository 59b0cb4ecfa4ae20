/*
 * Toolbar action that switches a session frame to the virtual machine telemetry section. The
 * inherited ViewSwitchAction handles the click and adds a grayed copy of the large icon when that
 * icon is set.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.view.TelemetrySection;

import javax.swing.Icon;

public class VmTelemetryViewsAction extends ViewSwitchAction {

    private static final Icon telemetrySmallIcon = FrontendUtil.loadImage("telemetry_16.png");
    private static final Icon telemetryLargeIcon = FrontendUtil.loadImage("telemetry_32.png");

    public VmTelemetryViewsAction(SessionFrame sessionFrame) {
        super(sessionFrame);
        putValue(NAME, "VM Telemetry Views");
        putValue(SMALL_ICON, telemetrySmallIcon);
        putValue("largeIcon", telemetryLargeIcon);
        putValue(SHORT_DESCRIPTION, "Switch to the virtual machine telemetry view section");
    }

    /**
     * Filled lazily on first call. An unsynchronized race between threads only stores the same
     * Class object again.
     */
    static Class telemetrySectionClass;

    public Class getViewClass() {
        Class c = telemetrySectionClass;
        if (c == null) {
            // The component type of an empty TelemetrySection array is the TelemetrySection class
            // itself.
            c = (new TelemetrySection[0]).getClass().getComponentType();
            telemetrySectionClass = c;
        }
        return c;
    }
}
