/*
 * Menu action that starts tracking one ProbeValueType for the current selection. When triggered it
 * asks the TrackingInfoProvider for the tracking info of its value type, registers that info with
 * the tab container and sends a TrackingRequest carrying the probe name. It starts disabled, and
 * AddToTrackerMenu switches it on and off along with the menu.
 */
package com.zendeno.frontend.toolbar.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.core.calltree.request.TrackingRequest;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.k.h.probe.TrackingInfoProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddToTrackerAction extends ToolbarAction {

    private GcTabContainer context;
    private TrackingInfoProvider tracker;
    private ProbeValueType valueType;

    public AddToTrackerAction( GcTabContainer context, TrackingInfoProvider tracker, ProbeValueType valueType, String name ) {
        this.context = context;
        this.tracker = tracker;
        this.valueType = valueType;

        setName4( name );
        // The component name is the value type's enum name, so each item is named after its own
        // value type.
        putValue( "componentName", valueType.name());

        setEnabled( false );
    }

    public ProbeValueType getValueType() {
        return valueType;
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        TrackingInfo trackingInfo = tracker.getTrackingInfo( valueType );
        TrackingRequest request = new TrackingRequest( context.getProbeModel().getProbeName(), trackingInfo, true );
        context.registerTracking( trackingInfo );
        context.sendRequest( request );
    }

    @Override
    public String toString() {
        // Returns the display name, so a list or combo box holding these actions shows their
        // names.
        return (String) getValue( Action.NAME );
    }

}
