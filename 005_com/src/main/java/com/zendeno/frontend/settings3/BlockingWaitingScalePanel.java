/*
 * Dialog that edits two time scales of the session's monitor statistics settings, one for blocking
 * times and one for waiting times. createComponents builds a radio group over every TimeScale
 * constant for each scale, and layoutComponents places each group in its own titled group. onShow
 * copies the stored scales into the groups and shouldShow writes the selections back. Both
 * directions go through getStatisticsSettings, so the dialog keeps no copy of the values between
 * showing and applying.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.FormUtils;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.view.settings.MonitorStatisticsSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.display.units.TimeScale;

import javax.swing.JPanel;

public class BlockingWaitingScalePanel extends ViewSettingsDialog<FrontendContext>
{
    private EnumRadioButtonGroup<TimeScale> blockingTimeScale;
    private EnumRadioButtonGroup<TimeScale> waitingTimeScale;

    public BlockingWaitingScalePanel(FrontendContext frontend)
    {
        super(frontend);
        setTabbed(false);
        initDialog();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        blockingTimeScale = new EnumRadioButtonGroup<>(TimeScale.values());
        waitingTimeScale = new EnumRadioButtonGroup<>(TimeScale.values());
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        JPanel panel = getContentPanel();
        panel.add(FormUtils.createTitledGroup(FrontendMessages.getMessage("time.scale.blocking.times.title"), blockingTimeScale));
        panel.add(FormUtils.createTitledGroup(FrontendMessages.getMessage("time.scale.waiting.times.title"), waitingTimeScale));
    }

    /**
     * Fetched from the session on every call rather than cached, so each read and write reaches
     * whatever object the session returns at that moment.
     */
    public MonitorStatisticsSettings getStatisticsSettings()
    {
        return getSession().getMonitorStatisticsSettings();
    }

    @Override
    protected void onShow()
    {
        MonitorStatisticsSettings settings = getStatisticsSettings();
        blockingTimeScale.setSelectedValue(settings.getBlockingScale());
        waitingTimeScale.setSelectedValue(settings.getWaitingScale());
    }

    /**
     * Never rejects input. The radio groups can only hold TimeScale constants, so there is nothing
     * to validate, and true is returned after both selections are stored.
     */
    @Override
    protected boolean shouldShow()
    {
        MonitorStatisticsSettings settings = getStatisticsSettings();
        settings.setWaitingScale(waitingTimeScale.getSelectedValue());
        settings.setBlockingScale(blockingTimeScale.getSelectedValue());
        return true;
    }

    @Override
    public ViewSettings getSettings()
    {
        return getStatisticsSettings();
    }
}
