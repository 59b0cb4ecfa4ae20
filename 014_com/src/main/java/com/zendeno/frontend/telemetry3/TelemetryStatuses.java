/*
 * Turns the per-series error information of a custom telemetry into error panels on its tracker
 * view. For each series, the status decides whether the panel is cleared, whether it gets short
 * status text, and which action it offers. The action either asks a connected session to
 * initialize the platform MBean server or opens a dialog with the error's stack trace.
 */
package com.zendeno.frontend.telemetry3;

import com.welneria.framework.gui.StackTraceDialog;
import com.zendeno.agent.sampler.TelemetryStatus;
import com.zendeno.core.snapshot.ProfilingData2;
import com.zendeno.core.comm.request.MBeanServerRequest;
import com.zendeno.core.metrics2.MetricSeries;
import com.zendeno.core.metrics.CustomTelemetry;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.chart.selection.BaseTrackerView;
import com.zendeno.frontend.chart.selection.ErrorMessagePanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class TelemetryStatuses {
    private TelemetryStatuses() {
    }

    public static void applyStatuses(BaseTrackerView<SessionFrame, ?> view, CustomTelemetry telemetry) {
        for (MetricSeries series : telemetry.getSeries().values()) {
            String id = series.getId();
            // A null result means there is nothing new for this series, so its current error panel
            // is left unchanged.
            ProfilingData2.ErrorInfo error = telemetry.takeSample(id);
            if (error != null) {
                TelemetryStatus status = error.getStatus();
                if (status == TelemetryStatus.NONE) {
                    view.setSeriesError(id, null);
                } else {
                    String text = status.getDescription() + ".";
                    String statusText = getStatusText(error);
                    // With status text, the tooltip is only the description, such as "X."; without
                    // it, the series id is put in front, giving "heap: X." for a series "heap".
                    String toolTip = statusText != null ? text : id + ": " + text;
                    view.setSeriesError(id, new ErrorMessagePanel(statusText, toolTip, createStatusAction(error, view)));
                }
            }
        }
    }

    /**
     * Only MBEAN_NO_SERVERS gets short status text, which is the enum constant name; every other
     * status returns null.
     */
    private static String getStatusText(ProfilingData2.ErrorInfo error) {
        TelemetryStatus status = error.getStatus();
        switch (status) {
            case MBEAN_NO_SERVERS:
                return status.name();
            default:
                return null;
        }
    }

    /**
     * No action is offered for statuses other than MBEAN_NO_SERVERS that carry no stack trace.
     */
    private static Action createStatusAction(ProfilingData2.ErrorInfo error, BaseTrackerView<SessionFrame, ?> view) {
        switch (error.getStatus()) {
            case MBEAN_NO_SERVERS:
                return createInitAction(view);
            default:
                if (error.getStackTrace() != null) {
                    return createStackTraceAction(error, view);
                } else {
                    return null;
                }
        }
    }

    private static Action createInitAction(BaseTrackerView<SessionFrame, ?> view) {
        // With a snapshot open there is no live session to initialize, so the panel offers no
        // action.
        if (view.getFrame().getController().isSnapshotOpen()) {
            return null;
        } else {
            return new AbstractAction() {
                {
                    putValue(NAME, "Initialize platform MBean server");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    ProfilingController controller = view.getFrame().getController();
                    if (controller.isConnected()) {
                        // The request is sent only while connected, but the property change below
                        // fires either way.
                        controller.sendRequest(new MBeanServerRequest(true));
                    }
                    // Tells the action's property listeners that "visible" went from true to
                    // false.
                    firePropertyChange("visible", true, false);
                }
            };
        }
    }

    private static Action createStackTraceAction(ProfilingData2.ErrorInfo error, BaseTrackerView<SessionFrame, ?> view) {
        return new AbstractAction() {
            {
                putValue(NAME, "Show stack trace");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // The view and error are captured when the action is built, so the dialog shows
                // the trace of that error, even if a later sample has replaced it.
                SessionFrame tgt = view.getFrame();
                StackTraceDialog dialog = new StackTraceDialog(tgt.getFrame());
                dialog.setTitle("Telemetry Error");
                dialog.setMessage(error.getStatus().getDescription() + ":");
                dialog.setStackTrace(error.getStackTrace());
                dialog.setVisible(true);
            }
        };
    }
}
