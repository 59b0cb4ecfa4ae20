/*
 * Dialog wrapper around a RecordingThresholdsSettings page whose loading and applying go straight
 * to the page's onReset and isComplete. Those read and write the session's MonitorView, the same
 * object onShown returns.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.session.view.ViewBase;
import com.zendeno.frontend.FrontendFrame;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class UsageTableHistorySettings extends ViewSettingsDialogBase {

    private static final String settingsKey = "zendeno.views.monitors.usageTableHistory.settings";

    private RecordingThresholdsSettings usageTablePanel;

    public UsageTableHistorySettings(FrontendFrame frontend) {
        super(frontend);
        setTabsShown(false);
        buildDialog();
    }

    @Override
    public ViewBase onShown() {
        return ((FrontendFrame) getSettingsHost()).getSession2().getMonitorView();
    }

    @Override
    protected void loadFromModel() {
        usageTablePanel.onReset();
    }

    @Override
    protected boolean applyChanges() {
        // Returns the page's isComplete result, which writes both thresholds before returning
        // true.
        return usageTablePanel.isComplete();
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // loadFromModel and applyChanges call into this page, so they depend on createButtons
        // having run.
        usageTablePanel = new RecordingThresholdsSettings(this);
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();
        JPanel targetPanel = getSinglePanel();
        targetPanel.setLayout(new MigLayout("insets 0, fillx, wrap"));
        targetPanel.add(usageTablePanel, "growx");
    }

    @Override
    protected String getHelpKey() {
        return settingsKey;
    }
}
