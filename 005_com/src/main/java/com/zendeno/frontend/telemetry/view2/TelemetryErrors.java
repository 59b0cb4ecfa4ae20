/*
 * Turns the per-series error state of a custom telemetry into error panels on its chart.
 * populateErrors samples each series by label, clears the panel when the state is NONE and
 * otherwise builds an ErrorMessagePanel from a localized message, an optional summary and an
 * optional action. The action either asks a connected session to initialize the MBean server or
 * opens a dialog with the stack trace.
 */
package com.zendeno.frontend.telemetry.view2;

import com.welneria.framework.gui.ErrorDialog;
import com.zendeno.agent.sampler.ErrorKind;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.comm.mbean.MBeanListRequest;
import com.zendeno.core.snapshot.TelemetryData.ErrorInfo;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.d.telemetry.CustomTelemetrySeries;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probeview.TelemetryMessages;
import com.zendeno.frontend.chart2.DataFeedChart;
import com.zendeno.frontend.chart2.ErrorMessagePanel;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class TelemetryErrors {
	private TelemetryErrors() {
	}

	public static void populateErrors(DataFeedChart<FrontendContext, ?> chart, CustomTelemetrySeries dataSource) {
		Collection<SessionSeries> series = dataSource.getSeriesMap().values();
		// Series are matched to their error state and chart panel by label.
		for (SessionSeries s : series) {
			String label = s.getLabel();
			ErrorInfo errorInfo = dataSource.takeSample(label);
			// A null sample leaves the chart's panel for that label unchanged.
			if (errorInfo != null) {
				ErrorKind errorType = errorInfo.getErrorType();
				if (errorType == ErrorKind.NONE) {
					chart.setErrorPanel(label, null);
				} else {
					String msg = getErrorMessage(errorType) + "."; //$NON-NLS-1$
					String summary = errorSummary(errorInfo);
					// Only kinds with a summary drop the label from the detail text; for series
					// "Heap" with MBEAN_NOT_FOUND, summary is null and the detail reads "Heap: "
					// followed by the message and a period.
					String detailed = summary != null ? msg : label + ": " + msg; //$NON-NLS-1$
					ErrorMessagePanel panel = new ErrorMessagePanel(summary, detailed, errorAction(errorInfo, chart));
					chart.setErrorPanel(label, panel);
				}
			}
		}
	}

	private static String getErrorMessage(ErrorKind kind) {
		switch (kind) {
			case MBEAN_NO_SERVERS:
				return TelemetryMessages.getString("mbean.error.no.servers");
			case MBEAN_NOT_FOUND:
				return TelemetryMessages.getString("mbean.error.not.found");
			case MBEAN_ATTRIBUTE_NOT_FOUND:
				return TelemetryMessages.getString("mbean.error.attribute.not.found");
			case MBEAN_EXCEPTION:
				return TelemetryMessages.getString("mbean.error.exception");
			case MBEAN_NO_NUMERIC_VALUE:
				return TelemetryMessages.getString("mbean.error.no.numeric.value");
			case SCRIPT_EXCEPTION:
				return TelemetryMessages.getString("mbean.error.script.exception");
			default:
				return null;
		}
	}

	/**
	 * Only MBEAN_NO_SERVERS has a summary, its constant name; every other kind returns null.
	 */
	private static String errorSummary(ErrorInfo errorInfo) {
		ErrorKind kind = errorInfo.getErrorType();
		switch (kind) {
			case MBEAN_NO_SERVERS:
				return kind.name();
			default:
				return null;
		}
	}

	private static Action errorAction(ErrorInfo errorInfo, DataFeedChart<FrontendContext, ?> chart) {
		ErrorKind errorType = errorInfo.getErrorType();
		switch (errorType) {
			// The no-servers case always takes the initialize action (null in snapshot mode) and
			// never the stack trace action.
			case MBEAN_NO_SERVERS:
				return initializeMBeanServerAction(chart);
		}
		// Other kinds get a stack trace button only when a trace was recorded.
		if (errorInfo.getTrace() != null) {
			return showStackTraceAction(errorInfo, chart);
		}
		return null;
	}

	private static Action initializeMBeanServerAction(DataFeedChart<FrontendContext, ?> chart) {
		// Snapshots have no live session to send the request to, so no action is offered.
		if (chart.getContext().getEventBus().isSnapshot()) {
			return null;
		}
		return new AbstractAction() {
			{
				putValue(Action.NAME, TelemetryMessages.getString("initialize.platform.mbean.server.action"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				EventBus eventBus = chart.getContext().getEventBus();
				// The request is sent only while connected, but the visible change below is fired
				// either way.
				if (eventBus.isConnected()) {
					eventBus.getCommandExecutor().execute(CommandType.MBEAN_LIST, new MBeanListRequest(true));
				}
				// Reports a change of the action's visible property from true to false to its
				// listeners.
				firePropertyChange("visible", true, false);
			}
		};
	}

	private static Action showStackTraceAction(ErrorInfo errorInfo, DataFeedChart<FrontendContext, ?> chart) {
		return new AbstractAction() {
			{
				putValue(Action.NAME, FrontendMessages.getMessage("show.stack.trace.action")); //$NON-NLS-1$
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				ErrorDialog d = new ErrorDialog(chart.getContext().getMainWindow());
				d.setTitle(TelemetryMessages.getString("telemetry.error.title"));
				// The dialog repeats the kind's message with the recorded trace as its note.
				d.setMessage(getErrorMessage(errorInfo.getErrorType()) + ":");
				d.setNote(errorInfo.getTrace());
				d.setVisible(true);
			}
		};
	}

}
