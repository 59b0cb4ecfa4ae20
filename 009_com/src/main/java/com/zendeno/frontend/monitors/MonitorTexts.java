/*
 * Builds display strings for monitor events and threads, looking up class descriptors and thread
 * snapshots through a SessionPanel. describeMonitor joins a localized class line and a localized
 * ID line with a newline. describeThread delegates to describeThreadWithMonitor with no monitor.
 * That method renders the thread through ThreadCellRenderer and may append a count of similar
 * threads.
 */
package com.zendeno.frontend.monitors;

import com.zendeno.core.heap.ClassDescriptor;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.heap.MonitorState;
import com.zendeno.core.heap.SimilarThreadMonitorInfo;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.d.b.thread.ThreadCellRenderer;

public class MonitorTexts {
    /**
     * Private constructor, since the class only offers static helpers.
     */
    private MonitorTexts() {
    }

    public static String describeMonitor(SessionPanel frontend, ProfileEvent monitorInfo) {
        return MonitorMessages.getMessage("class.monitor.label") + " " + describeMonitorClass(frontend, monitorInfo) + '\n' +
            MonitorMessages.getMessage("monitor.id.label") + " " + monitorInfo.getId();
    }

    public static String describeMonitorClass(SessionPanel frontend, ProfileEvent monitorInfo) {
        // A parked event with object ID 0 has no monitor class to show, so it returns an empty
        // string before any descriptor lookup.
        if (monitorInfo.getState() == MonitorState.PARKED && monitorInfo.getObjectId() == 0L) {
            return "";
        }

        ClassDescriptor descriptor = frontend.getClassDesc(monitorInfo.getClassId());
        // A null descriptor means no class is known for this class ID, so a localized placeholder
        // in angle brackets is shown instead.
        if (descriptor == null) {
            return '<' + MonitorMessages.getMessage("unrecorded.object.label") + '>';
        }
        else {
            return descriptor.getDisplayName();
        }
    }

    public static String describeThread(SessionPanel frontend, long threadId, boolean addLabels) {
        return describeThreadWithMonitor(frontend, threadId, addLabels, null);
    }

    public static String describeThreadWithMonitor(SessionPanel frontend,
                                                  long threadId,
                                                  boolean addLabels,
                                                  ProfileEvent monitor) {
        // Thread ID 0 means no thread and yields an empty string. An ID with no snapshot yields
        // the literal "<unknown>" instead.
        if (threadId == 0L) {
            return "";
        }

        ThreadRecord threadSnapshot = frontend.getThreadSnapshot(threadId);
        if (threadSnapshot == null) {
            return "<unknown>";
        }

        StringBuilder builder = new StringBuilder();
        ThreadCellRenderer.appendThreadText(threadSnapshot,
            true,
            frontend.getFrame().getSession().getThreadNameSettings(),
            addLabels,
            builder);
        // Only SimilarThreadMonitorInfo carries similar threads, and a null monitor fails
        // instanceof, so describeThread never appends. Example: three similar threads append a
        // space and the message formatted with 3. An empty list appends nothing.
        if (monitor instanceof SimilarThreadMonitorInfo) {
            int additionalCount = ((SimilarThreadMonitorInfo) monitor).getSimilarThreads().size();
            if (additionalCount > 0) {
                builder.append(" ");
                builder.append(MonitorMessages.getMessage("and.0.similar.threads", additionalCount));
            }
        }
        return builder.toString();
    }
}
