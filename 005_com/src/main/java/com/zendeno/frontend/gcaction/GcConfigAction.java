/*
 * Attaches the GC configuration view to a probe action. The constructor hands the model and the
 * private type name to ProbeAction, then sets a localized title and a shared icon. createView
 * returns a new GcConfigView for each tab container passed in.
 */
package com.zendeno.frontend.gcaction;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.frontend.view.probes.action.ProbeAction;
import com.zendeno.frontend.gcview2.GcConfigView;

import javax.swing.Icon;

public class GcConfigAction extends ProbeAction
{
    private static final Icon icon = DialogUtil.loadIcon("configure_16.png");
    private static final String TYPE_NAME = "GcConfig";

    public GcConfigAction(ProbeModel model)
    {
        super(model, TYPE_NAME);
        setTitle(ProbeMessages.getString("gc.config.view.action"));
        putValue(SMALL_ICON, icon);
    }

    @Override
    public ProfileObserver createView(GcTabContainer fixture)
    {
        return new GcConfigView(fixture);
    }
}
