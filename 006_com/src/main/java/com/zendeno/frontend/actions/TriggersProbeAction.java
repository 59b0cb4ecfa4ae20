/*
 * Toolbar toggle that enables or disables triggers and custom probes. The class supplies the idle
 * and recording names, toolbar texts, icons and tooltips, plus a BookmarkType for each direction,
 * to the inherited ToggleRecordingAction. When the recording state changes, the session control's
 * expanded flag is set to match it.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ui.recording.ToggleRecordingAction;

import javax.swing.Icon;

public class TriggersProbeAction extends ToggleRecordingAction {
    public static final Icon triggerIcon = FrontendUtil.loadImage("trigger_16.png");
    private static final Icon enableSmallIcon = FrontendUtil.loadImage("triggers_enable_16.png");
    private static final Icon enableLargeIcon = FrontendUtil.loadImage("triggers_enable_24.png");
    private static final Icon disableSmallIcon = FrontendUtil.loadImage("triggers_disable_16.png");
    private static final Icon disableLargeIcon = FrontendUtil.loadImage("triggers_disable_24.png");

    public TriggersProbeAction(FrontendFrame frontend) {
        super(frontend);
        putValue("commonName", "Triggers and custom probes");
        putValue("commonIcon", triggerIcon);
        // initState runs only after the common name and icon are put, so both values are already
        // present when the state is first set up.
        initState();
    }

    @Override
    public String getLabel() {
        return "triggers";
    }

    @Override
    protected Icon getSmallIcon() {
        // Idle uses the enable icons and recording uses the disable icons, matching the idle name
        // "Enable..." and the recording name "Disable...".
        return enableSmallIcon;
    }

    @Override
    protected Icon getLargeIcon() {
        return enableLargeIcon;
    }

    @Override
    protected Icon getRecordingSmallIcon() {
        return disableSmallIcon;
    }

    @Override
    protected Icon getRecordingLargeIcon() {
        return disableLargeIcon;
    }

    @Override
    protected BookmarkType createCommand(boolean enable) {
        // true maps to TRIGGERS_ENABLE and false to TRIGGERS_DISABLE; no other value is returned.
        return enable ? BookmarkType.TRIGGERS_ENABLE : BookmarkType.TRIGGERS_DISABLE;
    }

    @Override
    protected String getIdleName() {
        return "Enable Triggers And Custom Probes";
    }

    @Override
    protected String[] getIdleToolbarText() {
        return new String[]{"Enable", "Triggers"};
    }

    @Override
    protected String getIdleTooltip() {
        return "Enable triggers and custom probes";
    }

    @Override
    protected String getRecordingName() {
        return "Disable Triggers And Custom Probes";
    }

    @Override
    protected String[] getRecordingToolbarText() {
        return new String[]{"Disable", "Triggers"};
    }

    @Override
    protected String getRecordingTooltip() {
        return "Disable triggers";
    }

    @Override
    protected void onRecordingChanged(boolean recording, AppFrame frame) {
        // The new recording flag is passed straight through: true sets the session control
        // expanded, false clears it.
        getOwner().getSessionControl().setExpanded(recording);
    }
}
