/*
 * Non-tabbed dialog with one radio group over every TimeScale constant, editing the time scale of
 * the session's monitors settings. onShow selects the stored scale, and shouldShow stores the
 * selection and always accepts. Subclasses such as RecordingSettingsPanel extend these hooks and
 * add their own components below the titled group.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.FormUtils;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.view.settings.MonitorsSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.display.units.TimeScale;

import javax.swing.JPanel;

public class TimeScalePanel extends ViewSettingsDialog<FrontendContext>
{
    private EnumRadioButtonGroup<TimeScale> timeScale;

    public TimeScalePanel(FrontendContext frontend)
    {
        super(frontend);
        setTabbed(false);
        initDialog();
    }

    public MonitorsSettings getTimeScaleSettings()
    {
        return getSession().getMonitorsSettings();
    }

    @Override
    protected void onShow()
    {
        timeScale.setSelectedValue(getTimeScaleSettings().getTimeScale());
    }

    @Override
    protected boolean shouldShow()
    {
        getTimeScaleSettings().setTimeScale(timeScale.getSelectedValue());
        return true;
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        timeScale = new EnumRadioButtonGroup<>(TimeScale.values());
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        JPanel panel = getContentPanel();

        // growx stretches the group to the panel width; components a subclass adds after
        // super.layoutComponents come after this group.
        panel.add(FormUtils.createTitledGroup(FrontendMessages.getMessage("time.scale.title"), timeScale), "growx");
    }

    @Override
    public ViewSettings getSettings()
    {
        return getTimeScaleSettings();
    }
}
