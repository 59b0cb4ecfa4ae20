/*
 * Event counts settings built on the shared event counts base view. It supplies the section title
 * and logarithmic check box text, and points all settings accessors at one EventCountsSettings
 * object from the store. JfrEventsSettingsView embeds it as its chrono page and calls its load and
 * apply methods directly.
 */
package com.zendeno.frontend.ui.settings;

import com.zendeno.config.settings.ChartSettings;
import com.zendeno.config.settings.DisplaySettings;
import com.zendeno.config.settings.EventCountsSettings;
import com.zendeno.config.settings.ViewSettings;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;

public class EventCountsSettingsView extends AbstractEventCountsSettingsView
{
    public EventCountsSettingsView(FrontendFrame frontend)
    {
        super(frontend);
        init();
    }

    @Override
    protected String getCountsTitle()
    {
        return FrontendMessages.getMessage("event.counts.title");
    }

    @Override
    protected String getLogarithmicCheckBoxText()
    {
        return FrontendMessages.getMessage("logarithmic.events.checkbox");
    }

    @Override
    public EventCountsSettings getEventCountsSettings()
    {
        return getConfig().getEventCountsSettings();
    }
    
    @Override
    public ChartSettings getChartSettings()
    {
        // The same object serves as chart, display and view settings, so a change through any
        // accessor is seen by the others.
        return getEventCountsSettings();
    }
    
    @Override
    public DisplaySettings getDisplaySettings()
    {
        return getEventCountsSettings();
    }
    
    @Override
    public ViewSettings getSettings()
    {
        return getEventCountsSettings();
    }
}
