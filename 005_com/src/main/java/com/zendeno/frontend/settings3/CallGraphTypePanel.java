/*
 * Axis settings dialog that adds a preferred graph type choice to the inherited timeline settings.
 * The timeline part edits the session's graph timeline settings. The extra radio group, over all
 * DifferentialMode constants, reads and writes the session's preferred graph settings, a separate
 * object. onShow and shouldShow each run the inherited handling plus the graph type step, and
 * addExtraSettings appends the group after the inherited extra settings.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.FormUtils;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.view.settings.GraphTypeSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.views.options.DifferentialMode;

import javax.swing.JPanel;

public class CallGraphTypePanel extends AxisSettingsPanel<FrontendContext>
{
    private EnumRadioButtonGroup<DifferentialMode> graphTypeSelector;

    public CallGraphTypePanel(FrontendContext frontend)
    {
        super(frontend);
        initDialog();
    }

    @Override
    public TimelineViewSettings getTimelineViewSettings()
    {
        return getSession().getGraphTimelineSettings();
    }

    protected GraphTypeSettings getGraphTypeSettings()
    {
        return getSession().getPreferredGraphSettings();
    }

    @Override
    protected void onShow()
    {
        super.onShow();
        graphTypeSelector.setSelectedValue(getGraphTypeSettings().getGraphType());
    }

    @Override
    protected boolean shouldShow()
    {
        // The graph type is stored before the inherited apply runs, so it is saved even when
        // super.shouldShow rejects the input and returns false.
        getGraphTypeSettings().setGraphType(graphTypeSelector.getSelectedValue());
        return super.shouldShow();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        graphTypeSelector = new EnumRadioButtonGroup<>(DifferentialMode.values());
    }

    @Override
    protected void addExtraSettings(JPanel panel)
    {
        super.addExtraSettings(panel);

        panel.add(FormUtils.createTitledGroup(FrontendMessages.getMessage("preferred.graph.type.title"), graphTypeSelector));
    }

    @Override
    public ViewSettings getSettings()
    {
        return getTimelineViewSettings();
    }
}
