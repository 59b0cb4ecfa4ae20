/*
 * Runs on the Swing event thread after TracerView.applyTraceData has stored new traces. It
 * switches the view to its table card and rebuilds the rows, then shows up to two warnings, and
 * finally enables the export action. Because it reads view.traces, it must run after those fields
 * are set.
 */
package com.zendeno.frontend.tracer;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.a.option.SessionType;
import com.zendeno.session.view.ProbeTelemetryView;
import com.zendeno.settings.HelpTopic;

class TraceLoadTask implements Runnable {
  final TracerView view;

  TraceLoadTask(TracerView view) {
    this.view = view;
  }

  @Override
  public void run() {
    view.setCurrentCard("splitPaneEnabled");
    view.refreshTraces();


    ProbeTelemetryView chunk = view.chooseOutputFile();
    // A trace array exactly as long as the configured cap counts as reaching the cap: with a cap
    // of 10000, 10000 traces show the message and 9999 do not.
    if(view.traces.length==chunk.getMaxTraces()){
      FrontendUtil.showMessage(view, "The maximum number of recorded call traces has been reached.\n"
              + "You can raise this cap in the view settings.", 2);
    }
    // The warning appears only when getDefaultAction() is false and the connection is a local
    // attach; setting warningShown limits it to once per view instance.
    if (!view.warningShown && !((FrontendFrame)view.getSession()).getSessionControl().getDefaultAction()
            && ((FrontendFrame)view.getSession()).getSession2().getConnectionType() == SessionType.LOCAL_ATTACH) {
      FrontendUtil.showMessage(view,
              "<html>When using local attach mode, some <b>method exits</b> in the call tracer may be missing.<br><br>"
                      + "This limitation concerns methods calls that were in progress at the time of attaching.",
              2, HelpTopic.CALL_TRACER_ATTACH_WARNING);
      view.warningShown = true;
    }

    view.getExportPanel().setEnabled(true);
  }
}
