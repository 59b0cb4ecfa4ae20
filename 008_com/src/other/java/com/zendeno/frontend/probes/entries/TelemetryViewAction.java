/*
 * Action that switches a probe card to the view named telemetryView and builds it as a
 * ProbeTelemetriesView, with a fixed "Telemetries" name and the telemetry image as its icon.
 */
package com.zendeno.frontend.probes.entries;

import com.zendeno.frontend.window.view.BaseView;
import com.zendeno.frontend.probes.ProbeCard;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.probes.telemetry.ProbeTelemetriesView;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;

import javax.swing.Icon;

public class TelemetryViewAction extends ViewAction
{
    private static final String viewName = "telemetryView";
    /**
     * Loaded once at class initialization and shared by every instance.
     */
    private static final Icon icon = GuiHelper.loadIcon( "telemetry_16.png" );

    public TelemetryViewAction(ProbeItem owner)
    {
        super( owner, viewName );

        putValue( NAME, "Telemetries" );
        putValue( SMALL_ICON, icon );
    }

    
    @Override
    public BaseView<MainWindow> createView(ProbeCard card)
    {
        return new ProbeTelemetriesView( card );
    }
}
