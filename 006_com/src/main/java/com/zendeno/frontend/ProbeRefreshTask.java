/*
 * Timer task that refreshes the CPU view and the selected probe of every probes view, each only
 * when the controller reports that view as requested.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.views.ProbesView;

import java.util.Iterator;
import java.util.TimerTask;

class ProbeRefreshTask extends TimerTask {
	final ProfilingSessionController owner;
	ProbeRefreshTask(ProfilingSessionController owner){
		this.owner = owner;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		if (this.owner.isViewRequested("cpu")) {
			((CpuView)this.owner.mainWindow.getSessionView().findSection(CpuView.class)).refreshViews(false, false);
		}

		if (this.owner.isViewRequested("probeHotSpots")) {
			// Every ProbesView section found is refreshed, not just the first one.
			Iterator<ProbesView> iterator = (Iterator<ProbesView>) this.owner.mainWindow.getSessionView().findSections(ProbesView.class).iterator();

			while(iterator.hasNext()) {
				ProbesView probesView = (ProbesView)iterator.next();
				probesView.refreshSelectedProbe();
			}
		}

	}
}
