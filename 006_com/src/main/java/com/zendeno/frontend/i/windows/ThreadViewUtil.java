/*
 * Static helpers shared by telemetry views, each reaching the profiling session through the view's
 * frame. They register a view's store for status messages, reload data on selection and session
 * start, read counts from the frame and check whether a view key is visible.
 */
package com.zendeno.frontend.i.windows;

import com.zendeno.core.comm.response.SessionStatusMessage;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.export.ZoomListener;
import com.zendeno.frontend.d.b.charts.AbstractView;
import com.zendeno.frontend.d.b.charts.GraphComponent;

public class ThreadViewUtil {

  public static void registerListener(AbstractView view) {
    FrontendFrame frame = (FrontendFrame) view.getSession();
    ProfilingSessionController controller = frame.getSessionControl();
    // The view's current store, not the view itself, receives SessionStatusMessage responses.
    controller.addMessageHandler(SessionStatusMessage.class, view.getCurrentStore());
  }

  public static void startSessionIfNeeded(AbstractView view) {
    FrontendFrame frame = (FrontendFrame) view.getSession();
    ProfilingSessionController controller = frame.getSessionControl();
    // Only while the session runs and the default-action flag is unset does selection reload the
    // store and request fresh telemetry.
    if (controller.isRunning() && !controller.getDefaultAction()) {
      view.reloadStore();
      controller.requestTelemetryData();
    }
  }

  public static void finishSession(AbstractView view) {
    AbstractStatistic statistic = view.getCurrentStore();
    FrontendFrame frame = (FrontendFrame) view.getSession();
    ProfilingSessionController controller = frame.getSessionControl();
    // Reloading is skipped when the default-action flag is set, but the canvas is refreshed either
    // way; the cast needs the canvas to be a GraphComponent.
    if (!controller.getDefaultAction()) {
      statistic.reload();
    }

    GraphComponent component = (GraphComponent) view.getCanvas();
    component.refreshView();
  }

  public static int getStatus(AbstractView view) {
    FrontendFrame frame = (FrontendFrame) view.getSession();
    return frame.getProfiledMethodCount();
  }

  public static void attachView(GraphComponent graphComponent,
      AbstractView view) {
    FrontendFrame frame = (FrontendFrame) view.getSession();
    // The cast needs the graph component to also be a ZoomListener.
    frame.addChangeListener((ZoomListener) graphComponent);
  }

  public static boolean hasServer(GraphComponent graphComponent) {
    FrontendFrame frame = (FrontendFrame) graphComponent.getSession();
    // A server counts as present whenever the frame has a session config.
    return frame.getSession2() != null;
  }

  public static int getSessionCount(GraphComponent graphComponent) {
    FrontendFrame frame = (FrontendFrame) graphComponent.getSession();
    // Returns the session view's time in seconds.
    return frame.getSessionView().getTimeInSeconds();
  }

  public static boolean isTelemetryVisible(String viewKey,
      AbstractView telemetryView) {
    // Only the "telemetry" key qualifies, and a null key throws NullPointerException.
    return viewKey.equals("telemetry")
        && (telemetryView.isShowing() || telemetryView.isDisplayable());
  }

}
