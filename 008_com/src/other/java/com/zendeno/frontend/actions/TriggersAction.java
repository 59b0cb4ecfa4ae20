/*
 * Toggle for triggers and custom probes built on RecordAction. The getters supply the idle
 * (enable) and active (disable) labels and icons. createRecordingRequest maps the requested state
 * to TRIGGERS_ENABLE or TRIGGERS_DISABLE, and onRecordingToggled passes the new state to the
 * session controller.
 */
package com.zendeno.frontend.actions;

import com.zendeno.core.model.DataType;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.recording.RecordAction;
import com.sylanex.widgets.BaseFrame;

import javax.swing.Icon;

public class TriggersAction extends RecordAction {
    /**
     * The idle state shows the enable icons and the active state the disable icons, so the button
     * offers the change away from the current state.
     */
    private static final Icon enableIcon = GuiHelper.loadIcon("triggers_enable_16.png");
    private static final Icon largeEnableIcon = GuiHelper.loadIcon("triggers_enable_24.png");

    private static final Icon disableIcon = GuiHelper.loadIcon("triggers_disable_16.png");
    private static final Icon largeDisableIcon = GuiHelper.loadIcon("triggers_disable_24.png");

    public TriggersAction(MainWindow mainWindow) {
        super(mainWindow);
    }

    @Override
    protected Icon getIdleSmallIcon() {
        return enableIcon;
    }

    @Override
    protected Icon getIdleLargeIcon() {
        return largeEnableIcon;
    }

    @Override
    protected Icon getActiveSmallIcon() {
        return disableIcon;
    }

    @Override
    protected Icon getActiveLargeIcon() {
        return largeDisableIcon;
    }

    @Override
    protected DataType createRecordingRequest(boolean enabled) {
        // Example: true yields TRIGGERS_ENABLE and false yields TRIGGERS_DISABLE; unlike
        // RequestTrackingAction, this never returns null.
        return enabled ? DataType.TRIGGERS_ENABLE : DataType.TRIGGERS_DISABLE;
    }

    @Override
    protected String getIdleName() {
        return "Enable Triggers And Custom Probes";
    }

    @Override
    protected String[] getIdleToolbarText() {
        return new String[] {"Enable", "Triggers"};
    }

    @Override
    protected String getIdleTooltip() {
        return "Enable triggers and custom probes";
    }

    @Override
    protected String getActiveName() {
        return "Disable Triggers And Custom Probes";
    }

    @Override
    protected String[] getActiveToolbarText() {
        return new String[] {"Disable", "Triggers"};
    }

    @Override
    protected String getActiveTooltip() {
        return "Disable triggers";
    }

    @Override
    protected void onRecordingToggled(boolean enabled, BaseFrame container) {
        // Passes the toggled state directly to the session controller of the context window.
        getContext().getSessionController().setTriggersEnabled(enabled);
    }
}
