/*
 * Runnable that passes a profiling response to the view's refreshCallTree; the response must be
 * CpuHotspotsData. HotSpotsView queues it through FrontendUtil.invokeSafely.
 */
package com.zendeno.frontend.calltree3;

import com.zendeno.core.comm.response.CpuHotspotsData;
import com.zendeno.core.comm.response.ProfilingData;

class CallTreeRefreshTask implements Runnable {
    final ProfilingData response;
    final HotSpotsView view;

    CallTreeRefreshTask(HotSpotsView aView, ProfilingData aResponse) {
        view = aView;
        response = aResponse;
    }

    @Override
    public void run() {
        view.refreshCallTree((CpuHotspotsData)response);
    }
}
