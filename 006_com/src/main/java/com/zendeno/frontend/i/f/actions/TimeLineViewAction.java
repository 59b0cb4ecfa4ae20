/*
 * Time-line tab for a probe. Clicking it selects "timeLineView" on the probe's detail view, and
 * createView builds a new ProbeTimeLineView for the given detail view. The label and icon are
 * constants.
 */
package com.zendeno.frontend.i.f.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.probes.timeline.ProbeTimeLineView;

import javax.swing.Icon;

public class TimeLineViewAction extends ProbeListTab
{
    private static final Icon icon = FrontendUtil.loadImage("time_line_16.png");
    /**
     * ProbeListTab stores this as the button text and selects it on click.
     */
    private static final String viewKey = "timeLineView";

    public TimeLineViewAction(ProbeSettings info)
    {
        super(info, viewKey);
        this.putValue(NAME, "Time Line");
        this.putValue(SMALL_ICON, icon);
    }

    @Override
    public BaseViewPanel createView(ProbeDetailView session)
    {
        return new ProbeTimeLineView(session);
    }
}
