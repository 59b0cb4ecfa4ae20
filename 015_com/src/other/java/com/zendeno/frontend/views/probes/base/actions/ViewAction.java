/*
 * Base for actions that take their small and large icons from the probe info in the view context
 * and share the toolbar text "Control" / "Object"; subclasses provide the behaviour.
 */
package com.zendeno.frontend.views.probes.base.actions;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.views.probes.ProbeInfo;
import com.zendeno.frontend.views.probes.ViewContext;

public abstract class ViewAction extends BaseAction
{

    public ViewAction(ViewContext context)
    {
        ProbeInfo pi = context.getProbeInfo();

        // The icons are read once, at construction, so later changes to the probe info do not
        // reach the action.
        putValue("SmallIcon", pi.getSmallIcon());
        putValue("largeIcon", pi.getLargeIcon());
        putValue("toolbarText", new String[]{"Control", "Object"});
    }
}
