/*
 * Sends a request to start tracking one value of the selected item: the tracking view builds the
 * tracking info for the action's value type, the info is recorded on the view context, and a
 * TrackRequest for the probe is sent through the host's action host.
 */
package com.zendeno.frontend.views.probes.base.actions;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.core.comm.requests.TrackRequest;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.views.probes.ViewContext;
import com.zendeno.frontend.views.probes.base.TrackingView;

import java.awt.event.ActionEvent;

public class TrackValueAction extends BaseAction
{
    /**
     * Supplies the probe name, the tracking list and the container whose host view leads to the
     * action host.
     */
    private ViewContext context;
    private TrackingView view;
    private ProbeValueType valueType;

    public TrackValueAction(ViewContext context, TrackingView view, ProbeValueType valueType, String title)
    {
        this.context = context;
        this.view = view;
        this.valueType = valueType;
        putValue("Name", title);
        // The component name is the enum constant's name, so each value type gives its action a
        // distinct key.
        putValue("componentName", valueType.name());
        // Starts disabled; AddToTrackerMenu.setEnabled turns it on together with the other menu
        // items.
        setEnabled(false);
    }

    public ProbeValueType getValueType()
    {
        return valueType;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The info is added to the context before the request is sent, so the context already
        // lists it when the request goes out.
        TrackingInfo info = view.createTrackingInfo(valueType);
        TrackRequest request = new TrackRequest(context.getProbeInfo().getName(), info, true);
        context.addTrackingInfo(info);
        ((FrontendContext)context.getContainer().getHostView()).getActionHost().send(request);
    }

    @Override
    public String toString()
    {
        // Returns the title given to the constructor, which is how list and combo renderers show
        // the action.
        return (String) getValue("Name");
    }
}
