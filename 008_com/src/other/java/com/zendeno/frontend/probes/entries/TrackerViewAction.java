/*
 * Action that switches a probe card to the view named trackerView and builds it as a
 * ProbeTrackerView, with a fixed "Tracker" name and the probe tracker image as its icon.
 */
package com.zendeno.frontend.probes.entries;

import com.zendeno.frontend.window.view.BaseView;
import com.zendeno.frontend.probes.ProbeCard;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.probe.tracker.view.ProbeTrackerView;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;

import javax.swing.Icon;

public class TrackerViewAction extends ViewAction
{
    private static final String viewName = "trackerView";
    /**
     * Public and static, so the icon is loaded once and other classes can reach it.
     */
    public static final Icon icon = GuiHelper.loadIcon( "probe_tracker_16.png" );


    public TrackerViewAction(ProbeItem owner)
    {
        super( owner, viewName );

        putValue( NAME, "Tracker" );
        putValue( SMALL_ICON, icon );        
    }


    @Override
    public BaseView<MainWindow> createView(ProbeCard card)
    {
        return new ProbeTrackerView( card );
    }
}
