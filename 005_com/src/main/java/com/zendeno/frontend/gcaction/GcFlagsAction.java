/*
 * Attaches the GC flags view to a probe action. The constructor gives ProbeAction the model and
 * the private type name, then sets a localized title and a class-wide icon. createView builds a
 * new GcFlagsView on each tab container it receives.
 */
package com.zendeno.frontend.gcaction;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.frontend.view.probes.action.ProbeAction;
import com.zendeno.frontend.gc.flags.GcFlagsView;

import javax.swing.Icon;

public class GcFlagsAction extends ProbeAction
{
    private static final Icon icon = DialogUtil.loadIcon("flags_16.png");
    private static final String TYPE_NAME = "GcFlags";

    public GcFlagsAction(ProbeModel model)
    {
        super(model, TYPE_NAME);
        setTitle(ProbeMessages.getString("gc.flags.view.action"));
        putValue(SMALL_ICON, icon);
    }

    @Override
    public ProfileObserver createView(GcTabContainer fixture)
    {
        return new GcFlagsView(fixture);
    }
}
