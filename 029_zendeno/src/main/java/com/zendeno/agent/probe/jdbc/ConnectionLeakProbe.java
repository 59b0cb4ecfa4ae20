package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.event.BaseProbeEvent;

import java.util.Iterator;

/**
 * Connection leak data that can filter out leaks of the Derby driver.
 */
public class ConnectionLeakProbe extends PayloadProbeBase {

    /**
     * Setting the system property zendeno.dontFilterConnectionLeaks to true keeps Derby leaks.
     */
    private static final boolean DONT_FILTER_LEAKS = Boolean.getBoolean("zendeno.dontFilterConnectionLeaks");

    @Override
    public void clear() {
        super.clear();

        if (!DONT_FILTER_LEAKS) {
            // discard leaks reported for Derby connections
            for (Iterator<BaseProbeEvent> iterator = payloads.iterator(); iterator.hasNext();) {
                BaseProbeEvent baseProbeEvent = iterator.next();
                // Attribute 0 is read as the URL. Entries whose value is not a String are kept.
                Object url = baseProbeEvent.getAttribute(0);
                if (url instanceof String && ((String)url).startsWith("org.apache.derby")) {
                    iterator.remove();
                }
            }
        }
    }

}
