/*
 * Switches the main window's view panel to the VM telemetry section. The constructor defines the
 * label, tooltip and icons, and the base class's switchToView shows the class returned by
 * getViewClass.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.TelemetryView;

import javax.swing.Icon;

public class TelemetryViewAction extends ViewSwitchAction {
    private static final Icon smallTelemetryIcon = GuiHelper.loadIcon("telemetry_16.png");
    private static final Icon largeTelemetryIcon = GuiHelper.loadIcon("telemetry_32.png");

    public TelemetryViewAction(MainWindow mainWindow) {
        super(mainWindow);

        putValue(NAME, "VM Telemetry Views");
        putValue(SMALL_ICON, smallTelemetryIcon);
        // Putting "largeIcon" makes ViewSwitchAction also store a grayed version under
        // GRAYED_ICON_KEY.
        putValue("largeIcon", largeTelemetryIcon);
        putValue(SHORT_DESCRIPTION, "Switch to the virtual machine telemetry view section");
    }

    @Override
    public Class<TelemetryView> getViewClass() {
        return TelemetryView.class;
    }
}
