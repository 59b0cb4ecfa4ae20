/*
 * Builds display text for monitor events and threads from a session's class and thread lookups.
 * Unknown ids become placeholder text rather than null, and the zero-id cases become empty
 * strings, so results can be concatenated directly. describeThread can also emit StyledLabel
 * markup that greys the thread group.
 */
package com.zendeno.frontend.monitors;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.EventKind;
import com.zendeno.core.model.MonitorEvent;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.SessionPanel;

public class MonitorDescriptions {

	private MonitorDescriptions() {
	}

	public static String describeMonitor(SessionPanel doc, ProfileEvent event) {
		StringBuilder buffer = new StringBuilder();
		// Two lines: the class of the monitor object, then the monitor id.
		buffer.append(MonitorMessages.getMessage("class.monitor.label"))
				.append(" ").append(describeMonitorObject(doc, event)).append("\n");
		buffer.append(MonitorMessages.getMessage("monitor.id.label")).append(" ").append(event.getMonitorId());
		return buffer.toString();
	}

	public static String describeMonitorObject(SessionPanel doc, ProfileEvent event) {
		// A parked event without an owner has no monitor object to name, so the result is empty.
		if (event.getKind() == EventKind.PARKED && event.getOwnerId() == 0) {
			return "";
		}
		ClassInfo type = doc.getClassDesc(event.getObjectId());
		if (type == null) {
			return "<" + MonitorMessages.getMessage("unrecorded.object.label") + ">";
		} else {
			return type.getTypeName();
		}
	}

	public static String describeThread(SessionPanel doc, long threadId, boolean styled) {
		return describeThread(doc, threadId, styled, null);
	}

	public static String describeThread(SessionPanel doc, long threadId, boolean styled,
			ProfileEvent profileEvent) {
		// Thread id 0 yields an empty string without any lookup.
		if (threadId == 0) {
			return "";
		}
		ThreadRecord thread = doc.getTypeById(threadId);
		if (thread == null) {
			return "<unknown>";
		}
		StringBuilder builder = new StringBuilder();
		if (styled) {
			// Styled output wraps the group in a style run whose trailing spec sets a grey
			// foreground. For example, thread main in group system gives main
			// {[system]:f:(128,128,128)}.
			builder.append(StyledLabelUtil.escape(thread.getThreadName())).append(" {");
		} else {
			builder.append(thread.getThreadName()).append(' ');
		}
		builder.append("[").append(StyledLabelUtil.escape(thread.getGroupName())).append(']');
		if (styled) {
			builder.append(":f:(128,128,128)}");
		}
		// Only monitor events carry similar threads. The overload without an event passes null,
		// which skips this step.
		if (profileEvent instanceof MonitorEvent) {
			MonitorEvent monitorEvent = (MonitorEvent) profileEvent;
			int similarThreadCount = monitorEvent.getSimilarThreads().size();
			// A count of zero adds nothing, not even the separating space.
			if (similarThreadCount > 0) {
				builder.append(" ");
				builder.append(MonitorMessages.getMessage("and.0.similar.threads",
						similarThreadCount));
			}
		}
		return builder.toString();
	}

}
