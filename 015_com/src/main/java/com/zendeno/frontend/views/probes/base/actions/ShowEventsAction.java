/*
 * Gives event-showing actions a shared small icon, large icon and two-line toolbar text, and
 * leaves the behaviour itself to subclasses.
 */
package com.zendeno.frontend.views.probes.base.actions;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.DialogUtil;

import javax.swing.Icon;

public abstract class ShowEventsAction extends BaseAction
{
    /**
     * The icons load once, when the class loads, and every instance shares them.
     */
    private static final Icon eventDataSmallIcon = DialogUtil.loadIcon("event_data_16.png");
    private static final Icon eventDataLargeIcon = DialogUtil.loadIcon("event_data_24.png");

    public ShowEventsAction() {
        putValue("SmallIcon", eventDataSmallIcon);
        putValue("largeIcon", eventDataLargeIcon);
        putValue("toolbarText", new String[] {"Show", "Events"});
    }
}
