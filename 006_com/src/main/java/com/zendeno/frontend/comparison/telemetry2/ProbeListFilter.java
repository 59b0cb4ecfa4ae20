/*
 * Runnable that removes from the custom probe box every probe whose class name is not in the given
 * list.
 */
package com.zendeno.frontend.comparison.telemetry2;

import java.util.List;

class ProbeListFilter implements Runnable {
    final List probes;
    final ProbeSettings settings;

    ProbeListFilter(ProbeSettings probeSettings, List list) {
        settings = probeSettings;
        probes = list;
    }

    @Override
    public void run() {
        settings.customProbeBox.removeUnavailable(probes);
    }
}
