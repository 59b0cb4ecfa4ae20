/*
 * Holds a fixed pair of one TelemetryInfo and the ProbeModel it belongs to; the selection dialog
 * stores these in tree leaves and turns chosen ones into ProbeTelemetry records.
 */
package com.zendeno.frontend.telemetry.view2;

import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probe.telemetry.TelemetryInfo;

public class TelemetryBinding {

    private final TelemetryInfo telemetry;
    private final ProbeModel host;

    public TelemetryBinding(TelemetryInfo telemetry, ProbeModel host) {
        this.telemetry = telemetry;
        this.host = host;
    }

    public TelemetryInfo getTelemetry() {
        return telemetry;
    }

    public ProbeModel getHost() {
        return host;
    }

}
