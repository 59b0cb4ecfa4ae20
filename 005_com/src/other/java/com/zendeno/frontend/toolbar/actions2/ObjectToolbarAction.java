/*
 * Base toolbar action for control objects, taking its icons from the probe model of the given tab
 * container and a localized toolbar text; subclasses supply actionPerformed.
 */
package com.zendeno.frontend.toolbar.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;

import javax.swing.Action;

public abstract class ObjectToolbarAction extends ToolbarAction {

    public ObjectToolbarAction( GcTabContainer context ) {
        ProbeModel model = context.getProbeModel();
        putValue( Action.SMALL_ICON, model.getEnabledIcon());
        putValue( "largeIcon", model.getDisabledIcon());
        setToolbarText( ProbeMessages.getString( "control.object.toolbar" ));
    }

}
