/*
 * Dialog with two time-scale selectors, one for blocking times and one for waiting times, both
 * bound to the I/O view settings. loadSettings copies the two stored units into the selectors, and
 * saveSettings writes them back. The two values are independent, so the order of the setter calls
 * does not matter. Saving cannot fail, so OK always closes the dialog. Resizing is disabled before
 * initDialog runs.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.settings.view.IoViewSettings;
import com.zendeno.settings.view.ViewBase;

import javax.swing.JPanel;

public class TimeScaleSettingsView extends DetailViewBase<FrontendContext> {
    private SegmentedSelector<com.zendeno.settings.option.TimeDisplayUnit> blockingTimeScale;
    private SegmentedSelector<com.zendeno.settings.option.TimeDisplayUnit> waitingTimeScale;

    public TimeScaleSettingsView(FrontendContext frontend) {
        super(frontend);

        setResizeEnabled(false);

        initDialog();
    }

    @Override
    protected void createControls() {
        super.createControls();

        blockingTimeScale = new SegmentedSelector<>(com.zendeno.settings.option.TimeDisplayUnit.values());
        waitingTimeScale = new SegmentedSelector<>(com.zendeno.settings.option.TimeDisplayUnit.values());
    }

    @Override
    protected void setupControls() {
        super.setupControls();

        JPanel groupPanel = getContentPanel();

        // The rows go straight into the content panel in this order, with blocking above waiting.
        groupPanel.add(HelpText.createLabeledRow("Time Scale For Blocking Times", blockingTimeScale));
        groupPanel.add(HelpText.createLabeledRow("Time Scale For Waiting Times", waitingTimeScale));
    }

    /**
     * Fetched from the session settings on every call, so load, save and getSettings all work on
     * whatever I/O settings object the configuration currently holds.
     */
    public IoViewSettings getTimeScaleSettings() {
        return getSessionSettings().getIoView();
    }

    @Override
    protected void loadSettings() {
        IoViewSettings ioViewSettings = getTimeScaleSettings();

        blockingTimeScale.setSelectedItem(ioViewSettings.getBlockingTimeScale());
        waitingTimeScale.setSelectedItem(ioViewSettings.getWaitingTimeScale());
    }

    @Override
    protected boolean saveSettings() {
        IoViewSettings ioViewSettings = getTimeScaleSettings();

        ioViewSettings.setWaitingTimeScale(waitingTimeScale.getSelectedItem());
        ioViewSettings.setBlockingTimeScale(blockingTimeScale.getSelectedItem());

        return true;
    }

    @Override
    public ViewBase getSettings() {
        return getTimeScaleSettings();
    }
}
