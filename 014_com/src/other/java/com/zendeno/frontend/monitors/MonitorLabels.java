/*
 * Static helpers that build display strings for monitors and threads from a SessionView's class
 * and thread data, used for graph node labels and the HTML export.
 */
package com.zendeno.frontend.monitors;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.frontend.SessionView;

public class MonitorLabels {

    private MonitorLabels() {
    }

    /**
     * Two lines: "Class: " with the class name, then "Monitor Id: " with the id.
     */
    public static String describeMonitor(SessionView frontend, MonitorEntry event) {
        StringBuilder labelText = new StringBuilder();
        labelText.append("Class: ");
        labelText.append(monitorClassName(frontend, event));
        labelText.append("\nMonitor Id: ");
        labelText.append(event.getMonitorId());
        return labelText.toString();
    }

    /**
     * Falls back to "<unrecorded object>" when the frame has no entry for the event's class id.
     */
    public static String monitorClassName(SessionView frontend, MonitorEntry event) {
        ClassData ce = frontend.getEntry(event.getClassId());
        if (ce == null) {
            return "<unrecorded object>";
        } else {
            return ce.getTypeName();
        }
    }

    /**
     * Thread id 0 gives "", and an id without cached info gives "<unknown>". Plain mode yields
     * "name [group]". Html mode yields styled markup "name {[group]:f:(128,128,128)}", which shows
     * the group part in grey.
     */
    public static String describeThread(SessionView frontend, long threadId, boolean html) {
        if (threadId == 0)
            return "";
        ThreadInfo2 threadInfo2 = (ThreadInfo2) frontend.getSettingsCache()
                .get(threadId);
        if (threadInfo2 == null)
            return "<unknown>";
        StringBuilder labelText = new StringBuilder();
        if (html) {
            labelText.append(StyledLabelUtil.escape(threadInfo2.getThreadName()));
            labelText.append(" {");
        } else {
            labelText.append(threadInfo2.getThreadName());
            labelText.append(' ');
        }
        labelText.append("[");
        labelText.append(StyledLabelUtil.escape(threadInfo2.getGroupName()));
        labelText.append(']');
        if (html)
            labelText.append(":f:(128,128,128)}");
        return labelText.toString();
    }
}
