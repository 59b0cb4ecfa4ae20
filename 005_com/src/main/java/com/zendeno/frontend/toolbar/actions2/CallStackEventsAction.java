/*
 * Event action for call stack events that passes true so the accelerator from EventDataAction is
 * bound, and sets a localized name and tooltip.
 */
package com.zendeno.frontend.toolbar.actions2;

import com.zendeno.frontend.views.probes.ProbeContext;
import com.zendeno.frontend.probes2.ProbeMessages;

/**
 * An action for viewing call stack events
 */
public class CallStackEventsAction extends EventDataAction {

    public CallStackEventsAction( ProbeContext owner ) {
        super( owner, true );
        setName4( ProbeMessages.getString( "show.call.stack.events.action" ));
        putValue( SHORT_DESCRIPTION, ProbeMessages.getString( "show.call.stack.events.description" ));
    }

}
