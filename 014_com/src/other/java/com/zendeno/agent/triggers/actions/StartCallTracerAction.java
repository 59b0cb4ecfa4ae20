/*
 * Trigger action that starts the call tracer with a cap, a filtered-recording flag and a reset
 * flag read from XML.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StartCallTracerAction extends TriggerAction
{
    private int cap;
    private boolean recordFiltered;
    private boolean reset;
    
    public StartCallTracerAction(XMLElement el)
    {
        // Defaults: cap 100000, filtered calls not recorded, and previous data reset; the reset
        // flag comes from the resetData attribute.
        cap = el.getIntAttribute("cap", 100000);
        recordFiltered = el.getBooleanAttribute("recordFiltered", false);
        reset = el.getBooleanAttribute("resetData", true);
    }

    public void execute()
    {
        ControllerImpl.startCallTracer(cap, recordFiltered, reset);
    }

}
