/*
 * Attaches the GC summary view to a probe action. The constructor passes the model and the public
 * type name to ProbeAction, then sets a localized title and a shared icon. createView returns a
 * new GcSummaryView on the supplied tab container.
 */
package com.zendeno.frontend.gcaction;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.frontend.view.probes.action.ProbeAction;
import com.zendeno.frontend.gcview2.GcSummaryView;

import javax.swing.Icon;

public class GcSummaryAction extends ProbeAction
{
    private static final Icon icon = DialogUtil.loadIcon("sum_view_16.png");
    public static final String TYPE_NAME = "GcSummary";

    public GcSummaryAction(ProbeModel model)
    {
        super(model, TYPE_NAME);
        setTitle(ProbeMessages.getString("gc.summary.view.action"));
        putValue(SMALL_ICON, icon);
    }

    @Override
    public ProfileObserver createView(GcTabContainer fixture)
    {
        return new GcSummaryView(fixture);
    }
}
