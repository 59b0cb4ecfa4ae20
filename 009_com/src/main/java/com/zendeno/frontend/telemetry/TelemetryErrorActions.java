/*
 * Turns the sampling error statuses of a custom telemetry feed into per-line status indicators on
 * a sensor view. For each feed line with an error status, NONE clears the status. Any other error
 * sets a LineStatus with an optional summary text, a hint message and an optional action.
 * MBEAN_NO_SERVERS gets an action that makes a connected session list MBeans, omitted in
 * snapshots; other errors get a stack-trace action when a trace exists.
 */
package com.zendeno.frontend.telemetry;

import com.welneria.framework.gui.ErrorReporter;
import com.zendeno.agent.sampler.SamplingError;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.comm.args.MBeanListArguments;
import com.zendeno.core.comm.data.ProbeBuffer;
import com.zendeno.core.datafeed.FeedLine;
import com.zendeno.core.datafeed.feeds.CustomTelemetryFeed;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.charts.graph.line.status.LineStatus;
import com.zendeno.frontend.charts.graph.line.status.SensorView;
import com.zendeno.frontend.probeview.TelemetryMessages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class TelemetryErrorActions {
    private TelemetryErrorActions() {
    }

    public static void applyErrorActions(SensorView<FrontendFrame, ?> mainWindow, CustomTelemetryFeed engine) {
        for (FeedLine feedLine: engine.getLines().values()) {
            String id = feedLine.getId();
            ProbeBuffer.ErrorStatus error = engine.getErrorStatus(id);
            // Lines with no error status keep whatever status they had.
            if (error != null) {
                SamplingError errorType = error.getError();
                if (errorType == SamplingError.NONE) {
                    mainWindow.setLineStatus(id, null);
                }
                else {
                    String hintStart = getErrorMessage(errorType) + ".";
                    String textPrefix = getErrorSummary(error);
                    String hint;
                    // MBEAN_NO_SERVERS has a summary text, so its hint is the message alone. Types
                    // without a summary, such as SCRIPT_EXCEPTION, get a hint of the line id, a
                    // colon and the message.
                    if (textPrefix != null) hint = hintStart; else hint = id + ": " + hintStart;
                    mainWindow.setLineStatus(id, new LineStatus(textPrefix, hint, createErrorAction(error, mainWindow)));
                }
            }
        }
    }

    private static String getErrorMessage(SamplingError errorType) {
        return switch (errorType) {
            case MBEAN_NO_SERVERS -> TelemetryMessages.getString("mbean.error.no.servers");
            case MBEAN_NOT_FOUND -> TelemetryMessages.getString("mbean.error.not.found");
            case MBEAN_ATTRIBUTE_NOT_FOUND -> TelemetryMessages.getString("mbean.error.attribute.not.found");
            case MBEAN_EXCEPTION -> TelemetryMessages.getString("mbean.error.exception");
            case MBEAN_NO_NUMERIC_VALUE-> TelemetryMessages.getString("mbean.error.no.numeric.value");
            case SCRIPT_EXCEPTION -> TelemetryMessages.getString("mbean.error.script.exception");
            default -> null;
        };
    }

    private static String getErrorSummary(ProbeBuffer.ErrorStatus error) {
        SamplingError errorType = error.getError();
        return switch (errorType) {
            // Only MBEAN_NO_SERVERS has a summary, and it is the constant's name.
            case MBEAN_NO_SERVERS -> errorType.name();
            default -> null;
        };
    }

    private static Action createErrorAction(ProbeBuffer.ErrorStatus error, SensorView<FrontendFrame, ?> mainWindow) {
        return switch (error.getError()) {
            case MBEAN_NO_SERVERS -> createInitAction(mainWindow);
            default -> {
                // Without a stack trace there is nothing to show, so no action is attached.
                if (error.getStackTrace() != null) yield createStackTraceAction(error, mainWindow);
                else yield null;
            }
        };

    }

    private static Action createInitAction(SensorView<FrontendFrame, ?> mainWindow) {
        SessionController sessionController = mainWindow.getFrontend().getSessionController();
        // In snapshots the status is shown with no action.
        if (sessionController.isSnapshot()) return null;

        return new AbstractAction() {
            {
                putValue(Action.NAME, TelemetryMessages.getString("initialize.platform.mbean.server.action"));
            }

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The controller is looked up again on click rather than reusing the one read when
                // the action was created.
                SessionController controller = mainWindow.getFrontend().getSessionController();
                if (controller.isConnected()) {
                    // The MBEAN_LIST command is sent only while connected.
                    controller.getCommandSender().execute(CommandType.MBEAN_LIST, new MBeanListArguments(true));
                }
                // Fires a "visible" change from true to false whether or not the command was sent.
                firePropertyChange("visible", true, false);
            }
        };
    }

    private static Action createStackTraceAction(ProbeBuffer.ErrorStatus error, SensorView<FrontendFrame, ?> mainWindow) {
        return new AbstractAction() {
            {
                putValue(Action.NAME, FrontendMessages.getMessage("show.stack.trace.action"));
            }

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                ErrorReporter reporter = new ErrorReporter(mainWindow.getFrontend().getMainWindow());
                reporter.setTitle(TelemetryMessages.getString("telemetry.error.title"));
                // Reuses the line's error message, followed by a colon, above the stack-trace
                // details.
                reporter.setMessage(getErrorMessage(error.getError()) + ":");
                reporter.setDetails(error.getStackTrace());
                reporter.setVisible(true);
            }
        };
    }
}
