/*
 * Histogram chart settings, reusing the shared chart settings view with the time axis, thread and
 * state options turned off. It adds a vertical axis scaling section holding one logarithmic check
 * box per hotspot scale of the events view. Loading refreshes those rows before the base chart
 * load. Applying writes them before the base apply, whose result is returned.
 * JfrEventsSettingsView embeds it as its histograms page.
 */
package com.zendeno.frontend.ui.settings;

import com.zendeno.config.settings.ChartSettings;
import com.zendeno.config.settings.DisplaySettings;
import com.zendeno.config.settings.JfrHistogramSettings;
import com.zendeno.config.settings.ViewSettings;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.jfr.JfrMessages;

import javax.swing.JPanel;

public class HistogramsSettingsView extends AbstractChartSettingsView<FrontendFrame>
{
    /**
     * The enclosing JFR dialog, handed to the scale builder as its settings view, so relayout and
     * resizing after a refresh act on that outer dialog.
     */
    private final JfrEventsSettingsView eventsView;
    private LogarithmicScaleBuilder scaleBuilder;
    private JPanel scalePanel;

    public HistogramsSettingsView(JfrEventsSettingsView eventsView, FrontendFrame frontend)
    {
        super(frontend);
        this.eventsView = eventsView;
        init();
    }

    @Override
    protected void loadSettings()
    {
        // Rows are rebuilt on each load because the available scales come from the events view's
        // current records.
        scaleBuilder.refresh();
        super.loadSettings();
    }

    @Override
    protected boolean applySettings()
    {
        // The logarithmic choices are stored before the base apply and regardless of whether it
        // succeeds.
        scaleBuilder.applyAll();
        return super.applySettings();
    }

    @Override
    protected boolean hasTimeAxisOptions()
    {
        return false;
    }

    public JfrHistogramSettings getHistogramSettings()
    {
        return getConfig().getJfrHistogramSettings();
    }

    @Override
    protected String getChartTitle()
    {
        return FrontendMessages.getMessage("event.histograms.title");
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        // Created here rather than during layout because the builder needs the panel at
        // construction; addExtraPanels places it later.
        scalePanel = createGridSectionPanel(JfrMessages.getString("vertical.axis.scaling.title"));
        scaleBuilder = new LogarithmicScaleBuilder(getHistogramSettings().getLogarithmicScaleSettings(), eventsView.getView(), eventsView, scalePanel);
    }

    @Override
    protected boolean hasThreadOptions()
    {
        return false;
    }

    @Override
    protected boolean hasStateOptions()
    {
        return false;
    }

    @Override
    protected void addExtraPanels(JPanel panel)
    {
        super.addExtraPanels(panel);
        panel.add(scalePanel);
    }

    @Override
    public ChartSettings getChartSettings()
    {
        return getHistogramSettings();
    }

    @Override
    public DisplaySettings getDisplaySettings()
    {
        return getHistogramSettings();
    }
    
    @Override
    public ViewSettings getSettings()
    {
        return getHistogramSettings();
    }
}
