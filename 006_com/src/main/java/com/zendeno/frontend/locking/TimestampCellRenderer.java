/*
 * Renders each MonitorRecord in the popup's combo box as its time since session start, formatted
 * as a duration at microsecond precision, and lets the default renderer draw that text.
 */
package com.zendeno.frontend.locking;

import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.DurationFormatter;
import com.zendeno.frontend.export.TimePrecision;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class TimestampCellRenderer extends DefaultListCellRenderer
{
    final DetailProvider popup;

    TimestampCellRenderer(DetailProvider popup)
    {
        this.popup = popup;
    }

    @Override public Component getListCellRendererComponent(JList list, Object value,
                                                            int index, boolean isSelected, boolean cellHasFocus)
    {
        MonitorRecord traceEntry = (MonitorRecord)value;
        long time = traceEntry.getTime();
        // show the entry time relative to the session start
        long startTime = ((FrontendFrame) popup.owner.getController().getSession()).getSessionControl().getStartTime();
        // E.g. time 5,000,000 with start 2,000,000 formats 3,000,000.
        value = DurationFormatter.formatDuration(time - startTime, true, TimePrecision.MICROSECONDS);
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
