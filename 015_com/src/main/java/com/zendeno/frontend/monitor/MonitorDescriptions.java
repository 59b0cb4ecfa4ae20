/*
 * Static helpers that turn monitor events and thread ids into display text by looking up class
 * names and thread records through the SessionPanel; the results are used for graph labels,
 * exports and styled labels.
 */
package com.zendeno.frontend.monitor;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.EventKind;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.frontend.SessionPanel;

public class MonitorDescriptions {
    private MonitorDescriptions() {
    }

    /**
     * The result is two lines; for a monitor of class Foo with id 42 it is "Class: Foo" followed
     * by a newline and "Monitor Id: 42".
     */
    public static String describeMonitor(SessionPanel app, ProfileEvent selectedMonitor) {
        StringBuilder result = new StringBuilder();
        result.append("Class: ");
        result.append(MonitorDescriptions.describeMonitorObject(app, selectedMonitor));
        result.append("\n");
        result.append("Monitor Id: ");
        result.append(selectedMonitor.getMonitorId());
        return result.toString();
    }

    public static String describeMonitorObject(SessionPanel app, ProfileEvent selectedMonitor) {
        // parked threads without a blocker object have no monitor class
        if (selectedMonitor.getType() == EventKind.PARKED && selectedMonitor.getMonitorId() == 0L) {
            return "";
        }
        // The class id of the event is resolved through the session; a class that cannot be found
        // is shown as a placeholder rather than failing.
        MethodInfo methodInfo = app.findClass(selectedMonitor.getClassId());
        if (methodInfo == null) {
            return "<unrecorded object>";
        } else {
            return methodInfo.getName();
        }
    }

    public static String describeThread(SessionPanel app, long threadId, boolean styled) {
        // Id 0 yields an empty string, which is why owning-thread text is skipped for events
        // without an owner.
        if (threadId == 0L) {
            return "";
        } else {
            // An id that the snapshot history does not hold gives "<unknown>" rather than null.
            ThreadInfo threadInfo = (ThreadInfo) app.getSnapshotHistory().getThread(threadId);
            if (threadInfo == null) {
                return "<unknown>";
            } else {
                StringBuilder builder = new StringBuilder();
                // In styled mode the thread name is escaped for StyledLabel markup; in plain mode
                // it is appended raw, while the group name is escaped in both modes.
                if (styled) {
                    builder.append(StyledLabelUtil.escape(threadInfo.getThreadName()));
                    builder.append(" {");
                } else {
                    builder.append(threadInfo.getThreadName());
                    builder.append(' ');
                }

                builder.append("[");
                builder.append(StyledLabelUtil.escape(threadInfo.getGroupName()));
                builder.append(']');
                if (styled) {
                    // In styled mode the group part is closed as a styled segment with a gray
                    // foreground; for thread main in group system the result is "main
                    // {[system]:f:(128,128,128)}", and in plain mode it is "main [system]".
                    builder.append(":f:(128,128,128)}");
                }

                return builder.toString();
            }
        }
    }
}
