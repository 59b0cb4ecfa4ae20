package com.zendeno.agent.probe.intercept;

import com.zendeno.api.agent.probe.ProbeEvent;

/**
 * Makes the open event of a control object that the probe has not recorded an open event for.
 */
public interface EventCreator {
    ProbeEvent createEvent(Object controlObject);
}
