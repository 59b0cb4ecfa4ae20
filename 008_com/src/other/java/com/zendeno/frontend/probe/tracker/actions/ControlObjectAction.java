/*
 * Abstract base for actions that show the current probe item's small and large icons with the
 * two-line toolbar text "Control Object"; subclasses supply the behavior.
 */
package com.zendeno.frontend.probe.tracker.actions;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.probe.tracker.ProbeView;

import javax.swing.Action;

public abstract class ControlObjectAction extends BaseAction {
    public ControlObjectAction(ProbeView view) {
        ProbeItem item = view.getItem();
        putValue(Action.SMALL_ICON, item.getSmallIcon());
        putValue("largeIcon", item.getLargeIcon());
        putValue("toolbarText", new String[] {"Control", "Object"});
    }
}
