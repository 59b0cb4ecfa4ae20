/*
 * Supplies the event for a key. While recording with events on, a pending event stored in the
 * owner's connectionInfos is removed, added to the context and returned, so it is handed out only
 * once; otherwise a new open event with the owner's unrecorded-creation text is created.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.intercept.EventCreator;
import com.zendeno.agent.probe.events.ProbeEventImpl;
import com.zendeno.api.agent.probe.ProbeEvent;

class PendingEventResolver implements EventCreator {
    final JdbcProbe owner;

    PendingEventResolver(JdbcProbe owner) {
        this.owner = owner;
    }

    public ProbeEvent createEvent(Object key) {
        if (owner.contextImpl.isRecording() && owner.contextImpl.isEventRecording()) {
            ProbeEventImpl event =
                (ProbeEventImpl) owner.connectionInfos.get(key);

            if (event != null) {
                owner.connectionInfos.remove(key);
                owner.contextImpl.addEvent(event);
                return event;
            }
        }

        return owner.contextImpl.createOpenEvent(owner.getUnrecordedCreationText(key), key);
    }

}
