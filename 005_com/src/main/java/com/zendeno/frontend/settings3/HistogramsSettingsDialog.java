/*
 * A grid settings panel for the event histograms that hides the time-axis, grid and legend groups
 * and adds a vertical-axis scaling section instead. The section holds a LogarithmicScalingPanel
 * with one check box per selected quantity column; onShow rebuilds those boxes and shouldShow
 * writes them into the event settings before the superclass continues. The owning
 * JfrEventsSettingsDialog supplies the event browser view and acts as the dialog to relayout.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.view.settings.JfrEventHistogramSettings;
import com.zendeno.view.settings.TimelineGridSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.settings.view.ViewSettings;

import javax.swing.JPanel;

public class HistogramsSettingsDialog extends AbstractGridSettingsPanel<FrontendContext> {
    private final JfrEventsSettingsDialog adapter;
    private LogarithmicScalingPanel scalingPanel;
    private JPanel container;

    public HistogramsSettingsDialog(JfrEventsSettingsDialog adapter, FrontendContext frontend) {
        super(frontend);
        this.adapter = adapter;
        initialize();
    }

    /**
     * All three settings accessors at the bottom return this same object from the probe
     * configuration.
     */
    public JfrEventHistogramSettings getHistogramSettings() {
        return getSession().getJfrSettings();
    }

    @Override
    protected void onShow() {
        // The boxes are rebuilt from the current column selection before the superclass loads its
        // own values.
        scalingPanel.refresh();
        super.onShow();
    }

    @Override
    protected boolean shouldShow() {
        // Logarithmic choices are stored first, then the superclass result decides whether
        // applying succeeds.
        scalingPanel.updateEntries();
        return super.shouldShow();
    }

    @Override
    protected boolean showTimeAxisOptions() {
        return false;
    }

    @Override
    protected String getScaleToFitDescription() {
        return FrontendMessages.getMessage("event.histograms.title");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        container = createSectionPanel(JfrMessages.getString("vertical.axis.scaling.title"));
        // container and scalingPanel are created here and used by onShow, shouldShow and
        // addExtraSettings, so those need this method to have run first.
        scalingPanel = new LogarithmicScalingPanel(
                getHistogramSettings().getEventSettings(),
                adapter.getSession2(),
                adapter, container);
    }

    @Override
    protected boolean showGridOptions() {
        return false;
    }

    @Override
    protected boolean showLegendOptions() {
        return false;
    }

    @Override
    protected void addExtraSettings(JPanel panel) {
        super.addExtraSettings(panel);
        // Places the scaling section below the other settings.
        panel.add(container);
    }

    @Override
    public TimelineGridSettings createScaleToFitPanel() {
        return getHistogramSettings();
    }

    @Override
    public TimelineViewSettings getSettings2() {
        return getHistogramSettings();
    }

    @Override
    public ViewSettings getSettings() {
        return getHistogramSettings();
    }
}
