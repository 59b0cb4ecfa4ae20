/*
 * Timer task that, for each telemetry-related view the controller reports as requested, asks the
 * controller for fresh data, and for the probe timeline refreshes the selected probe in every
 * probes view.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.views.ProbesView;

import java.util.Iterator;
import java.util.TimerTask;

class TelemetryRefreshTask extends TimerTask {
	final ProfilingSessionController owner;
	TelemetryRefreshTask(ProfilingSessionController owner){
		this.owner = owner;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		if (this.owner.isViewRequested("telemetry")) {
			this.owner.requestTelemetryData();
		}

		if (this.owner.isViewRequested("probeTelemetries")) {
			this.owner.requestProbeTelemetries();
		}

		if (this.owner.isViewRequested("probeTimeLine")) {
			Iterator<ProbesView> iterator = (Iterator<ProbesView>) this.owner.mainWindow.getSessionView().findSections(ProbesView.class).iterator();

			while(iterator.hasNext()) {
				ProbesView probesView = (ProbesView)iterator.next();
				probesView.refreshSelectedProbe();
			}
		}

	}
}
