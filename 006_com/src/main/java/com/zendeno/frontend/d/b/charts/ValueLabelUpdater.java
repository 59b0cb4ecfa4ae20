/*
 * A Runnable that calls refreshText on one ValueLabel, so a telemetry event can schedule the
 * refresh.
 */
package com.zendeno.frontend.d.b.charts;

class ValueLabelUpdater implements Runnable {

    final ValueLabel self;

    ValueLabelUpdater(ValueLabel label) {
        self = label;
    }

    @Override
    public void run() {
        self.refreshText();
    }
}
