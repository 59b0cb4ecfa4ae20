/*
 * Static helpers shared by the GC and memory views and their charts, so that both act the same way
 * toward the session controller and host. They register a view's source for event commands,
 * request telemetry only for a live session and refresh data outside snapshot mode. They also
 * derive visibility, sample limits and history length from the host.
 */
package com.zendeno.frontend.memory;

import com.zendeno.core.data.telemetry.ProfileData;
import com.zendeno.core.comm.messages.EventCommand;
import com.zendeno.frontend.FrontendHost;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.chart.GraphContext;
import com.zendeno.frontend.chart.StandardGraph;

public class ViewHelper {
	/**
	 * Holds the resolved EventCommand class after the first registration.
	 */
	static Class eventCommandClass;

	public static void registerListener(GraphContext<FrontendHost, ?> context) {
		SessionController controller = context.getHost().getController();
		// Resolve the command class once and cache it
		Class commandClass = eventCommandClass;
		if(commandClass == null) {
			// The component type of an EventCommand array is the EventCommand class itself.
			commandClass = new EventCommand[0].getClass().getComponentType();
			eventCommandClass = commandClass;
		}
		controller.registerHandler(commandClass, context.getSource());
	}

	public static void checkAndRefresh(GraphContext<FrontendHost, ?> context) {
		SessionController controller = context.getHost().getController();
		if(controller.isActive() && !controller.isFrozen() && !controller.isSnapshotMode()) {
			context.showCallTree();
			controller.requestTelemetry();
		}
	}

	public static void updateData(GraphContext<FrontendHost, ?> context) {
		ProfileData data = context.getSource();
		SessionController controller = context.getHost().getController();
		if(!controller.isSnapshotMode()) {
			// Snapshot data does not change, so only live sessions pull new values. The chart is
			// repainted either way.
			data.refreshData();
		}
		((StandardGraph) context.getPanel()).refresh();
	}

	public static int getSampleLimit(GraphContext<FrontendHost, ?> context) {
		return context.getHost().getSessionFirstValue();
	}

	public static void attach(StandardGraph<?> panel, GraphContext<FrontendHost, ?> context) {
		FrontendHost host = context.getHost();
		// Only the host is taken from the context.
		host.addSessionListener(panel);
	}

	public static boolean isTelemetryVisible(String type, GraphContext<FrontendHost, ?> context) {
		// This is true only for the exact type "telemetry" while the view is showing or detached.
		// A null type would throw.
		return type.equals("telemetry") && (context.isShowing() || context.isDetached());
	}

	public static int getHistorySize(StandardGraph<FrontendHost> panel) {
		return panel.getHost().getMainPanel().getHistoryCount();
	}

	public static boolean hasDataSource(StandardGraph<FrontendHost> panel) { return panel.getHost().getSession() != null; }
}
