/*
 * Events tab for a probe. Clicking it selects "eventView" on the detail view, and createView
 * returns a new ThreadPanel bound to that detail view. The label is fixed and the icon is public.
 */
package com.zendeno.frontend.i.f.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.events.ThreadPanel;

import javax.swing.Icon;

public class ThreadTab extends ProbeListTab
{
    public static final Icon icon = FrontendUtil.loadImage("event_data_16.png");

    /**
     * Stored by ProbeListTab as the button text and the key passed to select.
     */
    private static final String viewKey = "eventView";

    public ThreadTab(ProbeSettings info)
    {
        super(info, viewKey);
        putValue(NAME, "Events");
        putValue(SMALL_ICON, icon);
    }

    @Override
    public BaseViewPanel createView(ProbeDetailView session)
    {
        return new ThreadPanel(session);
    }
}
