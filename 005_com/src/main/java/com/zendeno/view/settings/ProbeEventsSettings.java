/*
 * Event settings stored under the name probeEvents; everything else comes from JfrEventsSettings.
 */
package com.zendeno.view.settings;

public class ProbeEventsSettings extends JfrEventsSettings {
    private static final String KEY = "probeEvents";

    @Override
    protected String getName() {
        return "probeEvents";
    }
}
