package com.zendeno.frontend.d.b.charts;

/**
 * Calls {@link AbstractView#refreshGraph()} in the awt thread.
 */
class TelemetryViewUpdater implements Runnable {

    final AbstractView view;

    TelemetryViewUpdater(AbstractView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Refreshes the view that received the change event.
        view.refreshGraph();
    }
}
